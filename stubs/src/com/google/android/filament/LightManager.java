// Stand-in for Filament's LightManager (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class LightManager {
    public enum Type { DIRECTIONAL }
    public static class ShadowOptions {
        public int mapSize;
        public float constantBias;
        public float normalBias;
        public float shadowFar;
    }
    public static class Builder {
        public Builder(Type type) { }
        public Builder color(float r, float g, float b) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder intensity(float intensity) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder direction(float x, float y, float z) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder castShadows(boolean enable) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder shadowOptions(ShadowOptions options) { throw new UnsupportedOperationException("Filament stand-in"); }
        public void build(Engine engine, int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
    }
}
