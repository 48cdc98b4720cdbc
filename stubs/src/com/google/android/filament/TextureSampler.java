// Stand-in for Filament's TextureSampler (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class TextureSampler {
    public enum MinFilter { LINEAR, LINEAR_MIPMAP_LINEAR }
    public enum MagFilter { LINEAR }
    public enum WrapMode { CLAMP_TO_EDGE }
    public MinFilter getMinFilter() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setMinFilter(MinFilter filter) { throw new UnsupportedOperationException("Filament stand-in"); }
    public MagFilter getMagFilter() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setMagFilter(MagFilter filter) { throw new UnsupportedOperationException("Filament stand-in"); }
    public WrapMode getWrapModeS() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setWrapModeS(WrapMode mode) { throw new UnsupportedOperationException("Filament stand-in"); }
    public WrapMode getWrapModeT() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setWrapModeT(WrapMode mode) { throw new UnsupportedOperationException("Filament stand-in"); }
}
