// Stand-in for Filament's ResourceLoader (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;

public class ResourceLoader {
    public ResourceLoader(Engine engine, boolean normalizeSkinningWeights) { throw new UnsupportedOperationException("Filament stand-in"); }
    public ResourceLoader loadResources(FilamentAsset asset) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroy() { throw new UnsupportedOperationException("Filament stand-in"); }
}
