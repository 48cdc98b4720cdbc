/*
 * Ties a render controller to the lifetime of a Compose surface. It attaches the surface at its
 * starting size, passes later size changes on as resizes, and detaches the surface when the scope
 * is cancelled.
 */
package com.daltavan.f1.feature.livetiming

import android.view.Surface
import androidx.compose.foundation.SurfaceCoroutineScope
import kotlinx.coroutines.awaitCancellation

internal suspend fun SurfaceCoroutineScope.attachSurfaceUntilCancelled(
    renderController: Track3DRenderController,
    surface: Surface,
    width: Int,
    height: Int,
) {
    renderController.attachSurface(surface, width, height)
    // The listener is registered after attaching, so resizes only reach a surface that is already
    // attached.
    surface.onChanged { newWidth, newHeight ->
        renderController.resizeSurface(surface, newWidth, newHeight)
    }
    // Keep the surface attached until the scope is cancelled, then release it.
    try {
        awaitCancellation()
    } finally {
        renderController.detachSurface(surface)
    }
}
