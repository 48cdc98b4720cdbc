// Stand-in for Filament's SurfaceOrientation (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

import java.nio.Buffer;
import java.nio.FloatBuffer;

public class SurfaceOrientation {
    public static class Builder {
        public Builder vertexCount(int count) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder normals(FloatBuffer normals) { throw new UnsupportedOperationException("Filament stand-in"); }
        public SurfaceOrientation build() { throw new UnsupportedOperationException("Filament stand-in"); }
    }
    public void getQuatsAsFloat(Buffer buffer) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroy() { throw new UnsupportedOperationException("Filament stand-in"); }
}
