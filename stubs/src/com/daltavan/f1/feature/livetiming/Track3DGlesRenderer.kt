/*
 * Stand-in for the 3D track's OpenGL ES renderer (a renderer is not rebuilt here). It never
 * initialises, so Track3DRenderController falls back to its Canvas drawing, as it does on a phone
 * whose GL fails.
 */
package com.daltavan.f1.feature.livetiming

import android.view.Surface

internal class Track3DGlesRenderer {
    fun initialize(surface: Surface, width: Int, height: Int): Boolean = false

    fun render(mesh: Track3DWallMesh, width: Int, height: Int): Boolean = false

    fun release() = Unit
}
