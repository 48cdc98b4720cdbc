/*
 * Renders an animated lighting backdrop into a TextureView, with all drawing done by a
 * FluidLightingRenderer on a dedicated HandlerThread. Surface callbacks and configure() arrive on
 * the caller's thread and hand their work to the worker through handler.post, so renderer, clock,
 * theme and scheduling state are touched only on the worker. When a surface becomes available a
 * renderer is created and initialized, and frames are then requested from the worker's
 * Choreographer. configure() changes the theme and running state, and surface destruction or
 * release() tears the renderer down. Any rendering exception is logged, drops the renderer and
 * posts onFailure to the view's thread.
 */
package com.daltavan.f1.design

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.SurfaceTexture
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.view.Choreographer
import android.view.Surface
import android.view.TextureView

internal class FluidLightingView(
    context: Context,
    private val onFailure: () -> Unit,
) : TextureView(context), TextureView.SurfaceTextureListener {
    /**
     * Started at construction and quit only by release(), after the renderer is freed.
     */
    private val worker = HandlerThread("TeamFluidLighting").also(HandlerThread::start)
    private val handler = Handler(worker.looper)
    /**
     * Volatile because it is set on the caller's thread and read on the worker.
     */
    @Volatile private var released = false
    private val assets = context.applicationContext.assets
    private var renderer: FluidLightingRenderer? = null
    private var choreographer: Choreographer? = null
    /**
     * Keeps frameCallback from being posted twice before it runs.
     */
    private var scheduled = false
    /**
     * Animated time in seconds, which advances only while animating.
     */
    private var clock = 0.0
    private var previousFrame = 0L
    private var lastDraw = 0L
    private var theme = TeamLightingTheme.team(null, null)
    private var active = false
    /**
     * Caller-side copy of the last configure() arguments, used to skip posts that would change
     * nothing.
     */
    private var configuredTheme: TeamLightingTheme? = null
    private var configuredActive = false

    private val frameCallback = object : Choreographer.FrameCallback {
        override fun doFrame(frameTimeNanos: Long) {
            scheduled = false
            if (released) return
            val localRenderer = renderer ?: return
            val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()
            val animate = active && animatorsEnabled
            // Draws at most once per 16 ms. On a 120 Hz display (about 8.3 ms per vsync), every
            // other callback just reschedules.
            if (animate && frameTimeNanos - lastDraw < FRAME_INTERVAL_NANOS) {
                requestFrame()
                return
            }
            try {
                // Advance the clock by the elapsed frame delta, capped at MAX_DELTA_SECONDS.
                if (animate && previousFrame != 0L) {
                    // Example: frames at 1_000_000_000 and 1_016_000_000 ns add 0.016 s. A 2 s
                    // stall adds only 0.1 s, and a negative delta adds 0.
                    clock += ((frameTimeNanos - previousFrame) / 1_000_000_000.0)
                        .coerceIn(0.0, MAX_DELTA_SECONDS)
                }
                // Zeroing this while paused keeps the next animated frame from counting the paused
                // gap.
                previousFrame = if (animate) frameTimeNanos else 0L
                lastDraw = frameTimeNanos
                // With system animations disabled the scene is drawn at time 0. When merely
                // inactive, it is drawn at the frozen clock.
                localRenderer.draw(if (animatorsEnabled) clock.toFloat() else 0f, theme)
                // Static frames are drawn once per request and are not rescheduled.
                if (animate) requestFrame()
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    init {
        isOpaque = true
        // Purely decorative: it takes no clicks or focus and is hidden from accessibility.
        isClickable = false
        isFocusable = false
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        surfaceTextureListener = this
    }

    fun configure(value: TeamLightingTheme, running: Boolean) {
        if (released || (configuredTheme == value && configuredActive == running)) return
        configuredTheme = value
        configuredActive = running
        handler.post {
            if (released) return@post
            theme = value
            // Resetting on a running-state change prevents a time jump on resume.
            if (active != running) previousFrame = 0L
            active = running
            requestFrame()
        }
    }

    private fun requestFrame() {
        if (released || renderer == null || scheduled) return
        // Choreographer.getInstance() is per-thread, and this runs only on the worker, so
        // callbacks fire on its looper.
        val provider = choreographer ?: Choreographer.getInstance().also { choreographer = it }
        scheduled = true
        provider.postFrameCallback(frameCallback)
    }

    private fun cancelFrame() {
        choreographer?.removeFrameCallback(frameCallback)
        scheduled = false
        previousFrame = 0L
    }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        if (released) return
        val surface = Surface(texture)
        val posted = handler.post {
            if (released) {
                surface.release()
                return@post
            }
            try {
                // Drops any pending frame and the previous renderer before the new one takes over.
                cancelFrame()
                renderer?.release()
                // The loader reads the named asset under fluid_lighting/ as text.
                val created = FluidLightingRenderer(surface) { name ->
                    assets.open("fluid_lighting/$name").bufferedReader().use { it.readText() }
                }
                renderer = created
                created.initialize(width, height)
                requestFrame()
            } catch (error: Exception) {
                fail(error)
            }
        }
        // post() returns false once the worker's looper has quit, so the surface is released here
        // instead.
        if (!posted) surface.release()
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        handler.post {
            if (released) return@post
            try {
                renderer?.resize(width, height)
                requestFrame()
            } catch (error: Exception) {
                fail(error)
            }
        }
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        val posted = handler.post {
            cancelFrame()
            renderer?.release()
            renderer = null
            texture.release()
        }
        if (!posted) texture.release()
        // Returning false means the TextureView leaves releasing the SurfaceTexture to this code,
        // which the worker does after the renderer is gone.
        return false
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    private fun fail(error: Exception) {
        Log.e("TeamFluidLighting", "Unable to render light fields; using static colors", error)
        cancelFrame()
        renderer?.release()
        renderer = null
        // View.post moves the callback off the worker, and released is rechecked there.
        post { if (!released) onFailure() }
    }

    fun release() {
        if (released) return
        released = true
        handler.post {
            cancelFrame()
            renderer?.release()
            renderer = null
            // quitSafely lets messages already due finish, and their released checks make them
            // no-ops.
            worker.quitSafely()
        }
    }

    private companion object {
        const val FRAME_INTERVAL_NANOS = 16_000_000L
        const val MAX_DELTA_SECONDS = 0.1
    }
}
