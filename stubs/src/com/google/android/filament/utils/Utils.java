// Stand-in for Filament's Utils (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament.utils;

public final class Utils {
    public static void init() { throw new UnsatisfiedLinkError("Filament stand-in: no native renderer"); }
}
