/*
 * Shows a glTF circuit model in a transparent TextureView with Filament, turning it slowly and
 * letting the user rotate it by dragging sideways. The constructor builds the engine, renderer,
 * scene, camera, four named materials, an optional flag texture, the imported asset and a
 * shadow-casting sun in one pass. Any exception there or later goes to fail, which tears
 * everything down through release and posts onFailure. Choreographer drives the frames:
 * requestFrame keeps at most one callback pending, and doFrame eases the yaw, writes it onto the
 * asset root and renders once a swap chain exists. Native resources are freed only in release.
 */
package com.daltavan.f1.feature.circuitartwork

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.opengl.Matrix
import android.os.Handler
import android.os.Looper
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
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SwapChain
import com.google.android.filament.Texture
import com.google.android.filament.TextureSampler
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.FilamentHelper
import com.google.android.filament.android.TextureHelper
import com.google.android.filament.android.UiHelper
import com.google.android.filament.gltfio.AssetLoader
import com.google.android.filament.gltfio.FilamentAsset
import com.google.android.filament.gltfio.Gltfio
import com.google.android.filament.gltfio.ResourceLoader
import com.google.android.filament.gltfio.UbershaderProvider
import com.google.android.filament.utils.Utils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.atan
import kotlin.math.pow

/**
 * The view is its own Choreographer callback, so requestFrame posts this and doFrame runs once per
 * post.
 */
