// Stand-in for Filament's Viewport (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class Viewport {
    public Viewport(int left, int bottom, int width, int height) { }
}
