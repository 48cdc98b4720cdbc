// Stand-in for Filament's IndirectLight (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class IndirectLight {
    public float getIntensity() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setIntensity(float intensity) { throw new UnsupportedOperationException("Filament stand-in"); }
}
