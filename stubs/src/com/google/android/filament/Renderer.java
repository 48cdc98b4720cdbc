// Stand-in for Filament's Renderer (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class Renderer {
    public static class ClearOptions {
        public boolean clear;
        public float[] clearColor = new float[4];
    }
    public ClearOptions getClearOptions() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setClearOptions(ClearOptions options) { throw new UnsupportedOperationException("Filament stand-in"); }
    public boolean beginFrame(SwapChain swapChain, long frameTimeNanos) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void render(View view) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void endFrame() { throw new UnsupportedOperationException("Filament stand-in"); }
}
