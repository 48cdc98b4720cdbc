// Stand-in for Filament's FilamentAsset (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament.gltfio;

public class FilamentAsset {
    public int[] getRenderableEntities() { throw new UnsupportedOperationException("Filament stand-in"); }
    public int[] getEntities() { throw new UnsupportedOperationException("Filament stand-in"); }
    public int getRoot() { throw new UnsupportedOperationException("Filament stand-in"); }
    public String getName(int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void releaseSourceData() { throw new UnsupportedOperationException("Filament stand-in"); }
}
