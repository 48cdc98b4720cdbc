// Stand-in for Filament's View (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class View {
    public enum BlendMode { OPAQUE, TRANSLUCENT }
    public enum AntiAliasing { NONE, FXAA }
    public static class MultiSampleAntiAliasingOptions {
        public boolean enabled;
        public int sampleCount;
    }
    /**
     * Each getter and setter throws in this stub, whereas Filament's View stores and returns the
     * scene, camera, viewport and rendering options.
     */
    public Scene getScene() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setScene(Scene scene) { throw new UnsupportedOperationException("Filament stand-in"); }
    public Camera getCamera() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setCamera(Camera camera) { throw new UnsupportedOperationException("Filament stand-in"); }
    public BlendMode getBlendMode() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setBlendMode(BlendMode mode) { throw new UnsupportedOperationException("Filament stand-in"); }
    public AntiAliasing getAntiAliasing() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setAntiAliasing(AntiAliasing antiAliasing) { throw new UnsupportedOperationException("Filament stand-in"); }
    public MultiSampleAntiAliasingOptions getMultiSampleAntiAliasingOptions() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setMultiSampleAntiAliasingOptions(MultiSampleAntiAliasingOptions options) { throw new UnsupportedOperationException("Filament stand-in"); }
    public Viewport getViewport() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setViewport(Viewport viewport) { throw new UnsupportedOperationException("Filament stand-in"); }
    public ColorGrading getColorGrading() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setColorGrading(ColorGrading grading) { throw new UnsupportedOperationException("Filament stand-in"); }
}
