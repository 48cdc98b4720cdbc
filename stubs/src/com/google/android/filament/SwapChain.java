// Stand-in for Filament's SwapChain (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament;

public class SwapChain {
    public static final long CONFIG_TRANSPARENT = 0x1;
}
