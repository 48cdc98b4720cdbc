// Stand-in for Filament's UbershaderProvider (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament.gltfio;

import com.google.android.filament.Engine;

public class UbershaderProvider implements MaterialProvider {
    public UbershaderProvider(Engine engine) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyMaterials() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroy() { throw new UnsupportedOperationException("Filament stand-in"); }
}
