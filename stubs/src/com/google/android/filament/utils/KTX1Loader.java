// Stand-in for Filament's KTX1Loader (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament.utils;

import com.google.android.filament.Engine;
import com.google.android.filament.IndirectLight;
import com.google.android.filament.Texture;
import java.nio.Buffer;

public final class KTX1Loader {
    public static class IndirectLightBundle {
        public IndirectLight getIndirectLight() { throw new UnsupportedOperationException("Filament stand-in"); }
        public Texture getCubemap() { throw new UnsupportedOperationException("Filament stand-in"); }
    }
    public static IndirectLightBundle createIndirectLight(Engine engine, Buffer buffer) { throw new UnsupportedOperationException("Filament stand-in"); }
}
