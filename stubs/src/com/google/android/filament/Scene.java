// Stand-in for Filament's Scene (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class Scene {
    public void addEntity(int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void addEntities(int[] entities) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void removeEntity(int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void removeEntities(int[] entities) { throw new UnsupportedOperationException("Filament stand-in"); }
    public IndirectLight getIndirectLight() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setIndirectLight(IndirectLight light) { throw new UnsupportedOperationException("Filament stand-in"); }
}
