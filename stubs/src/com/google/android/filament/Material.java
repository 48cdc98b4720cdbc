// Stand-in for Filament's Material (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

import java.nio.Buffer;

public class Material {
    public static class Builder {
        public Builder payload(Buffer buffer, int size) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Material build(Engine engine) { throw new UnsupportedOperationException("Filament stand-in"); }
    }
    public MaterialInstance createInstance() { throw new UnsupportedOperationException("Filament stand-in"); }
}
