/*
 * Renders a 3D glTF membership badge with Filament into a transparent TextureView, using one
 * Choreographer callback to animate and draw it. The init block builds the engine, scene, camera,
 * lights and asset; UiHelper then supplies the surface, swap chain and viewport through its
 * callbacks. doFrame picks the pose from a smoothed drag, an eased return to rest, or an idle
 * sway, applies it to the asset root and renders. setActive, touch events and attach changes only
 * set state and ask for a frame. Any failure releases every native object once and posts
 * onFailure.
 */
package com.daltavan.f1.feature.more

import android.animation.ValueAnimator
import android.content.Context
import android.opengl.Matrix
import android.util.Log
import android.view.Choreographer
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.ViewConfiguration
import com.google.android.filament.Camera
import com.google.android.filament.ColorGrading
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Filament
import com.google.android.filament.LightManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.FilamentHelper
import com.google.android.filament.android.UiHelper
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.Gltfio
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.Utils
import java.nio.Buffer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin

/**
 * Each Filament object is held in a nullable field, so release() can destroy whatever was created
 * even if setup failed partway through.
 */
internal class VipMemberLogoView(
    context: Context,
    assets: MembershipLogoAssets,
    private val onFirstFrame: () -> Unit,
    private val onFailure: () -> Unit
) : TextureView(context), Choreographer.FrameCallback {

    private val choreographer = Choreographer.getInstance()
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private val pitchMatrix = FloatArray(16)
    private val yawMatrix = FloatArray(16)
    private val combinedMatrix = FloatArray(16)
    /**
     * Entities this view creates itself: the camera entity and the two directional light entities.
     * release() destroys them; the asset's own entities are freed through the loader.
     */
    private val ownedEntities = ArrayList<Int>()

    /**
     * While active, frames repeat for animation. While inactive, a request draws one static frame
     * and no more are scheduled.
     */
    private var active = false
    private var released = false
    /**
     * Stops a second Choreographer callback from being posted while one is still pending.
     */
    private var scheduled = false
    private var firstFrameDispatched = false
    /**
     * Zero means no earlier frame to measure from, so the next delta falls back to
     * FRAME_INTERVAL_SEC.
     */
    private var previousFrameNanos = 0L
    private var lastDrawNanos = 0L
    /**
     * Time driving the idle sway. It resets to 0 after a return so the sway starts again from the
     * rest pose.
     */
    private var phaseSec = 0f
    private var currentYawDeg = 0f
    private var currentPitchDeg = 0f

    private var dragging = false
    private var touching = false
    private var downX = 0f
    private var downY = 0f
    /**
     * Pose at touch-down. Drag offsets are added to this, so a drag continues from wherever the
     * badge was.
     */
    private var dragBaseYawDeg = 0f
    private var dragBasePitchDeg = 0f
    private var targetYawDeg = 0f
    private var targetPitchDeg = 0f
    /**
     * Seconds into the return-to-rest ease, or null when no return is running.
     */
    private var returnElapsedSec: Float? = null
    private var returnStartYawDeg = 0f
    private var returnStartPitchDeg = 0f

    private var engine: Engine? = null
    private var renderer: Renderer? = null
    private var scene: Scene? = null
    private var camera: Camera? = null
    private var grading: ColorGrading? = null
    private var filamentView: View? = null
    private var swapChain: SwapChain? = null
    private var provider: UbershaderProvider? = null
    private var loader: AssetLoader? = null
    private var resourceLoader: ResourceLoader? = null
    private var asset: FilamentAsset? = null
    private var environment: KTX1Loader.IndirectLightBundle? = null
    private var uiHelper: UiHelper? = null

    init {
        isOpaque = false
        isClickable = true
        try {
            initializeLibraries()
            // The first Throwable anywhere in this setup goes to fail(), which frees the objects
            // created so far and reports failure.
            val nativeEngine = Engine.create(Engine.Backend.OPENGL)
            engine = nativeEngine
            renderer = nativeEngine.createRenderer().apply {
                setClearOptions(
                    Renderer.ClearOptions().apply {
                        clear = true
                        // Clearing to fully transparent black, together with the translucent blend
                        // mode and transparent swap chain, lets the layout behind show through
                        // around the badge.
                        clearColor = floatArrayOf(0f, 0f, 0f, 0f)
                    }
                )
            }
            val createdScene = nativeEngine.createScene()
            scene = createdScene
            val cameraEntity = EntityManager.get().create().also(ownedEntities::add)
            camera = nativeEngine.createCamera(cameraEntity).apply {
                lookAt(0.0, 0.0, 3.7, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0)
                setExposure(16.0f, 1.0f / 125.0f, 100.0f)
            }
            grading = ColorGrading.Builder()
                .toneMapping(ColorGrading.ToneMapping.ACES)
                .build(nativeEngine)
            filamentView = nativeEngine.createView().apply {
                setScene(createdScene)
                setCamera(this@VipMemberLogoView.camera)
                setBlendMode(View.BlendMode.TRANSLUCENT)
                colorGrading = grading
                setAntiAliasing(View.AntiAliasing.FXAA)
                multiSampleAntiAliasingOptions = View.MultiSampleAntiAliasingOptions().apply {
                    enabled = true
                    sampleCount = 4
                }
            }
            provider = UbershaderProvider(nativeEngine)
            loader = AssetLoader(nativeEngine, checkNotNull(provider), EntityManager.get())
            resourceLoader = ResourceLoader(nativeEngine, true)
            // Filament needs the GLB in a direct buffer, so direct() copies it there first.
            val importedAsset = checkNotNull(checkNotNull(loader).createAsset(assets.glbBytes.direct())) {
                "Unable to import membership_logo.glb"
            }
            asset = importedAsset
            checkNotNull(resourceLoader).loadResources(importedAsset)
            val renderables = nativeEngine.renderableManager
            importedAsset.renderableEntities.forEach { entity ->
                renderables.getInstance(entity).also { instance ->
                    renderables.setCulling(instance, false)
                    renderables.setCastShadows(instance, false)
                    renderables.setReceiveShadows(instance, false)
                }
            }
            createdScene.addEntities(importedAsset.entities)
            // The source bytes are freed once the resources are loaded.
            importedAsset.releaseSourceData()
            // Image-based lighting is optional; with no IBL bytes, the two directional lights are
            // the only lighting.
            assets.iblBytes?.let { iblBytes ->
                environment = KTX1Loader.createIndirectLight(nativeEngine, iblBytes.direct())
                environment?.indirectLight?.apply {
                    intensity = 35_000f
                    createdScene.indirectLight = this
                }
            }
            addDirectionalLight(nativeEngine, 100_000f, floatArrayOf(-3f, -4f, -5f))
            addDirectionalLight(nativeEngine, 70_000f, floatArrayOf(3f, -1f, -4f))

            uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK).apply {
                isOpaque = false
                renderCallback = object : UiHelper.RendererCallback {
                    override fun onNativeWindowChanged(surface: Surface) {
                        safely {
                            // A new native window replaces any earlier swap chain before a frame
                            // is requested.
                            swapChain?.let(nativeEngine::destroySwapChain)
                            swapChain = nativeEngine.createSwapChain(surface, SwapChain.CONFIG_TRANSPARENT)
                            requestFrame()
                        }
                    }

                    override fun onDetachedFromSurface() {
                        swapChain?.let {
                            nativeEngine.destroySwapChain(it)
                            // Waits for the engine to finish pending commands before the surface
                            // is given up.
                            nativeEngine.flushAndWait()
                        }
                        swapChain = null
                        // With no surface, doFrame would return early, so the pending callback is
                        // dropped and timing resets.
                        choreographer.removeFrameCallback(this@VipMemberLogoView)
                        scheduled = false
                        previousFrameNanos = 0L
                    }

                    override fun onResized(width: Int, height: Int) {
                        safely {
                            // A zero size is clamped to 1, so the aspect ratio never divides by
                            // zero.
                            val safeWidth = width.coerceAtLeast(1)
                            val safeHeight = height.coerceAtLeast(1)
                            checkNotNull(camera).setProjection(35.0, safeWidth.toDouble() / safeHeight, 0.1, 50.0, Camera.Fov.VERTICAL)
                            checkNotNull(filamentView).viewport = Viewport(0, 0, safeWidth, safeHeight)
                            FilamentHelper.synchronizePendingFrames(nativeEngine)
                            requestFrame()
                        }
                    }
                }
                attachTo(this@VipMemberLogoView)
            }
        } catch (error: Throwable) {
            fail(error)
        }
    }

    /**
     * Repeated calls with the same value do nothing. Turning off mid-drag ends the drag and starts
     * the eased return from the current pose; that return plays once the view is active again.
     */
    fun setActive(value: Boolean) {
        if (active == value) return
        active = value
        if (!value) {
            previousFrameNanos = 0L
            if (dragging) {
                dragging = false
                touching = false
                returnStartYawDeg = currentYawDeg
                returnStartPitchDeg = currentPitchDeg
                returnElapsedSec = 0f
            }
        }
        // Draws a frame in the new mode: the animation loop when active, or one static frame when
        // inactive.
        requestFrame()
    }

    private fun addDirectionalLight(engine: Engine, intensity: Float, direction: FloatArray) {
        val entity = EntityManager.get().create().also(ownedEntities::add)
        LightManager.Builder(LightManager.Type.DIRECTIONAL)
            .color(1f, 1f, 1f)
            .intensity(intensity)
            .direction(direction[0], direction[1], direction[2])
            .castShadows(false)
            .build(engine, entity)
        checkNotNull(scene).addEntity(entity)
    }

    // Filament reads its input from a direct buffer in native byte order.
    private fun ByteArray.direct(): ByteBuffer =
        ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder()).apply {
            // Calling flip through Buffer keeps the call bound to the Buffer method signature.
            // flip moves position to 0 and limit to the byte count, so the reader sees the whole
            // array.
            put(this@direct)
            (this as Buffer).flip()
        }

    private fun requestFrame() {
        if (!released && !scheduled) {
            scheduled = true
            choreographer.postFrameCallback(this)
        }
    }

    /**
     * Runs on the Choreographer thread. It clears the scheduled flag first, so any requestFrame
     * inside this call can post again.
     */
    override fun doFrame(frameTimeNanos: Long) {
        scheduled = false
        if (released || !isAttachedToWindow || swapChain == null || asset == null) return
        // Limits active drawing to about one frame per 16 ms. On a 120 Hz display, every other
        // vsync is skipped and rescheduled.
        if (active && frameTimeNanos - lastDrawNanos < FRAME_INTERVAL_NANOS) {
            requestFrame()
            return
        }
        lastDrawNanos = frameTimeNanos
        if (released || engine == null) return

        try {
            // The delta is clamped to 1/120..1/20 s. A 200 ms stall counts as 0.05 s, so the
            // motion does not jump.
            val rawDelta = if (previousFrameNanos == 0L) {
                FRAME_INTERVAL_SEC
            } else {
                ((frameTimeNanos - previousFrameNanos) / 1_000_000_000f)
                    .coerceIn(MIN_FRAME_DELTA_SEC, MAX_FRAME_DELTA_SEC)
            }
            // When system animations are turned off, the pose is not advanced and no further
            // frames are scheduled.
            val animate = active && ValueAnimator.areAnimatorsEnabled()
            // Clearing this while inactive makes the first delta after reactivation the nominal
            // 1/60 s.
            previousFrameNanos = if (active) frameTimeNanos else 0L

            if (animate) {
                if (dragging) {
                    // Frame-rate-independent smoothing. At 1/60 s the pose closes 10% of the gap
                    // per frame; at 1/30 s it closes 1 - 0.81 = 19%, the same as two 60 Hz frames.
                    val correction = (1f - 0.9.pow((rawDelta * 60f).toDouble()).toFloat())
                    currentYawDeg += (targetYawDeg - currentYawDeg) * correction
                    currentPitchDeg += (targetPitchDeg - currentPitchDeg) * correction
                } else if (returnElapsedSec != null) {
                    val elapsed = (requireNotNull(returnElapsedSec) + rawDelta).coerceAtMost(RETURN_DURATION_SEC)
                    val x = elapsed / RETURN_DURATION_SEC
                    // Smoothstep ease back to the rest pose.
                    val eased = 1f - x * x * (3f - 2f * x)
                    currentYawDeg = returnStartYawDeg * eased
                    currentPitchDeg = returnStartPitchDeg * eased
                    // At 0.4 s, eased reaches 0 and the return ends, handing control to the idle
                    // sway.
                    returnElapsedSec = if (elapsed < RETURN_DURATION_SEC) elapsed else null
                    phaseSec = 0f
                } else {
                    phaseSec += rawDelta
                    val turntableTwoPi = (2.0 * PI) / IDLE_TURN_PERIOD_SEC
                    // Yaw swings ±12° over 8 s, peaking 2 s in. Pitch rocks ±5° over 10 s.
                    // Different periods keep the motion from looking like a simple loop.
                    currentYawDeg = MAX_IDLE_YAW_DEG * sin(phaseSec * turntableTwoPi).toFloat()
                    val rockTwoPi = (2.0 * PI) / IDLE_ROCK_PERIOD_SEC
                    currentPitchDeg = MAX_IDLE_PITCH_DEG * sin(phaseSec * rockTwoPi).toFloat()
                }
            }

            Matrix.setRotateM(pitchMatrix, 0, BASE_PITCH_DEG + currentPitchDeg, 1f, 0f, 0f)
            Matrix.setRotateM(yawMatrix, 0, currentYawDeg, 0f, 1f, 0f)
            // The product applies yaw first, then the base tilt plus pitch about the world X axis.
            // This holds the -8° lean constant while the badge turns.
            Matrix.multiplyMM(combinedMatrix, 0, pitchMatrix, 0, yawMatrix, 0)
            checkNotNull(engine).transformManager.run {
                setTransform(getInstance(checkNotNull(asset).root), combinedMatrix)
            }

            // beginFrame may return false to skip a frame; then nothing is drawn and onFirstFrame
            // waits for a later frame.
            if (uiHelper?.isReadyToRender == true &&
                checkNotNull(renderer).beginFrame(checkNotNull(swapChain), frameTimeNanos)
            ) {
                checkNotNull(renderer).render(checkNotNull(filamentView))
                checkNotNull(renderer).endFrame()
                if (!firstFrameDispatched) {
                    firstFrameDispatched = true
                    // Posted once, to the view's message queue, after the first frame is actually
                    // rendered.
                    post(onFirstFrame)
                }
            }
            if (animate) requestFrame()
        } catch (error: Throwable) {
            fail(error)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false when inactive or released lets the parent handle the gesture.
        if (released || !active) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only touches on the central part of the badge start a drag.
                val inBadge = event.x in width * 0.10f..(width * 0.90f) &&
                    event.y in height * 0.10f..(height * 0.90f)
                if (!inBadge) return false
                touching = true
                dragging = false
                downX = event.x
                downY = event.y
                dragBaseYawDeg = currentYawDeg
                dragBasePitchDeg = currentPitchDeg
                targetYawDeg = dragBaseYawDeg
                targetPitchDeg = dragBasePitchDeg
                // A touch stops any running return, so the badge holds its current pose.
                returnElapsedSec = null
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                if (!touching) return false
                val dx = event.x - downX
                val dy = event.y - downY
                // The drag starts once either axis moves past touch slop. From then on, the parent
                // may not intercept, so a scrolling container will not take the gesture.
                if (!dragging && max(abs(dx), abs(dy)) > touchSlop) {
                    dragging = true
                    parent?.requestDisallowInterceptTouchEvent(true)
                }
                if (dragging) {
                    val density = resources.displayMetrics.density.coerceAtLeast(1f)
                    // Movement is converted to dp before scaling. At density 2.5, 100 px is 40 dp,
                    // which adds 10° of yaw; the result is clamped to ±35° yaw and ±12° pitch.
                    targetYawDeg = (dragBaseYawDeg + dx / density * DRAG_YAW_SENSITIVITY_DEG)
                        .coerceIn(-MAX_DRAG_YAW_DEG, MAX_DRAG_YAW_DEG)
                    targetPitchDeg = (dragBasePitchDeg + dy / density * DRAG_PITCH_SENSITIVITY_DEG)
                        .coerceIn(-MAX_DRAG_PITCH_DEG, MAX_DRAG_PITCH_DEG)
                    requestFrame()
                }
                return true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                touching = false
                if (dragging) {
                    dragging = false
                    // Gives interception back to the parent, then eases back to rest from the pose
                    // reached during the drag.
                    parent?.requestDisallowInterceptTouchEvent(false)
                    returnStartYawDeg = currentYawDeg
                    returnStartPitchDeg = currentPitchDeg
                    returnElapsedSec = 0f
                }
                requestFrame()
                return true
            }
        }
        // Other actions, such as extra pointers, are consumed and ignored.
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestFrame()
    }

    override fun onDetachedFromWindow() {
        previousFrameNanos = 0L
        choreographer.removeFrameCallback(this)
        scheduled = false
        super.onDetachedFromWindow()
    }

    /**
     * Used by the surface callbacks. It does nothing after release and sends any throw to fail().
     */
    private inline fun safely(block: () -> Unit) {
        if (released || engine == null) return
        try {
            block()
        } catch (error: Throwable) {
            fail(error)
        }
    }

    /**
     * release() runs first, so no frame can draw with half-destroyed objects before onFailure
     * runs.
     */
    private fun fail(error: Throwable) {
        Log.e("VipMemberLogo", "3D badge rendering failed; falling back to static PNG", error)
        release()
        post(onFailure)
    }

    /**
     * Idempotent. Frame callbacks are cancelled before anything native is freed; if the engine was
     * never created, only the flags change.
     */
    fun release() {
        if (released) return
        released = true
        choreographer.removeFrameCallback(this)
        scheduled = false
        val nativeEngine = engine ?: return

        // The order is: detach the surface, remove the asset from the scene and destroy it, then
        // free the loaders, materials, light, view, camera and owned entities, then the scene and
        // renderer, and the engine last.
        uiHelper?.detach()
        asset?.let { loaded ->
            scene?.removeEntities(loaded.entities)
            loader?.destroyAsset(loaded)
        }
        asset = null
        resourceLoader?.destroy()
        loader?.destroy()
        provider?.destroyMaterials()
        provider?.destroy()
        environment?.indirectLight?.let(nativeEngine::destroyIndirectLight)
        environment = null
        filamentView?.let(nativeEngine::destroyView)
        camera?.entity?.let { nativeEngine.destroyCameraComponent(it) }
        ownedEntities.forEach { entity ->
            nativeEngine.destroyEntity(entity)
            EntityManager.get().destroy(entity)
        }
        ownedEntities.clear()
        grading?.let { nativeEngine.destroyColorGrading(it) }
        scene?.let(nativeEngine::destroyScene)
        renderer?.let(nativeEngine::destroyRenderer)
        nativeEngine.destroy()
        engine = null
    }

    private companion object {
        private const val BASE_PITCH_DEG = -8f
        private const val IDLE_TURN_PERIOD_SEC = 8.0
        private const val IDLE_ROCK_PERIOD_SEC = 10.0
        private const val MAX_IDLE_YAW_DEG = 12f
        private const val MAX_IDLE_PITCH_DEG = 5f
        private const val DRAG_YAW_SENSITIVITY_DEG = 0.25f
        private const val DRAG_PITCH_SENSITIVITY_DEG = 0.18f
        private const val MAX_DRAG_YAW_DEG = 35f
        private const val MAX_DRAG_PITCH_DEG = 12f
        private const val RETURN_DURATION_SEC = 0.40f
        private const val FRAME_INTERVAL_NANOS = 16_000_000L
        private const val FRAME_INTERVAL_SEC = 1f / 60f
        private const val MIN_FRAME_DELTA_SEC = 1f / 120f
        private const val MAX_FRAME_DELTA_SEC = 1f / 20f
        /**
         * Shared process-wide, so the native libraries initialise only once, however many badge
         * views are created.
         */
        @Volatile private var librariesReady = false

        /**
         * Synchronized so that views created on different threads cannot run the init calls twice.
         */
        @Synchronized
        private fun initializeLibraries() {
            if (librariesReady) return
            Filament.init()
            Gltfio.init()
            Utils.init()
            librariesReady = true
        }
    }
}
