// Stand-in for Filament's Box (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class Box {
    public Box(float centerX, float centerY, float centerZ, float halfExtentX, float halfExtentY, float halfExtentZ) { }
}
