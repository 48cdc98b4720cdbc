// Stand-in for Filament's Engine (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class Engine {
    public enum Backend { OPENGL }
    /**
     * Filament's Engine.create returns a native engine for the backend; here it throws
     * UnsatisfiedLinkError, which is an Error, so only a catch of Throwable, Error or LinkageError
     * reaches a fallback, not catch (Exception).
     */
    public static Engine create(Backend backend) { throw new UnsatisfiedLinkError("Filament stand-in: no native renderer"); }
    public Renderer createRenderer() { throw new UnsupportedOperationException("Filament stand-in"); }
    public Scene createScene() { throw new UnsupportedOperationException("Filament stand-in"); }
    public Camera createCamera(int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
    public View createView() { throw new UnsupportedOperationException("Filament stand-in"); }
    public SwapChain createSwapChain(Object surface, long flags) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroySwapChain(SwapChain swapChain) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void flushAndWait() { throw new UnsupportedOperationException("Filament stand-in"); }
    public TransformManager getTransformManager() { throw new UnsupportedOperationException("Filament stand-in"); }
    public RenderableManager getRenderableManager() { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyEntity(int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyVertexBuffer(VertexBuffer buffer) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyIndexBuffer(IndexBuffer buffer) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyMaterialInstance(MaterialInstance instance) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyMaterial(Material material) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyView(View view) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyCameraComponent(int entity) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyIndirectLight(IndirectLight light) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyTexture(Texture texture) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyScene(Scene scene) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyRenderer(Renderer renderer) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroyColorGrading(ColorGrading grading) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void destroy() { throw new UnsupportedOperationException("Filament stand-in"); }
}
