package com.daltavan.f1.feature.livetiming

/**
 * Pending until the GL renderer draws a frame (NativeContinuous) or fails too often (CanvasFrozen).
 */
internal enum class Track3DRenderBackendState {
    Pending,
    NativeContinuous,
    CanvasFrozen,
}
