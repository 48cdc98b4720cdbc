// Stand-in for Filament's Camera (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class Camera {
    public enum Fov { VERTICAL, HORIZONTAL }
    public enum Projection { PERSPECTIVE, ORTHO }
    public void lookAt(double eyeX, double eyeY, double eyeZ, double centerX, double centerY, double centerZ, double upX, double upY, double upZ) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setExposure(float aperture, float shutterSpeed, float sensitivity) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setProjection(Projection projection, double left, double right, double bottom, double top, double near, double far) { throw new UnsupportedOperationException("Filament stand-in"); }
    public void setProjection(double fovInDegrees, double aspect, double near, double far, Fov direction) { throw new UnsupportedOperationException("Filament stand-in"); }
    public int getEntity() { throw new UnsupportedOperationException("Filament stand-in"); }
}
