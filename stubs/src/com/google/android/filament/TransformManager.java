// Stand-in for Filament's TransformManager (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class TransformManager {
    public int getInstance(int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setTransform(int instance, float[] localTransform) { throw new UnsupportedOperationException("Filament stand-in"); }
}
