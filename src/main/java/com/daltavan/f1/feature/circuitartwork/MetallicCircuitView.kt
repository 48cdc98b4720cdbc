/*
 * Draws a circuit track mesh with a small marker mesh on it using Filament, into a transparent
 * TextureView that spins the track and lets the user turn it by dragging. The init block builds
 * the engine, renderer, scene, orthographic camera, material, image-based light and two
 * directional lights, and UiHelper then supplies the swap chain and size changes. configure swaps
 * meshes, colours, zoom and spin state; each change or drag posts one Choreographer callback, and
 * doFrame advances the yaw, sets the track and marker transforms and renders. A throw during setup
 * or inside a safely block goes to fail, which logs, releases the Filament objects and posts
 * onFailure; after release, frames, touches and configure calls do nothing.
 */
package com.daltavan.f1.feature.circuitartwork

import android.content.Context
import android.opengl.Matrix
import android.util.Log
import android.view.Choreographer
import android.view.MotionEvent
import android.view.Surface
import android.view.TextureView
import android.view.ViewConfiguration
import androidx.compose.ui.graphics.Color
import com.google.android.filament.Box
import com.google.android.filament.Camera
import com.google.android.filament.Engine
import com.google.android.filament.EntityManager
import com.google.android.filament.Filament
import com.google.android.filament.IndexBuffer
import com.google.android.filament.LightManager
import com.google.android.filament.Material
import com.google.android.filament.MaterialInstance
import com.google.android.filament.RenderableManager
import com.google.android.filament.Renderer
import com.google.android.filament.Scene
import com.google.android.filament.SurfaceOrientation
import com.google.android.filament.SwapChain
import com.google.android.filament.VertexBuffer
import com.google.android.filament.View
import com.google.android.filament.Viewport
import com.google.android.filament.android.FilamentHelper
import com.google.android.filament.android.UiHelper
import com.google.android.filament.utils.KTX1Loader
import com.google.android.filament.utils.Utils
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.pow

/**
 * onFailure runs through post after fail has already released the engine, so the view no longer
 * renders by the time it is called.
 */
