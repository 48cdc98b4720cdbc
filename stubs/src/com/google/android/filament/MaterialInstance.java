// Stand-in for Filament's MaterialInstance (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class MaterialInstance {
    public void setParameter(String name, float x) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setParameter(String name, float x, float y, float z) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setParameter(String name, Texture texture, TextureSampler sampler) { throw new UnsupportedOperationException("Filament stand-in"); }
}