internal class CartoonCircuitView(
    context: Context,
    payload: CartoonCircuitPayload,
    private val onFailure: () -> Unit
) : TextureView(context), Choreographer.FrameCallback {
    /**
     * Invoked from performClick, which runs for a tap that turned into neither a horizontal nor a
     * vertical drag.
     */
    var onTap: (() -> Unit)? = null
    private var active = false

    /**
     * Turning animation off also clears previousFrame, so the next delta falls back to the default
     * 1/60 s instead of spanning the idle gap.
     */
    fun setActive(value: Boolean) {
        active = value
        if (!value) previousFrame = 0L
        requestFrame()
    }

    /**
     * Once set, requestFrame, doFrame, safely and onTouchEvent all return early, and release
     * becomes a no-op.
     */
    private var released = false
    private val choreographer = Choreographer.getInstance()
    /**
     * True while a callback is posted and not yet run; it stops duplicate posts.
     */
    private var scheduled = false
    private var lastDraw = 0L
    private var previousFrame = 0L
    /**
     * Yaw in radians. currentYaw eases toward targetYaw, which is moved by the auto-spin and by
     * drags.
     */
    private var currentYaw = 0.85f
    private var targetYaw = 0.85f
    /**
     * Column-major 4x4 rotation about the Y axis, rebuilt every frame for the asset root.
     */
    private val transform = FloatArray(16)
    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var touching = false
    private var horizontalDrag = false
    private var verticalDrag = false
    private var downX = 0f
    private var downY = 0f
    private var downYaw = 0f

    private var engine: Engine? = null
    private var renderer: Renderer? = null
    private var scene: Scene? = null
    private var camera: Camera? = null
    private var grading: ColorGrading? = null
    private var view: View? = null
    private var flagTexture: Texture? = null
    /**
     * Keyed by material name. Entities whose name prefix matches a key get that instance; release
     * destroys every entry.
     */
    private val materials = linkedMapOf<String, Material>()
    private val instances = linkedMapOf<String, MaterialInstance>()
    private var provider: UbershaderProvider? = null
    private var loader: AssetLoader? = null
    private var resourceLoader: ResourceLoader? = null
    private var asset: FilamentAsset? = null
    /**
     * Only the camera and sun entities created here; asset entities are destroyed with the asset
     * by the loader.
     */
    private val ownedEntities = mutableListOf<Int>()
    private var swapChain: SwapChain? = null
    private var uiHelper: UiHelper? = null

    companion object {
        private var librariesReady = false

        /**
         * Synchronized so that views built on different threads run the three init calls only once
         * per process.
         */
        @Synchronized private fun initializeLibraries() {
            if (!librariesReady) {
                Filament.init()
                Gltfio.init()
                Utils.init()
                librariesReady = true
            }
        }
    }

    /**
     * Filament reads payloads from direct buffers. flip sets the position back to 0, so
     * remaining() equals bytes.size when the buffer is handed to Material.Builder.
     */
    private fun direct(bytes: ByteArray): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).also {
            it.put(bytes)
            it.flip()
        }

    init {
        // A non-opaque view, a zero-alpha clear and the TRANSLUCENT blend mode together let
        // whatever is behind the view show through.
        isOpaque = false
        isClickable = true
        try {
            initializeLibraries()
            val activeEngine = Engine.create(Engine.Backend.OPENGL)
            engine = activeEngine
            renderer = activeEngine.createRenderer().also {
                it.setClearOptions(Renderer.ClearOptions().apply { clear = true; clearColor = floatArrayOf(0f, 0f, 0f, 0f) })
            }
            scene = activeEngine.createScene()
            val cameraEntity = EntityManager.get().create(); ownedEntities.add(cameraEntity)
            camera = activeEngine.createCamera(cameraEntity).also {
                it.lookAt(
                    0.0, 11.2, 17.643076923076926,
                    0.0, 0.0, 0.0,
                    0.0, 1.0, 0.0
                )
                it.setExposure(16f, 1f / 125f, 100f)
            }
            grading = ColorGrading.Builder().toneMapping(ColorGrading.ToneMapping.LINEAR).build(activeEngine)
            view = activeEngine.createView().also {
                it.scene = scene; it.camera = camera
                it.blendMode = View.BlendMode.TRANSLUCENT; it.colorGrading = grading
                it.antiAliasing = View.AntiAliasing.FXAA
                it.multiSampleAntiAliasingOptions = View.MultiSampleAntiAliasingOptions().apply { enabled = true; sampleCount = 4 }
            }
            // Each name maps to one .filamat asset. A missing asset throws, and the catch below
            // hands that to fail.
            for (material in listOf("road", "outline", "stripes", "flag")) {
                val bytes = context.assets.open("cartoon_circuits/circuit_cartoon_$material.filamat").use { it.readBytes() }
                val buffer = direct(bytes)
                val constructed = Material.Builder().payload(buffer, buffer.remaining()).build(activeEngine)
                materials[material] = constructed; instances[material] = constructed.createInstance()
            }
            payload.flag?.let { flag ->
                val format = Texture.InternalFormat.SRGB8_A8
                // check throws IllegalStateException, which the surrounding catch routes to fail
                // like any other setup error.
                check(Texture.isTextureFormatSupported(activeEngine, format)) { "Unsupported flag texture format: $format" }
                val mipmappable = Texture.isTextureFormatMipmappable(activeEngine, format)
                // 0x200 is the extra usage flag needed when mipmaps are generated on the texture.
                val usage = (if (mipmappable) 0x200 else 0) or
                    Texture.Usage.SAMPLEABLE or Texture.Usage.UPLOADABLE
                val bitmap = checkNotNull(BitmapFactory.decodeByteArray(flag, 0, flag.size)) { "Invalid flag texture" }
                val texture = Texture.Builder()
                    .width(bitmap.width).height(bitmap.height)
                    .levels(if (mipmappable) 0xff else 1)
                    .sampler(Texture.Sampler.SAMPLER_2D)
                    .format(format)
                    .usage(usage)
                    .build(activeEngine)
                flagTexture = texture
                // Uploads level 0. The bitmap is recycled by the runnable on the main looper once
                // the upload no longer needs it.
                TextureHelper.setBitmap(activeEngine, texture, 0, bitmap, Handler(Looper.getMainLooper()), Runnable { bitmap.recycle() })
                // Runs after the level 0 upload has been queued, so the smaller levels are built
                // from the flag image.
                if (mipmappable) texture.generateMipmaps(activeEngine)
                val sampler = TextureSampler().apply {
                    minFilter = if (mipmappable) TextureSampler.MinFilter.LINEAR_MIPMAP_LINEAR else TextureSampler.MinFilter.LINEAR
                    magFilter = TextureSampler.MagFilter.LINEAR
                    wrapModeS = TextureSampler.WrapMode.CLAMP_TO_EDGE
                    wrapModeT = TextureSampler.WrapMode.CLAMP_TO_EDGE
                }
                instances.getValue("flag").setParameter("flagTexture", texture, sampler)
            }
            val materialProvider = UbershaderProvider(activeEngine).also { provider = it }
            val assetLoader = AssetLoader(activeEngine, materialProvider, EntityManager.get()).also { loader = it }
            resourceLoader = ResourceLoader(activeEngine, true)
            // createAsset returns null for unreadable data. error turns that into an exception for
            // fail.
            asset = assetLoader.createAsset(direct(payload.glb)) ?: error("Unable to import local circuit")
            resourceLoader?.loadResources(asset!!)
            // Each renderable takes its role from the text before the first underscore, e.g.
            // "road_03" gives "road". Unnamed entities become "decoration", which has no instance,
            // so they keep the glTF material.
            for (entity in asset!!.renderableEntities) {
                val name = asset!!.getName(entity)?.substringBefore('_') ?: "decoration"
                val instance = activeEngine.renderableManager.getInstance(entity)
                // Culling is disabled so parts never drop out while the model rotates. Only road
                // parts cast shadows and only flag parts receive them.
                activeEngine.renderableManager.setCulling(instance, false)
                activeEngine.renderableManager.setCastShadows(instance, name == "road")
                activeEngine.renderableManager.setReceiveShadows(instance, name == "flag")
                instances[name]?.let { material ->
                    for (primitive in 0 until activeEngine.renderableManager.getPrimitiveCount(instance)) {
                        activeEngine.renderableManager.setMaterialInstanceAt(instance, primitive, material)
                    }
                }
                // Renderables with priority 5 are drawn after those with the default priority, so
                // stripes land on top of the road.
                if (name == "stripes") activeEngine.renderableManager.setPriority(instance, 5)
            }
            scene!!.addEntities(asset!!.entities)
            // Called after loadResources has uploaded the buffers, so the CPU-side glTF data is no
            // longer needed.
            asset!!.releaseSourceData()
            val sun = EntityManager.get().create(); ownedEntities.add(sun)
            val shadow = LightManager.ShadowOptions().apply { mapSize = 2048; constantBias = 0.001f; normalBias = 0.005f; shadowFar = 70f }
            LightManager.Builder(LightManager.Type.DIRECTIONAL).color(1f, 1f, 1f).intensity(150_000f)
                .direction(-24f, -22f, 10f).castShadows(true).shadowOptions(shadow).build(activeEngine, sun)
            scene!!.addEntity(sun)
            uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK).also { helper ->
                helper.isOpaque = false
                helper.renderCallback = object : UiHelper.RendererCallback {
                    // On each new surface the old swap chain is destroyed first, then a new one is
                    // made and a frame is requested, because doFrame does nothing while swapChain
                    // is null.
                    override fun onNativeWindowChanged(surface: Surface) = safely {
                        swapChain?.let(activeEngine::destroySwapChain)
                        // Flag 1: transparent swap chain.
                        swapChain = activeEngine.createSwapChain(surface, 1L)
                        requestFrame()
                    }
                    // flushAndWait blocks until the engine has finished with the destroyed swap
                    // chain before the surface goes away. The pending frame is also dropped, and
                    // previousFrame is reset so the first later delta is not huge.
                    override fun onDetachedFromSurface() {
                        swapChain?.let {
                            activeEngine.destroySwapChain(it)
                            activeEngine.flushAndWait()
                        }
                        swapChain = null
                        choreographer.removeFrameCallback(this@CartoonCircuitView)
                        scheduled = false
                        previousFrame = 0L
                    }
                    override fun onResized(width: Int, height: Int) = safely {
                        // The field of view is horizontal, given in degrees: 2·atan(0.5625)
                        // radians times 180/π. coerceAtLeast(1) keeps a zero width or height from
                        // producing a zero or infinite aspect ratio.
                        camera!!.setProjection(2 * atan(0.5625) * 180 / PI, width.coerceAtLeast(1).toDouble() / height.coerceAtLeast(1), 0.1,
                            100.0, Camera.Fov.HORIZONTAL)
                        view!!.viewport = Viewport(0, 0, width.coerceAtLeast(1), height.coerceAtLeast(1))
                        FilamentHelper.synchronizePendingFrames(activeEngine)
                        requestFrame()
                    }
                }
                // From here the UiHelper callbacks above drive the swap chain and the projection.
                helper.attachTo(this)
            }
        } catch (error: Throwable) {
            fail(error)
        }
    }

    private fun requestFrame() {
        // Skips the post while one is already pending, so repeated calls during a frame post only
        // once.
        if (released || scheduled) return
        scheduled = true
        choreographer.postFrameCallback(this)
    }

    override fun doFrame(frameTimeNanos: Long) {
        scheduled = false
        // Returns without rescheduling. The surface callbacks and onAttachedToWindow request a
        // frame again once drawing is possible.
        if (released || !isAttachedToWindow || swapChain == null || asset == null) return
        // While animating, frames arriving less than 16 ms after the last draw are skipped, which
        // caps drawing near 60 fps. On-demand draws while inactive are not capped.
        if (active && frameTimeNanos - lastDraw < 16_000_000L) {
            requestFrame()
            return
        }
        lastDraw = frameTimeNanos
        safely {
            // The gap is clamped to 1/120 to 1/15 s. For example, a 100 ms stall gives 0.0667 s,
            // not 0.1 s.
            val delta = if (previousFrame == 0L) 1.0 / 60.0 else ((frameTimeNanos - previousFrame) / 1_000_000_000.0).coerceIn(1.0 / 120.0, 1.0 / 15.0)
            // Stored only while active, so the first frame after a pause or a drag release uses
            // 1/60.
            previousFrame = if (active) frameTimeNanos else 0L
            val animate = active && ValueAnimator.areAnimatorsEnabled()
            // The spin is 2π/60 radians per second, one turn a minute, and it pauses while a
            // finger is down.
            if (animate && !touching) targetYaw -= (2.0 * delta * Math.PI / 60.0).toFloat()
            // Frame-rate independent easing: at 60 fps settle is 0.9, so currentYaw covers 10% of
            // the gap to targetYaw per frame. When not animating, settle is 0 and the yaw snaps to
            // the target.
            val settle = if (animate) 0.9.pow(delta * 60.0).toFloat() else 0f
            currentYaw = currentYaw * settle + targetYaw * (1f - settle)
            Matrix.setRotateM(transform, 0, currentYaw * 180f / PI.toFloat(), 0f, 1f, 0f)
            val engine = engine!!
            val transforms = engine.transformManager
            transforms.setTransform(transforms.getInstance(asset!!.root), transform)
            // beginFrame returns false when the frame should be skipped. Render and endFrame must
            // only run after it returns true.
            if (uiHelper?.isReadyToRender == true && renderer!!.beginFrame(swapChain!!, frameTimeNanos)) {
                renderer!!.render(view!!)
                renderer!!.endFrame()
            }
            // Only the animated state keeps the loop going. Otherwise frames come on demand from
            // touch, resize and surface callbacks.
            if (animate) requestFrame()
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (released) return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Only the centre of the view begins a gesture; touches near the
                // edges are left to the parent.
                if (event.x !in width * 0.10f..width * 0.90f || event.y !in height * 0.10f..height * 0.90f) return false
                touching = true; horizontalDrag = false; verticalDrag = false; downX = event.x; downY = event.y; downYaw = targetYaw
                true
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX
                val dy = event.y - downY
                // The axis is decided once per gesture, the first time movement passes touch slop
                // on either axis. Only a horizontal drag stops the parent from intercepting.
                if (!horizontalDrag && !verticalDrag && maxOf(kotlin.math.abs(dx), kotlin.math.abs(dy)) > slop) {
                    horizontalDrag = kotlin.math.abs(dx) > kotlin.math.abs(dy)
                    verticalDrag = !horizontalDrag
                    parent?.requestDisallowInterceptTouchEvent(horizontalDrag)
                }
                // A vertical drag gives up the gesture so the parent can scroll, and the spin
                // resumes.
                if (verticalDrag) {
                    touching = false
                    previousFrame = 0L
                    requestFrame()
                    return false
                }
                if (horizontalDrag) {
                    // The yaw change is measured in dp, so it feels the same on every density. For
                    // example, 100 px at density 2.5 is 40 dp, giving 0.36 rad.
                    targetYaw = downYaw + dx / resources.displayMetrics.density * 0.009f
                    requestFrame()
                }
                true
            }
            MotionEvent.ACTION_UP -> {
                touching = false; previousFrame = 0L; parent?.requestDisallowInterceptTouchEvent(false)
                // A release with no drag on either axis counts as a tap.
                if (!horizontalDrag && !verticalDrag) performClick()
                requestFrame(); true
            }
            MotionEvent.ACTION_CANCEL -> { touching = false; previousFrame = 0L; parent?.requestDisallowInterceptTouchEvent(false); requestFrame(); true }
            else -> true
        }
    }

    override fun performClick(): Boolean {
        super.performClick()
        onTap?.invoke()
        return true
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        requestFrame()
    }

    override fun onDetachedFromWindow() {
        previousFrame = 0L
        // Drops the pending callback so nothing is drawn while detached. onAttachedToWindow
        // requests a frame again.
        choreographer.removeFrameCallback(this)
        scheduled = false
        super.onDetachedFromWindow()
    }

    /**
     * Runs block unless the view is released or has no engine, and sends any throwable to fail
     * instead of letting it escape a callback.
     */
    private inline fun safely(block: () -> Unit) {
        if (released || engine == null) return
        try { block() } catch (error: Throwable) { fail(error) }
    }

    private fun fail(error: Throwable) {
        Log.e("CartoonCircuit", "Unable to display iOS circuit model; using static artwork", error)
        release()
        // Posted rather than called directly, so the caller's handler runs later on the view's
        // queue and not inside the constructor or a frame callback.
        post(onFailure)
    }

    fun release() {
        if (released) return
        released = true
        choreographer.removeFrameCallback(this)
        scheduled = false
        // If construction failed before the engine existed, there is nothing native to free.
        val activeEngine = engine ?: return
        // Detaching first lets UiHelper drop the surface before the objects it renders are
        // destroyed.
        uiHelper?.detach()
        // The asset is removed from the scene and destroyed through its loader before the loaders
        // themselves are destroyed.
        asset?.let { loaded -> scene?.removeEntities(loaded.entities); loader?.destroyAsset(loaded) }
        asset = null
        resourceLoader?.destroy()
        loader?.destroy()
        provider?.destroyMaterials()
        provider?.destroy()
        // Material instances are destroyed before the materials they were created from.
        instances.values.forEach(activeEngine::destroyMaterialInstance)
        materials.values.forEach(activeEngine::destroyMaterial)
        instances.clear()
        materials.clear()
        flagTexture?.let(activeEngine::destroyTexture)
        view?.let(activeEngine::destroyView)
        camera?.let { activeEngine.destroyCameraComponent(it.entity) }
        ownedEntities.forEach { entity ->
            activeEngine.destroyEntity(entity)
            EntityManager.get().destroy(entity)
        }
        ownedEntities.clear()
        grading?.let(activeEngine::destroyColorGrading)
        scene?.let(activeEngine::destroyScene)
        renderer?.let(activeEngine::destroyRenderer)
        // The engine goes last, after every object it created has been destroyed. Clearing it also
        // makes safely a no-op from then on.
        activeEngine.destroy()
        engine = null
    }
}
