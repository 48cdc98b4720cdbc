// Stand-in for Filament's FilamentHelper (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament.android;

import com.google.android.filament.Engine;

public final class FilamentHelper {
    public static void synchronizePendingFrames(Engine engine) { throw new UnsupportedOperationException("Filament stand-in"); }
}