internal class MetallicCircuitView(context: Context, private val onFailure: () -> Unit) : TextureView(context),
    Choreographer.FrameCallback {
    /**
     * Called from performClick, which onTouchEvent only triggers on an ACTION_UP that never
     * crossed the touch slop.
     */
    var onTap: (() -> Unit)? = null
    private var engine: Engine? = null
    private var renderer: Renderer? = null
    private var scene: Scene? = null
    private var camera: Camera? = null
    private var filamentView: View? = null
    private var swapChain: SwapChain? = null
    private var material: Material? = null
    private var environment: KTX1Loader.IndirectLightBundle? = null
    private var currentMesh: MetallicCircuitMesh? = null
    private var currentColor: Color? = null
    /**
     * Holds the camera and light entities; renderable entities live in renderables instead,
     * because clearRenderables frees those on every mesh change while these stay until release.
     */
    private val entities = ArrayList<Int>()
    /**
     * Index 0 is always the track and index 1 the marker; configure and doFrame address them by
     * these positions.
     */
    private val renderables = ArrayList<Renderable>()
    /**
     * active turns on auto-spin, released makes every later call a no-op, and scheduled keeps at
     * most one Choreographer callback pending.
     */
    private var active = false
    private var released = false
    private var scheduled = false
    private var touching = false
    private var horizontalDrag = false
    private var verticalDrag = false
    private var downX = 0f
    private var downY = 0f
    private var downYaw = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Zero means no base time, so the next spinning frame only records its time instead of
     * rotating by a large gap.
     */
    private var previousFrame = 0L
    private var lastDrawFrame = 0L
    private var yaw = 0f
    private var zoom = 0.80f
    /**
     * Starts at 1 so the aspect ratio in updateCamera never divides by zero before onResized runs.
     */
    private var viewportWidth = 1
    private var viewportHeight = 1
    /**
     * transform rotates the track about Y; modelTransform places the marker in track space;
     * combinedTransform is their product, so the marker turns with the track.
     */
    private val transform = FloatArray(16)
    private val modelTransform = FloatArray(16)
    private val combinedTransform = FloatArray(16)
    private var uiHelper: UiHelper? = null
    private val choreographer = Choreographer.getInstance()

    init {
        // A non-opaque view, a zero-alpha clear colour and TRANSLUCENT blending together let
        // content behind the view show through.
        isOpaque = false
        isClickable = true
        // Any throw during setup reaches fail, which releases whatever was created before the
        // throw.
        runCatching {
            initializeLibraries()
            val bundledEngine = Engine.create(Engine.Backend.OPENGL)
            engine = bundledEngine
            renderer = bundledEngine.createRenderer().apply {
                clearOptions = Renderer.ClearOptions().apply {
                    clear = true
                    clearColor = floatArrayOf(0f, 0f, 0f, 0f)
                }
            }
            val bundledScene = bundledEngine.createScene()
            scene = bundledScene
            val cameraEntity = EntityManager.get().create()
            entities += cameraEntity
            camera = bundledEngine.createCamera(cameraEntity).apply {
                // Looks from (6.2, 11.8, 13.8) at the origin with +Y up.
                lookAt(6.2, 11.8, 13.8, 0.0, 0.0, 0.0, 0.0, 1.0, 0.0)
                // Aperture f/16, shutter 1/125 s and ISO 100 set the exposure that the light
                // intensities below are tuned against.
                setExposure(16.0f, 1f / 125f, 100f)
            }
            filamentView = bundledEngine.createView().apply {
                scene = bundledScene
                camera = this@MetallicCircuitView.camera
                blendMode = View.BlendMode.TRANSLUCENT
                antiAliasing = View.AntiAliasing.FXAA
                multiSampleAntiAliasingOptions =
                    View.MultiSampleAntiAliasingOptions().apply { enabled = true; sampleCount = 4 }
            }
            material =
                asset("circuit_metal.filamat").let { Material.Builder().payload(it, it.remaining()).build(bundledEngine) }
            environment = KTX1Loader.createIndirectLight(bundledEngine, asset("world_chrome_ibl.ktx"))
            // Setup fails through error() when the KTX bundle yields no indirect light.
            bundledScene.indirectLight =
                environment?.indirectLight?.apply { intensity = 35_000f }
                    ?: error("Missing environment spherical harmonics")
            // Two shadowless white-ish directional lights, a strong key and a weaker fill from the
            // opposite side.
            addLight(100_000f, 0.98f, floatArrayOf(-10f, -14f, -6f))
            addLight(32_000f, 0.85f, floatArrayOf(-7f, 4f, 6f))
            uiHelper = UiHelper(UiHelper.ContextErrorPolicy.DONT_CHECK).apply {
                isOpaque = false; renderCallback = object : UiHelper.RendererCallback {
                    // A new surface replaces any previous swap chain before creating one for the
                    // new window.
                    override fun onNativeWindowChanged(surface: Surface) = safely {
                        swapChain?.let(bundledEngine::destroySwapChain)
                        swapChain = bundledEngine.createSwapChain(surface, 1L); requestFrame()
                    }

                    // flushAndWait makes the engine finish with the old swap chain before the
                    // surface goes away; resetting previousFrame keeps the spin from jumping when
                    // it resumes.
                    override fun onDetachedFromSurface() {
                        swapChain?.let {
                            bundledEngine.destroySwapChain(it); bundledEngine.flushAndWait()
                        }
                        swapChain = null; choreographer.removeFrameCallback(this@MetallicCircuitView); scheduled =
                        false; previousFrame = 0L
                    }

                    // Sizes are clamped to at least 1, the projection is rebuilt for the new
                    // aspect, and pending frames are synchronised before the next draw.
                    override fun onResized(width: Int, height: Int) = safely {
                        viewportWidth = width.coerceAtLeast(1); viewportHeight =
                        height.coerceAtLeast(1); updateCamera(); filamentView!!.viewport =
                        Viewport(0, 0, viewportWidth, viewportHeight); FilamentHelper.synchronizePendingFrames(
                        bundledEngine
                    ); requestFrame()
                    }
                }
            }.also { it.attachTo(this) }
        }.onFailure(::fail)
    }

    /**
     * Filament needs a direct buffer, so the asset bytes are copied into one in native order and
     * flipped to span exactly the data.
     */
    private fun asset(name: String): ByteBuffer {
        val bytes = context.assets.open("circuit_hero/$name").use { it.readBytes() }
        return ByteBuffer.allocateDirect(bytes.size).order(ByteOrder.nativeOrder()).apply {
            put(bytes); flip()
        }
    }

    /**
     * The light entity is tracked in entities so release can destroy it.
     */
    private fun addLight(intensity: Float, brightness: Float, direction: FloatArray) {
        val entity = EntityManager.get().create()
        entities += entity
        LightManager.Builder(LightManager.Type.DIRECTIONAL).color(brightness, brightness, brightness)
            .intensity(intensity).direction(direction[0], direction[1], direction[2])
            .castShadows(false).build(engine!!, entity); scene!!.addEntity(entity)
    }

    /**
     * The mesh is compared by reference, so an equal but different instance still rebuilds both
     * renderables; a new mesh clears currentColor so the fresh material instances receive their
     * parameters.
     */
    fun configure(mesh: MetallicCircuitMesh, color: Color, zoom: Float, active: Boolean) = safely {
        this.active = active; this.zoom = zoom
        if (currentMesh !== mesh) {
            clearRenderables()
            currentMesh = mesh
            renderables += createRenderable(mesh.track)
            renderables += createRenderable(MetallicCircuitMeshBuilder.markerMesh())
            currentColor = null
        }
        if (currentColor != color) {
            // The base colour mixes 82% team colour with 18% neutral grey in sRGB, then converts
            // to linear; for a red channel of 1.0 that is 0.82 + 0.18 × 0.780 = 0.960, about 0.912
            // in linear, and the emission is 1.0 linear × 0.05 = 0.05.
            currentColor = color; val neutral = floatArrayOf(
                0.78039217f,
                0.78431374f,
                0.80784315f
            ); val teamColor =
            floatArrayOf(color.red, color.green, color.blue); val base =
            FloatArray(3) { linear(teamColor[it] * 0.82f + neutral[it] * 0.18f) }
            renderables[0].material.apply {
                setParameter("baseColor", base[0], base[1], base[2]); setParameter(
                    "metallic",
                    0.62f
                ); setParameter(
                    "roughness",
                    0.22f
                ); setParameter(
                    "emission",
                    linear(teamColor[0]) * 0.05f,
                    linear(teamColor[1]) * 0.05f,
                    linear(teamColor[2]) * 0.05f
                )
            }
            // The marker gets a fixed dark, mostly non-metallic, rough finish with no emission,
            // whatever the team colour.
            renderables[1].material.apply {
                setParameter(
                    "baseColor",
                    linear(0.10980392f),
                    linear(0.10980392f),
                    linear(0.11764706f)
                ); setParameter("metallic", 0.20f); setParameter("roughness", 0.60f); setParameter(
                "emission",
                0f,
                0f,
                0f
            )
            }
        }
        // Clearing previousFrame when stopped means a later reactivation starts timing from
        // scratch.
        updateCamera(); if (!active) previousFrame = 0L; requestFrame()
    }

    // sRGB to linear colour conversion
    private fun linear(value: Float): Float =
        if (value <= 0.04045f) value / 12.92f else ((value + 0.055f) / 1.055f).pow(2.4f)

    /**
     * Positions and indices are copied into native-order direct buffers at 4 bytes per value;
     * positions are read as three floats per vertex.
     */
    private fun createRenderable(mesh: CircuitMesh): Renderable {
        val target = engine!!
        val positions = ByteBuffer.allocateDirect(mesh.positions.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(mesh.positions)
                flip()
            }
        val normals = ByteBuffer.allocateDirect(mesh.normals.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
            .apply {
                put(mesh.normals)
                flip()
            }
        // Sixteen bytes per vertex hold one tangent-frame quaternion of four floats, computed from
        // the normals.
        val tangents = ByteBuffer.allocateDirect(mesh.vertexCount * 16)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        SurfaceOrientation.Builder()
            .vertexCount(mesh.vertexCount)
            .normals(normals)
            .build()
            .also { it.getQuatsAsFloat(tangents); it.destroy() }
        // rewind returns the buffer position to 0 so the whole tangent data is uploaded.
        tangents.rewind()
        // Slot 0 carries positions and slot 1 tangent quaternions; the normals themselves are
        // never uploaded.
        val vertices = VertexBuffer.Builder().bufferCount(2).vertexCount(mesh.vertexCount)
            .attribute(
                VertexBuffer.VertexAttribute.POSITION,
                0,
                VertexBuffer.AttributeType.FLOAT3,
                0,
                3 * Float.SIZE_BYTES
            )
            .attribute(
                VertexBuffer.VertexAttribute.TANGENTS,
                1,
                VertexBuffer.AttributeType.FLOAT4,
                0,
                4 * Float.SIZE_BYTES
            )
            .build(target)
        vertices.setBufferAt(target, 0, positions)
        vertices.setBufferAt(target, 1, tangents)
        val indexData = ByteBuffer.allocateDirect(mesh.indices.size * 4)
            .order(ByteOrder.nativeOrder())
            .asIntBuffer()
            .apply {
                put(mesh.indices)
                flip()
            }
        // 32-bit indices, matching the IntBuffer above.
        val indices = IndexBuffer.Builder().indexCount(mesh.indices.size)
            .bufferType(IndexBuffer.Builder.IndexType.UINT).build(target)
        indices.setBuffer(target, indexData)
        val instance = material!!.createInstance()
        val entity = EntityManager.get().create()
        // Culling is off, so the fixed 0 to 8 bounding box never hides the mesh.
        RenderableManager.Builder(1).boundingBox(Box(0f, 0f, 0f, 8f, 8f, 8f)).culling(false)
            .castShadows(false).receiveShadows(false)
            .geometry(0, RenderableManager.PrimitiveType.TRIANGLES, vertices, indices)
            .material(0, instance).build(target, entity); scene!!.addEntity(entity)
        return Renderable(entity, vertices, indices, instance)
    }

    /**
     * The half-height of the view is 9.8 / max(zoom × 2.5, 0.1); at zoom 0.8 that is 9.8 / 2.0 =
     * 4.9, and on a 1080×1920 viewport the half-width is 4.9 × 0.5625 ≈ 2.76.
     */
    private fun updateCamera() {
        val reference = 9.8 / (zoom * 2.5).coerceAtLeast(0.10)
        val aspect = viewportWidth.toDouble() / viewportHeight.toDouble()
        camera?.setProjection(
            Camera.Projection.ORTHO,
            -reference * aspect,
            reference * aspect,
            -reference,
            reference,
            0.1,
            150.0
        )
    }

    /**
     * Skipped after release and while a callback is already pending, so repeated requests within
     * one frame post once.
     */
    private fun requestFrame() {
        if (!released && !scheduled) {
            scheduled = true; choreographer.postFrameCallback(this)
        }
    }

    override fun doFrame(frameTimeNanos: Long) {
        scheduled = false; if (released || !isAttachedToWindow || swapChain == null || currentMesh == null) return
        // While spinning, draw at most one frame every 16 ms
        if (active && frameTimeNanos - lastDrawFrame < 16_000_000L) {
            requestFrame(); return
        }; lastDrawFrame = frameTimeNanos
        safely {
            // Yaw falls by 6 degrees per second of elapsed time, with the gap clamped to 0 to 0.1
            // s; a 16.7 ms frame turns it by about 0.1 degrees, and a long stall by at most 0.6.
            // The remainder by 360 keeps the sign, so yaw stays between −360 and 360.
            if (active && !touching) previousFrame.takeIf { it != 0L }
                ?.also { yaw -= ((frameTimeNanos - it) / 1_000_000_000.0).coerceIn(0.0, 0.1).toFloat() * 6f }; yaw %= 360f; val angle =
                yaw.also { previousFrame = if (active) frameTimeNanos else 0L }
            Matrix.setRotateM(transform, 0, angle, 0f, 1f, 0f); val manager = engine!!.transformManager
            manager.setTransform(manager.getInstance(renderables[0].entity), transform)
            Matrix.setIdentityM(modelTransform, 0);
            // The marker is moved to its track position and turned by its own yaw, converted from
            // radians to degrees, before the track rotation is applied.
            val marker = currentMesh!!.marker;
            Matrix.translateM(modelTransform, 0, marker.x, marker.y, marker.z);
            Matrix.rotateM(
                modelTransform,
                0,
                marker.yawRadians * 180f / Math.PI.toFloat(),
                0f,
                1f,
                0f
            );
            Matrix.multiplyMM(
                combinedTransform,
                0,
                transform,
                0,
                modelTransform,
                0
            ); manager.setTransform(manager.getInstance(renderables[1].entity), combinedTransform)
            val helper = uiHelper
            // Nothing is drawn until UiHelper reports a ready surface, and a false beginFrame
            // skips this frame.
            if (helper != null && helper.isReadyToRender) {
                val target = renderer!!
                if (target.beginFrame(swapChain!!, frameTimeNanos)) {
                    target.render(filamentView!!); target.endFrame()
                }
            }
            // The loop keeps itself going only while spinning and not held; other redraws come
            // from explicit requests.
            if (active && !touching) requestFrame()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (released) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touching = true
                horizontalDrag = false
                verticalDrag = false
                downX = event.x
                downY = event.y
                downYaw = yaw
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = event.x - downX; val dy = event.y - downY
                // Lock the gesture to one axis once it leaves the touch slop
                if (!horizontalDrag && !verticalDrag && kotlin.math.max(
                        kotlin.math.abs(dx),
                        kotlin.math.abs(dy)
                    ) > touchSlop
                ) {
                    // A tie between dx and dy counts as vertical.
                    horizontalDrag = kotlin.math.abs(dx) > kotlin.math.abs(dy)
                    verticalDrag = !horizontalDrag
                    // A horizontal drag stops the parent from taking over the gesture; a vertical
                    // one leaves it free to scroll.
                    parent?.requestDisallowInterceptTouchEvent(horizontalDrag)
                }
                if (horizontalDrag) {
                    // Dragging across the full view width turns the track 360 degrees from where
                    // the touch began.
                    yaw = downYaw + dx / width.coerceAtLeast(1) * 360f; requestFrame()
                }
                // Returning false on a vertical drag hands the gesture back and lets the spin
                // resume.
                if (verticalDrag) {
                    touching = false
                    previousFrame = 0L
                    requestFrame()
                    return false
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touching = false
                previousFrame = 0L
                parent?.requestDisallowInterceptTouchEvent(false)
                // Only a release that never locked onto an axis counts as a tap.
                if (event.actionMasked == MotionEvent.ACTION_UP && !horizontalDrag && !verticalDrag) performClick()
                requestFrame()
            }
        }
        return true
    }

    override fun performClick(): Boolean {
        super.performClick(); onTap?.invoke(); return true
    }

    /**
     * Each renderable leaves the scene before its components, entity, buffers and material
     * instance are destroyed.
     */
    private fun clearRenderables() {
        val target = engine ?: return
        renderables.forEach {
            scene?.removeEntity(it.entity); target.destroyEntity(it.entity); EntityManager.get()
            .destroy(it.entity); target.destroyVertexBuffer(it.vertices); target.destroyIndexBuffer(it.indices); target.destroyMaterialInstance(it.material)
        }
        renderables.clear()
    }

    /**
     * Skipped after release or a failed engine creation; any throw inside goes to fail.
     */
    private fun safely(action: () -> Unit) {
        if (!released && engine != null) runCatching(action).onFailure(::fail)
    }

    /**
     * onFailure is posted so it runs after the current call has returned.
     */
    private fun fail(error: Throwable) {
        Log.e("MetallicCircuit", "Unable to render circuit; using static artwork", error); release(); post { onFailure() }
    }

    /**
     * Runs once; resources are destroyed roughly in reverse order of creation, and the engine
     * itself last.
     */
    fun release() {
        if (released) return; released = true; choreographer.removeFrameCallback(this); scheduled = false
        val target = engine ?: return; uiHelper?.detach(); clearRenderables(); filamentView?.let(target::destroyView); camera?.let { target.destroyCameraComponent(
            it.entity
        )
    }; entities.forEach { target.destroyEntity(it); EntityManager.get().destroy(it) }; entities.clear()
        environment?.indirectLight?.let(target::destroyIndirectLight); environment?.cubemap?.let(target::destroyTexture); material?.let(
            target::destroyMaterial
        )
        scene?.let(target::destroyScene); renderer?.let(target::destroyRenderer); target.destroy(); engine = null
    }

    /**
     * Only stops the frame loop; the Filament objects stay alive for a later reattach.
     */
    override fun onDetachedFromWindow() {
        previousFrame = 0L; choreographer.removeFrameCallback(this); scheduled = false; super.onDetachedFromWindow()
    }

    /**
     * Restarts drawing after reattachment; requestFrame does nothing once released.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow(); requestFrame()
    }

    /**
     * Holds the native objects of one mesh so clearRenderables can destroy them together.
     */
    private data class Renderable(
        val entity: Int,
        val vertices: VertexBuffer,
        val indices: IndexBuffer,
        val material: MaterialInstance,
    )

    companion object {
        private var initialized = false

        @Synchronized
        private fun initializeLibraries() {
            if (!initialized) {
                Filament.init()
                Utils.init()
                initialized = true
            }
        }
    }
}
