/*
 * Runs a GLES renderer on its own handler thread. Surface lifecycle calls and failure bookkeeping
 * are posted to that thread, while submit stores the newest mesh in an atomic slot and schedules a
 * draw loop. The loop drains the slot, so meshes that arrive faster than frames are drawn collapse
 * to the latest one. Each failure releases the renderer and counts toward a backend state, and
 * CanvasFrozen stops both drawing and initialization. State changes reach the callback on the main
 * thread, and only when the state differs from the last one reported.
 */
package com.daltavan.f1.feature.livetiming

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Owns all GLES work on one dedicated thread so the main thread only publishes
 * the newest mesh reference through a lightweight render request.
 */
internal class Track3DRenderController(
    private val onBackendStateChanged: (Track3DRenderBackendState) -> Unit,
) {
    private val renderThread = HandlerThread("GridOneTrack3DGL").apply { start() }
    private val renderHandler = Handler(renderThread.looper)
    private val mainHandler = Handler(Looper.getMainLooper())
    private val latestMesh = AtomicReference<Track3DWallMesh?>(null)
    /**
     * Set while a draw loop is queued or running, so repeated submits post one loop between them;
     * the loop's finally block clears it.
     */
    private val renderScheduled = AtomicBoolean(false)

    private var attachedSurface: Surface? = null
    private var surfaceWidth = 0
    private var surfaceHeight = 0
    private var nativeRenderer: Track3DGlesRenderer? = null
    private var lastDrawnMesh: Track3DWallMesh? = null
    private var consecutiveFailures = 0
    private var released = false
    private var backendState: Track3DRenderBackendState = Track3DRenderBackendState.Pending

    fun attachSurface(surface: Surface, width: Int, height: Int) {
        renderHandler.post {
            if (released) return@post
            releaseRenderer()
            attachedSurface = surface
            surfaceWidth = width.coerceAtLeast(1)
            surfaceHeight = height.coerceAtLeast(1)
            consecutiveFailures = 0
            reportState(Track3DRenderBackendState.Pending)
            initializeRenderer()
            // Re-queues the last drawn mesh only when nothing newer is waiting, so a new surface
            // shows the previous frame instead of staying blank.
            latestMesh.compareAndSet(null, lastDrawnMesh)
            scheduleLatestFrame()
        }
    }

    fun resizeSurface(surface: Surface, width: Int, height: Int) {
        renderHandler.post {
            // Skips a resize for a surface that has since been replaced or detached.
            if (released || attachedSurface !== surface) return@post
            surfaceWidth = width.coerceAtLeast(1)
            surfaceHeight = height.coerceAtLeast(1)
            latestMesh.compareAndSet(null, lastDrawnMesh)
            scheduleLatestFrame()
        }
    }

    fun detachSurface(surface: Surface) {
        renderHandler.post {
            if (attachedSurface !== surface) return@post
            releaseRenderer()
            attachedSurface = null
            // Drops only the pending mesh and keeps lastDrawnMesh, so a later attachSurface can
            // redraw it.
            latestMesh.set(null)
            reportState(Track3DRenderBackendState.Pending)
        }
    }

    fun submit(mesh: Track3DWallMesh) {
        // The failure is counted on the render thread because recordFailure changes state that
        // belongs to that thread.
        if (!isValidTrack3DMesh(mesh)) {
            renderHandler.post { recordFailure("invalid-mesh") }
            return
        }
        latestMesh.set(mesh)
        scheduleLatestFrame()
    }

    fun release() {
        renderHandler.post {
            if (released) return@post
            released = true
            latestMesh.set(null)
            lastDrawnMesh = null
            releaseRenderer()
            attachedSurface = null
            // quitSafely still runs messages that are already due, and the released flag or the
            // null surface makes each of them return early.
            renderThread.quitSafely()
        }
    }

    private fun scheduleLatestFrame() {
        if (released || !renderScheduled.compareAndSet(false, true)) return
        renderHandler.post {
            try {
                while (
                    !released
                    && attachedSurface != null
                    && backendState != Track3DRenderBackendState.CanvasFrozen
                ) {
                    // Rebuilds the renderer after a failure released it; if initialization fails,
                    // it has already recorded that failure and the loop ends.
                    val renderer = nativeRenderer ?: if (initializeRenderer()) nativeRenderer else null
                    if (renderer == null) return@post
                    // getAndSet empties the slot, so a mesh submitted while a frame renders is
                    // drawn on the next pass; an empty slot ends the loop.
                    val mesh = latestMesh.getAndSet(null) ?: return@post
                    if (renderer.render(mesh, surfaceWidth, surfaceHeight)) {
                        lastDrawnMesh = mesh
                        consecutiveFailures = 0
                        reportState(Track3DRenderBackendState.NativeContinuous)
                    } else {
                        recordFailure("render-frame")
                    }
                }
            } finally {
                // A submit that arrives after the loop's last getAndSet finds this flag still set
                // and posts nothing, so the flag is cleared and the slot is checked again here.
                renderScheduled.set(false)
                if (
                    latestMesh.get() != null
                    && !released
                    && backendState != Track3DRenderBackendState.CanvasFrozen
                ) {
                    scheduleLatestFrame()
                }
            }
        }
    }

    /**
     * Returns whether a renderer exists afterwards; when the controller is released, has no
     * surface or is frozen, it only reports the current state and creates nothing.
     */
    private fun initializeRenderer(): Boolean {
        if (
            released
            || nativeRenderer != null
            || attachedSurface == null
            || surfaceWidth <= 0
            || surfaceHeight <= 0
            || backendState == Track3DRenderBackendState.CanvasFrozen
        ) {
            return nativeRenderer != null
        }
        val renderer = Track3DGlesRenderer()
        return if (renderer.initialize(attachedSurface!!, surfaceWidth, surfaceHeight)) {
            nativeRenderer = renderer
            true
        } else {
            renderer.release()
            recordFailure("initialize")
            false
        }
    }

    private fun recordFailure(operation: String) {
        if (released || backendState == Track3DRenderBackendState.CanvasFrozen) return
        consecutiveFailures += 1
        Log.e("LiveTrack3D", "GL operation=$operation failures=$consecutiveFailures/$TRACK_3D_RENDER_FAILURE_LIMIT")
        releaseRenderer()
        // track3DBackendAfterFailure picks the state from the failure count; on CanvasFrozen the
        // pending mesh is dropped and the draw loop's checks stop it from being scheduled again.
        val nextState = track3DBackendAfterFailure(consecutiveFailures)
        if (nextState == Track3DRenderBackendState.CanvasFrozen) {
            latestMesh.set(null)
        }
        reportState(nextState)
    }

    private fun releaseRenderer() {
        nativeRenderer?.release()
        nativeRenderer = null
    }

    private fun reportState(state: Track3DRenderBackendState) {
        // Repeated successful frames report NativeContinuous only once, not on every frame.
        if (backendState == state) return
        backendState = state
        mainHandler.post { onBackendStateChanged(state) }
    }
}
