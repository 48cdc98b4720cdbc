// Stand-in for Filament's IndexBuffer (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

import java.nio.Buffer;

public class IndexBuffer {
    public static class Builder {
        public enum IndexType { USHORT, UINT }
        public Builder indexCount(int count) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder bufferType(IndexType type) { throw new UnsupportedOperationException("Filament stand-in"); }
        public IndexBuffer build(Engine engine) { throw new UnsupportedOperationException("Filament stand-in"); }
    }
    public void setBuffer(Engine engine, Buffer buffer) { throw new UnsupportedOperationException("Filament stand-in"); }
}
