// Stand-in for Filament's Texture (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class Texture {
    public enum InternalFormat { SRGB8_A8 }
    public enum Sampler { SAMPLER_2D }
    public static class Usage {
        public static final int UPLOADABLE = 0x8;
        public static final int SAMPLEABLE = 0x10;
    }
    /**
     * Both format queries throw here, rather than reporting, as Filament does, whether the
     * engine's backend supports or can mipmap the format.
     */
    public static boolean isTextureFormatSupported(Engine engine, InternalFormat format) { throw new UnsupportedOperationException("Filament stand-in"); }
    public static boolean isTextureFormatMipmappable(Engine engine, InternalFormat format) { throw new UnsupportedOperationException("Filament stand-in"); }
    public static class Builder {
        public Builder width(int width) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder height(int height) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder levels(int levels) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder sampler(Sampler target) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder format(InternalFormat format) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Builder usage(int flags) { throw new UnsupportedOperationException("Filament stand-in"); }
        public Texture build(Engine engine) { throw new UnsupportedOperationException("Filament stand-in"); }
    }
    public void generateMipmaps(Engine engine) { throw new UnsupportedOperationException("Filament stand-in"); }
}
