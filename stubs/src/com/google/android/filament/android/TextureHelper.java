// Stand-in for Filament's TextureHelper (com.google.android.filament is not served here; it is a native renderer).
// Only the members the app calls. Filament.init() and Engine.create() throw, so the app's own fallbacks run.
package com.google.android.filament.android;

import android.graphics.Bitmap;
import com.google.android.filament.Engine;
import com.google.android.filament.Texture;

public final class TextureHelper {
    public static void setBitmap(Engine engine, Texture texture, int level, Bitmap bitmap, Object handler, Runnable callback) { throw new UnsupportedOperationException("Filament stand-in"); }
}
