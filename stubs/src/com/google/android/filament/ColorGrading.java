// Stand-in for Filament's ColorGrading (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class ColorGrading {
    public enum ToneMapping { LINEAR, ACES }
    public static class Builder {
        public Builder toneMapping(ToneMapping toneMapping) { throw new UnsupportedOperationException("Filament stand-in"); }
        public ColorGrading build(Engine engine) { throw new UnsupportedOperationException("Filament stand-in"); }
    }
}
