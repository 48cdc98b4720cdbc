// Stand-in for Filament's AssetLoader (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;
import com.google.android.filament.EntityManager;
import java.nio.Buffer;

public class AssetLoader {
    public AssetLoader(Engine engine, MaterialProvider provider, EntityManager entities) { throw new UnsupportedOperationException("Filament stand-in"); }
    public FilamentAsset createAsset(Buffer buffer) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyAsset(FilamentAsset asset) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroy() { throw new UnsupportedOperationException("Filament stand-in"); }
}
