// Stand-in for Filament's RenderableManager (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class RenderableManager {
    public enum PrimitiveType { TRIANGLES }
    public static class Builder {
        /**
         * The count is ignored here, while Filament's builder takes it as the number of
         * primitives.
         */
        public Builder(int count) { }
        public Builder boundingBox(Box box) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder culling(boolean enabled) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder castShadows(boolean enabled) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder receiveShadows(boolean enabled) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder geometry(int index, PrimitiveType type, VertexBuffer vertices, IndexBuffer indices) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder material(int index, MaterialInstance material) { throw new UnsupportedOperationException("Filament stand-in"); }
        public void build(Engine engine, int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
    }
    /**
     * These per-instance calls all throw, unlike Filament, which reads or changes the renderable
     * component of an entity.
     */
    public int getInstance(int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setCulling(int instance, boolean enabled) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setCastShadows(int instance, boolean enabled) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setReceiveShadows(int instance, boolean enabled) { throw new UnsupportedOperationException("Filament stand-in"); }
    public int getPrimitiveCount(int instance) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setMaterialInstanceAt(int instance, int primitiveIndex, MaterialInstance material) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setPriority(int instance, int priority) { throw new UnsupportedOperationException("Filament stand-in"); }
}
