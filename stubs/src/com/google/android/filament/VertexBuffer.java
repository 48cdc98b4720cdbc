// Stand-in for Filament's VertexBuffer (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

import java.nio.Buffer;

public class VertexBuffer {
    public enum VertexAttribute { POSITION, TANGENTS }
    public enum AttributeType { FLOAT3, FLOAT4 }
    public static class Builder {
        public Builder bufferCount(int count) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder vertexCount(int count) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder attribute(VertexAttribute attribute, int bufferIndex, AttributeType type, int byteOffset, int byteStride) { throw new UnsupportedOperationException("Filament stand-in"); }
        public VertexBuffer build(Engine engine) { throw new UnsupportedOperationException("Filament stand-in"); }
    }
    public void setBufferAt(Engine engine, int bufferIndex, Buffer buffer) { throw new UnsupportedOperationException("Filament stand-in"); }
}
