// Stand-in for Filament's UiHelper (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament.android;

import android.view.Surface;
import android.view.TextureView;

public class UiHelper {
    public enum ContextErrorPolicy { CHECK, DONT_CHECK }
    public interface RendererCallback {
        void onNativeWindowChanged(Surface surface);
        void onDetachedFromSurface();
        void onResized(int width, int height);
    }
    public UiHelper(ContextErrorPolicy policy) { throw new UnsupportedOperationException("Filament stand-in"); }
    public boolean isOpaque() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setOpaque(boolean opaque) { throw new UnsupportedOperationException("Filament stand-in"); }
    public RendererCallback getRenderCallback() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setRenderCallback(RendererCallback callback) { throw new UnsupportedOperationException("Filament stand-in"); }
    public boolean isReadyToRender() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void attachTo(TextureView view) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void detach() { throw new UnsupportedOperationException("Filament stand-in"); }
}
