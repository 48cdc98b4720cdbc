/*
 * Renders a live race-track view from LiveTimingService state. The screen caches a sanitized track
 * outline and each driver's latest position, and a 16 ms loop eases the shown positions toward
 * those targets. LiveTrack3DCanvas adds a slow yaw rotation that freezes when the render backend
 * reports CanvasFrozen, then hands everything to LiveTrack3DCanvasContent. The mesh builder
 * projects the outline twice, at track height and at a lowered ground height, to form fading wall
 * quads plus a top stroke with round fan joins. It packs these as 8 floats per vertex, and
 * drawTrack3DCanvasFallback redraws the same mesh with Canvas vertices and gradient lines.
 */
package com.daltavan.f1.feature.livetiming

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.VertexMode
import androidx.compose.ui.graphics.Vertices
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.TeamPalette
import java.util.Locale
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

private const val LIVE_TRACK_CALIBRATION_SAMPLE_COUNT = 8
/**
 * buildTrack3DWallMesh returns an empty mesh when its total vertex count would exceed this limit.
 */
internal const val TRACK_3D_MAX_VERTEX_COUNT: Int = 65535
/**
 * Floats per vertex as written by writeTrack3DVertex: x, y, a depth/brightness value, an
 * always-zero slot, then red, green, blue and alpha.
 */
internal const val TRACK_3D_VERTEX_STRIDE: Int = 8
/**
 * Target world span passed by calibrationTrack3DElevationTransform to track3DElevationTransform.
 */
private const val TARGET_ELEVATION: Float = 120f
private const val BASE_ELEVATION: Float = 160f
private const val ELEVATION_CENTER: Float = 220f
internal const val TRACK_3D_VISIBLE_ELEVATION_SPAN_RATIO = 0.05f
internal const val TRACK_3D_MINIMUM_WALL_HEIGHT_RATIO = 0.2f
/**
 * Alpha of the upper wall vertices; lower vertices get 0, so each wall fades out toward the ground
 * in both the mesh and the fallback.
 */
internal const val TRACK_3D_WALL_TOP_ALPHA = 0.3f
/**
 * Clamp bounds for how far top-edge colors are blended toward white. The formula in
 * track3DTopReflectionColors already yields 0.01 to 0.20, so the clamp only guards rounding.
 */
internal const val TRACK_3D_REFLECTION_MIN_MIX = 0.01f
internal const val TRACK_3D_REFLECTION_MAX_MIX = 0.20f
/**
 * Subtracted from the wall's per-corner value to give the top stroke's value, so at the same
 * corner the stroke's value is always slightly lower than the wall's, floored at 0.0001.
 */
internal const val TRACK_3D_TOP_DEPTH_BIAS = 0.00025f
// Each corner of the top stroke is capped by a triangle fan with this many segments.
internal const val TRACK_3D_TOP_JOIN_SEGMENT_COUNT = 12
private const val DRIVER_AVATAR_SIZE_DP = 18f
private const val DRIVER_LINE_LENGTH_DP = 10f
/**
 * The avatar image is shifted down inside its circle by the same 10 dp.
 */
internal const val LIVE_TRACK_DRIVER_IMAGE_OFFSET_DP: Float =
    DRIVER_LINE_LENGTH_DP
internal const val LIVE_TRACK_PROJECTION_MARGIN_DP: Float = 16f

/**
 * Default stroke width for buildTrack3DWallMesh, used directly in surface units; half of it
 * offsets each side of the stroke and sets the cap radius.
 */
internal const val TRACK_3D_TOP_STROKE_WIDTH_DP: Float = 2f

/**
 * Screen composable with three outcomes. With a cached outline of at least 3 points it shows the
 * 3D canvas with interpolated driver markers. Otherwise it shows the circuit's static drawable
 * when one resolves, and otherwise a waiting message.
 */
@Composable
internal fun LiveTrack3DScreen(
    raceName: String,
    countryName: String?,
    circuitName: String,
    locality: String?,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    val timing by LiveTimingService.state.collectAsState()
    val positionState by LiveTimingService.positionState.collectAsState()

    // Only the Connected state yields session data; any other state leaves data null, so every
    // name below falls through to the service fields or the parameters.
    val connectedState = timing as? LiveTimingUiState.Connected
    val data = connectedState?.state
    // Precedence: the service's session race name, then the feed's gpName, then the raceName
    // argument, with blank values skipped at each step.
    val sessionRaceName = LiveTimingService.sessionRaceName
        ?.takeIf { it.isNotBlank() }
        ?: data?.gpName?.takeIf { it.isNotBlank() }
        ?: raceName
    // This may end up empty; the header then shows the track3d_live_track_25d string instead.
    val sessionName = data?.sessionName?.takeIf { it.isNotBlank() }
        ?: LiveTimingService.sessionSessionName
        ?: ""
    // Looked up with the resolved session race name. It is used only as the fallback image when no
    // usable outline is cached.
    val drawableResId = DesignAssets.trackResourceId(
        context = context,
        countryName = countryName,
        circuitName = circuitName,
        raceName = sessionRaceName,
        circuitId = null,
    )
    // Unlike the drawable lookup, the theme uses the raceName argument, not the session race name.
    val themeColor = Color(
        F1EntityCatalog.circuitTheme(
            countryName = countryName,
            circuitName = circuitName,
            raceName = raceName,
            circuitId = null,
        ).mid
    )

    // Each part is trimmed and lowercased before joining, so " Alpha", "Beta", "Gamma GP" and a
    // null locality give "alpha|beta|gamma gp|".
    val outlineCacheKey = listOf(
        countryName.orEmpty(),
        circuitName,
        raceName,
        locality.orEmpty(),
    ).joinToString("|") { it.trim().lowercase(Locale.ROOT) }
    // Keyed on the outline key, so switching circuits resets the cache to null and re-arms the
    // outline request below.
    val cachedOutline = remember(outlineCacheKey) { mutableStateOf<List<TrackPoint3D>?>(null) }

    LaunchedEffect(outlineCacheKey) {
        // The outline is requested at most once per key, and only while nothing is cached; the
        // position-state effect below fills the cache when the outline arrives.
        if (cachedOutline.value == null) {
            LiveTimingService.sendRequestOutline()
        }
    }

    // 缓存轨迹世界坐标，仅在轮廓数据变化时重算
    LaunchedEffect(positionState?.trackOutline) {
        val outlineData = positionState?.trackOutline
        val worldPoints = outlineData?.let { outline ->
            outline.toSanitizedTrackPoints3D()
        }
        // An outline with fewer than 3 sanitized points is ignored and the previous outline stays
        // cached, so a bad update never blanks a track already shown.
        if (worldPoints.orEmpty().size >= 3) {
            cachedOutline.value = worldPoints
        }
    }

    // Drivers with no position (0 or below) sort last via Int.MAX_VALUE. sortedWith is stable, so
    // positions 2, 0, 1, 0 come out as 1, 2, 0, 0, with the zeros in their original order.
    val orderedDrivers = data
        ?.drivers
        .orEmpty()
        .sortedWith(compareBy { driver -> driver.position.takeIf { it > 0 } ?: Int.MAX_VALUE })

    // 缓存 bitmap 加载（driver avatar），车手列表变化时才重新加载
    val driverMarkers = remember(orderedDrivers) {
        // Keyed by TLA, so if two drivers share a TLA the later one's marker wins. An unresolved
        // avatar falls back to the driver_unknow_03 drawable.
        orderedDrivers.associate { driver ->
            val resId = DesignAssets.driverDetailResourceId03(
                context = context,
                driverId = driver.racingNumber,
                driverName = driver.fullName,
            ) ?: R.drawable.driver_unknow_03
            driver.tla to LiveTrackDriverMarker(
                driver = driver,
                avatar = loadLiveTrackBitmap(context, resId),
                surfaceColor = liveTrackSurfaceColor(driver),
            )
        }
    }

    // Feed positions arrive keyed by racing number; this map converts them to the TLA keys that
    // the markers use.
    val racingToTla = orderedDrivers.associate { it.racingNumber to it.tla }

    // 缓存位置预处理：只在 position 数据改变时重算
    val cachedInterpolatedPositions = remember { mutableStateOf<Map<String, TrackPoint3D>>(emptyMap()) }
    val cachedTargetPositions = remember { mutableStateOf<Map<String, TrackPoint3D>>(emptyMap()) }

    // Keyed on the timestamp too, so a new packet with equal driver data still refreshes the
    // targets.
    LaunchedEffect(positionState?.drivers, positionState?.timestamp) {
        val driverPositions = positionState?.drivers.orEmpty()
        val posMap = driverPositions.entries.associate { (num, pos) ->
            val tla = racingToTla[num] ?: num
            // The y axis is negated here, before any projection, so the outline and the cars share
            // this flip only if the outline sanitizer applies it too.
            tla to TrackPoint3D(pos.x.toFloat(), -pos.y.toFloat(), pos.z.toFloat())
        }
        // An empty position packet keeps the last targets, so markers hold still instead of
        // disappearing between packets.
        if (posMap.isNotEmpty()) {
            cachedTargetPositions.value = posMap
        }
    }

    // 插值动画：每帧 lerp 旧→新位置
    LaunchedEffect(Unit) {
        // Each tick closes 25% of the remaining gap. A 100-unit jump leaves 75, then 56.25, and
        // after 16 ticks (about 256 ms) roughly 1% remains.
        val lerpFactor = 0.25f
        while (true) {
            // This is a fixed 16 ms sleep, about 60 updates per second, not tied to the display's
            // frames; the loop runs until the composable leaves composition.
            delay(16)
            val targets = cachedTargetPositions.value
            val current = cachedInterpolatedPositions.value
            // Drivers absent from the targets drop out of the next map. A newly seen driver starts
            // at its target, with no slide-in.
            val next = targets.mapValues { (tla, target) ->
                val source = current[tla] ?: target
                TrackPoint3D(
                    x = source.x + (target.x - source.x) * lerpFactor,
                    y = source.y + (target.y - source.y) * lerpFactor,
                    z = source.z + (target.z - source.z) * lerpFactor,
                )
            }
            cachedInterpolatedPositions.value = next
        }
    }

    // Reading the state here subscribes the screen to every easing tick, so it recomposes about
    // every 16 ms while positions are moving.
    val interpolatedPositions = cachedInterpolatedPositions.value

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(start = 18.dp, top = 48.dp, end = 18.dp, bottom = 18.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = stringResource(R.string.track3d_back),
                modifier = Modifier.clickable(onClick = onBack),
                color = Color.White.copy(alpha = 0.72f),
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.width(18.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = sessionRaceName.ifBlank { stringResource(R.string.track3d_live_track) },
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = sessionName.ifBlank { stringResource(R.string.track3d_live_track_25d) },
                    color = Color.White.copy(alpha = 0.52f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }

        Spacer(Modifier.height(18.dp))

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentAlignment = Alignment.Center,
        ) {
            val outline = cachedOutline.value
            // The size check repeats the one made when caching, so a null or short outline falls
            // through to the image or the waiting text.
            when {
                outline != null && outline.size >= 3 -> {
                    LiveTrack3DCanvas(
                        outline = outline,
                        positions = interpolatedPositions,
                        markers = driverMarkers,
                        themeColor = themeColor,
                        lodLevel = 3,
                        modifier = Modifier.fillMaxSize(),
                    )
                }
                drawableResId != null -> {
                    Image(
                        painter = painterResource(drawableResId),
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp),
                        contentScale = ContentScale.Fit,
                    )
                }
                else -> {
                    Text(
                        text = stringResource(R.string.track3d_waiting_for_track),
                        color = Color.White.copy(alpha = 0.5f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }
        }
    }
}

/**
 * Wraps LiveTrack3DCanvasContent with a yaw angle and a render controller. The angle sweeps from
 * -π to π every 90 s. It stays at -π when system animators are disabled, and holds its last value
 * while the backend state is CanvasFrozen, whether set by the frozen flag or by the controller.
 */
@Composable
internal fun LiveTrack3DCanvas(
    outline: List<TrackPoint3D>,
    positions: Map<String, TrackPoint3D> = emptyMap(),
    markers: Map<String, LiveTrackDriverMarker> = emptyMap(),
    themeColor: Color = Color(0xFF35E5FF),
    scale: Float = 1f,
    lodLevel: Int? = null,
    topInset: Dp = 0.dp,
    frozen: Boolean = false,
    modifier: Modifier = Modifier,
) {
    // Starts as Pending; only the controller's callback changes it afterwards.
    val backendState = remember { mutableStateOf(Track3DRenderBackendState.Pending) }
    val effectiveBackendState = if (frozen) Track3DRenderBackendState.CanvasFrozen else backendState.value
    // False when the system animator duration scale is zero, in which case no infinite transition
    // is created at all.
    val animatorsEnabled = ValueAnimator.areAnimatorsEnabled()

    val animatedAngleValue = if (animatorsEnabled && effectiveBackendState != Track3DRenderBackendState.CanvasFrozen) {
        rememberInfiniteTransition().animateFloat(
            initialValue = -Math.PI.toFloat(),
            targetValue = Math.PI.toFloat(),
            animationSpec = infiniteRepeatable(
                animation = tween(90_000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
        ).value
    } else {
        -Math.PI.toFloat()
    }

    // Last angle shown before the canvas froze; a plain array so writes don't trigger recomposition.
    val frozenAngle = remember { floatArrayOf(animatedAngleValue) }

    // Created once per composition lifetime. Its backend-state reports update backendState, which
    // recomposes this canvas and can switch it into or out of CanvasFrozen.
    val controller = remember {
        Track3DRenderController { backendState.value = it }
    }
    // Releases the controller when this canvas leaves composition.
    DisposableEffect(controller) {
        onDispose { controller.release() }
    }

    // While frozen, the last live angle is reused: frozen at 1.2 rad, the view stays at 1.2 until
    // unfrozen, then jumps to the transition's current value. Otherwise every composition records
    // the live angle for a later freeze.
    val angle = if (effectiveBackendState == Track3DRenderBackendState.CanvasFrozen) {
        frozenAngle[0]
    } else {
        frozenAngle[0] = animatedAngleValue
        animatedAngleValue
    }

    BoxWithConstraints(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // Parameter names change on the way through: scale becomes zoom, lodLevel becomes
        // topDriverCount, and topInset becomes visualOffsetY.
        LiveTrack3DCanvasContent(
            outline = outline,
            zoom = scale,
            driverPositions = positions,
            effectiveYaw = angle,
            trackThemeColor = themeColor,
            markers = markers,
            topDriverCount = lodLevel,
            renderController = controller,
            effectiveBackendState = effectiveBackendState,
            visualOffsetY = topInset,
        )
    }
}

/**
 * Measures the outline's elevation range for Track3DElevationTransform. With z from 10 to 40 it
 * passes minimum 10 and severity 30, along with the requested world span. An empty outline gives
 * minimum 0 and severity 0.
 */
internal fun track3DElevationTransform(
    outline: List<TrackPoint3D>,
    worldElevationSpan: Float,
): Track3DElevationTransform {
    val minElevation = outline.minOfOrNull { it.z } ?: 0f
    val maxElevation = outline.maxOfOrNull { it.z } ?: minElevation
    return Track3DElevationTransform(
        minimumElevation = minElevation,
        severity = maxElevation - minElevation,
        targetWorldSpan = worldElevationSpan,
    )
}

/**
 * The same measurement with the fixed 120-unit target span.
 */
internal fun calibrationTrack3DElevationTransform(
    outline: List<TrackPoint3D>,
): Track3DElevationTransform = track3DElevationTransform(outline, TARGET_ELEVATION)

/**
 * Converts a fraction of the view height in screen units into world units by dividing by the
 * projector scale. With height 800 and ratio 0.05 that is 40 screen units, and with scale 2 it is
 * 20 world units. Negative inputs clamp to 0, and a non-finite or non-positive scale returns 0.
 */
internal fun visibleTrack3DWorldElevationSpan(
    viewHeight: Float,
    visibleElevationSpanRatio: Float,
    projectorScale: Float,
): Float {
    if (
        projectorScale.isInfinite() ||
        projectorScale.isNaN() ||
        projectorScale <= 0f
    ) {
        return 0f
    }
    val visibleProjectedSpan =
        viewHeight.coerceAtLeast(0f) * visibleElevationSpanRatio.coerceAtLeast(0f)
    return visibleProjectedSpan / projectorScale
}

/**
 * Only z is remapped through the transform; x and y carry over unchanged.
 */
internal fun transformedTrack3DOutline(
    outline: List<TrackPoint3D>,
    elevationTransform: Track3DElevationTransform,
): List<TrackPoint3D> = outline.map { point ->
    point.copy(z = elevationTransform.elevation(point.z))
}

/**
 * Places the ground below the track's lowest point so the shortest wall still projects to the
 * requested fraction of the view. For example, minimum 5, height 1000 and ratio 0.2 give 200
 * screen units; at scale 4 that is 50 world units, so the ground sits at -45. Non-finite inputs or
 * a non-positive scale return the minimum itself, giving zero-height walls.
 */
internal fun track3DRelativeGroundElevation(
    trackMinimumElevation: Float,
    viewHeight: Float,
    projectorScale: Float,
    minimumWallHeightRatio: Float,
): Float {
    if (
        trackMinimumElevation.isInfinite() ||
        trackMinimumElevation.isNaN() ||
        projectorScale.isInfinite() ||
        projectorScale.isNaN()
    ) {
        return trackMinimumElevation
    }
    if (projectorScale <= 0f) return trackMinimumElevation
    val minimumProjectedWallHeight =
        viewHeight.coerceAtLeast(0f) * minimumWallHeightRatio.coerceAtLeast(0f)
    return trackMinimumElevation - (minimumProjectedWallHeight / projectorScale)
}

/**
 * Builds one vertex buffer for a closed outline, where the last corner joins back to the first.
 * Vertex ranges are: 2n wall vertices (even is top, odd is bottom), then 4n stroke vertices, then
 * 13n cap vertices (a center plus 12 rim points per corner). With n = 100 the stroke starts at
 * 200, the caps at 600, and there are 1900 vertices, 600 wall indices and 4200 top indices. Wall
 * indices come first, so wallIndexCount splits the index list.
 */
internal fun buildTrack3DWallMesh(
    outline: List<TrackPoint3D>,
    projector: TrackProjector3D,
    relativeGroundElevation: Float,
    themeColor: Color,
    surfaceWidth: Float,
    surfaceHeight: Float,
    topStrokeWidth: Float = TRACK_3D_TOP_STROKE_WIDTH_DP,
): Track3DWallMesh {
    val segmentCount = outline.size
    val strokeBaseVertex = segmentCount * 2
    val capBaseVertex = strokeBaseVertex + segmentCount * 4
    val capStride = 1 + TRACK_3D_TOP_JOIN_SEGMENT_COUNT
    val vertexCount = capBaseVertex + segmentCount * capStride
    val wallIndexCount = segmentCount * 6
    val topIndexCount = segmentCount * 6 + segmentCount * TRACK_3D_TOP_JOIN_SEGMENT_COUNT * 3
    // Any of these conditions yields an empty mesh. The n ≥ 2 check also keeps the minOf/maxOf
    // calls below from failing on an empty list.
    if (
        segmentCount < 2 ||
        !relativeGroundElevation.isFinite() ||
        !surfaceWidth.isFinite() ||
        surfaceWidth <= 0f ||
        !surfaceHeight.isFinite() ||
        surfaceHeight <= 0f ||
        vertexCount > TRACK_3D_MAX_VERTEX_COUNT
    ) {
        return Track3DWallMesh.empty()
    }

    val topPoints = outline.map(projector::project)
    // The same x and y, projected at ground height, form the lower edge of each wall.
    val bottomPoints = outline.map { point ->
        projector.project(point.copy(z = relativeGroundElevation))
    }
    val topColors = track3DTopReflectionColors(topPoints, themeColor)
    // Segments are ordered by the mean projected depth of their two top corners, in ascending
    // order. Both the wall indices and the fallback's drawing order follow this list.
    val orderedSegments = outline.indices.sortedBy { index ->
        val a = topPoints[index].depth
        val b = topPoints[(index + 1) % segmentCount].depth
        (a + b) / 2f
    }.toIntArray()
    val indices = ArrayList<Int>(wallIndexCount + topIndexCount)
    orderedSegments.forEach { index ->
        val next = (index + 1) % segmentCount
        val topA = index * 2
        val topB = next * 2
        val bottomB = topB + 1
        // Two triangles per wall quad: (topA, topB, bottomB) and (topA, bottomB, bottomA).
        indices += listOf(topA, topB, bottomB, topA, bottomB, topA + 1)
    }
    for (segment in 0 until segmentCount) {
        val base = strokeBaseVertex + segment * 4
        // Stroke quad vertices 0 and 1 sit on either side of the segment start, and 2 and 3 on
        // either side of its end; the triangles are (0, 1, 2) and (2, 1, 3).
        indices += listOf(base, base + 1, base + 2, base + 2, base + 1, base + 3)
    }
    for (corner in 0 until segmentCount) {
        val center = capBaseVertex + corner * capStride
        val rim = center + 1
        for (segment in 0 until TRACK_3D_TOP_JOIN_SEGMENT_COUNT) {
            // The fan's last triangle wraps back to the first rim point, closing the circle.
            indices += listOf(
                center,
                rim + segment,
                rim + ((segment + 1) % TRACK_3D_TOP_JOIN_SEGMENT_COUNT),
            )
        }
    }
    val vertices = FloatArray(vertexCount * TRACK_3D_VERTEX_STRIDE)
    val minProjectedDepth = topPoints.minOf(ProjectedTrackPoint::depth)
    val maxProjectedDepth = topPoints.maxOf(ProjectedTrackPoint::depth)
    val projectedDepthRange = maxProjectedDepth - minProjectedDepth
    val wallBrightness = FloatArray(segmentCount)
    val topBrightness = FloatArray(segmentCount)
    for (index in 0 until segmentCount) {
        // Depth is normalized across the outline. If every corner lies within 0.001 of the same
        // depth, all corners use 0.5.
        val normalizedDepth = if (projectedDepthRange > 0.001f) {
            (topPoints[index].depth - minProjectedDepth) / projectedDepthRange
        } else {
            0.5f
        }
        // Stored in each vertex's third slot. With depths from 2 to 6, a corner at depth 3
        // normalizes to 0.25, giving a wall value of 0.75 and a top value of 0.74975.
        wallBrightness[index] = (1f - normalizedDepth).coerceIn(0.001f, 0.999f)
        topBrightness[index] = (wallBrightness[index] - TRACK_3D_TOP_DEPTH_BIAS).coerceAtLeast(0.0001f)
    }
    for (index in 0 until segmentCount) {
        val top = topPoints[index].position
        val bottom = bottomPoints[index].position
        val vertexBase = index * 2
        // Surface pixels map to clip space with y flipped: on a 1000-wide surface x = 250 becomes
        // -0.5, and y = 0 becomes +1, the top edge.
        writeTrack3DVertex(
            vertices,
            vertexBase,
            top.x / surfaceWidth * 2f - 1f,
            1f - top.y / surfaceHeight * 2f,
            wallBrightness[index],
            themeColor.red,
            themeColor.green,
            themeColor.blue,
            TRACK_3D_WALL_TOP_ALPHA,
        )
        writeTrack3DVertex(
            vertices,
            vertexBase + 1,
            bottom.x / surfaceWidth * 2f - 1f,
            1f - bottom.y / surfaceHeight * 2f,
            wallBrightness[index],
            themeColor.red,
            themeColor.green,
            themeColor.blue,
            0f,
        )
    }
    // A negative width clamps to 0, which collapses the stroke and caps to zero width.
    val strokeHalfWidth = topStrokeWidth.coerceAtLeast(0f) / 2f
    for (index in 0 until segmentCount) {
        val next = (index + 1) % segmentCount
        val start = topPoints[index].position
        val end = topPoints[next].position
        val deltaX = end.x - start.x
        val deltaY = end.y - start.y
        val length = hypot(deltaX, deltaY)
        // A zero-length or non-finite segment gets a zero normal, so its quad collapses; the round
        // cap at that corner still draws.
        val validSegment = length.isFinite() && length > 0.001f
        // The perpendicular (-dy, dx) is scaled to half the width: a segment along +x with width 2
        // gets the offset (0, 1).
        val normalX = if (validSegment) -deltaY / length * strokeHalfWidth else 0f
        val normalY = if (validSegment) deltaX / length * strokeHalfWidth else 0f
        val vertexBase = strokeBaseVertex + index * 4
        writeTrack3DTopVertex(
            vertices,
            vertexBase,
            start.x + normalX,
            start.y + normalY,
            surfaceWidth,
            surfaceHeight,
            topBrightness[index],
            topColors,
            index,
        )
        writeTrack3DTopVertex(
            vertices,
            vertexBase + 1,
            start.x - normalX,
            start.y - normalY,
            surfaceWidth,
            surfaceHeight,
            topBrightness[index],
            topColors,
            index,
        )
        // End vertices take the next corner's value and color, so the stroke's color is
        // interpolated from corner to corner.
        writeTrack3DTopVertex(
            vertices,
            vertexBase + 2,
            end.x + normalX,
            end.y + normalY,
            surfaceWidth,
            surfaceHeight,
            topBrightness[next],
            topColors,
            next,
        )
        writeTrack3DTopVertex(
            vertices,
            vertexBase + 3,
            end.x - normalX,
            end.y - normalY,
            surfaceWidth,
            surfaceHeight,
            topBrightness[next],
            topColors,
            next,
        )
    }
    for (index in 0 until segmentCount) {
        val point = topPoints[index].position
        val centerVertex = capBaseVertex + index * capStride
        writeTrack3DTopVertex(
            vertices,
            centerVertex,
            point.x,
            point.y,
            surfaceWidth,
            surfaceHeight,
            topBrightness[index],
            topColors,
            index,
        )
        for (segment in 0 until TRACK_3D_TOP_JOIN_SEGMENT_COUNT) {
            // Rim points step 30 degrees (2π / 12) around the corner at a radius of half the
            // stroke width, forming a round join between adjacent stroke quads.
            val angle = 2f * Math.PI.toFloat() * segment / TRACK_3D_TOP_JOIN_SEGMENT_COUNT
            writeTrack3DTopVertex(
                vertices,
                centerVertex + 1 + segment,
                point.x + cos(angle.toDouble()).toFloat() * strokeHalfWidth,
                point.y + sin(angle.toDouble()).toFloat() * strokeHalfWidth,
                surfaceWidth,
                surfaceHeight,
                topBrightness[index],
                topColors,
                index,
            )
        }
    }
    // The projected points, top colors and segment order are kept so the Canvas fallback can
    // redraw without reprojecting.
    return Track3DWallMesh(
        vertices = vertices,
        indices = indices.map(Int::toShort).toShortArray(),
        wallIndexCount = wallIndexCount,
        topIndexCount = topIndexCount,
        projectedTop = topPoints,
        projectedBottom = bottomPoints,
        topColors = topColors,
        segmentOrder = orderedSegments,
    )
}

/**
 * Returns one RGBA quadruple per point, tinting the theme color toward white where the outline
 * faces a fixed light direction. The pipeline is: per-segment strength, then a per-corner average,
 * then circular smoothing, then a smoothstep curve, then a white mix. An empty list gives an empty
 * array.
 */
internal fun track3DTopReflectionColors(
    points: List<ProjectedTrackPoint>,
    themeColor: Color,
): FloatArray {
    val result = FloatArray(points.size * 4)
    if (points.isEmpty()) return result
    val segmentStrengths = FloatArray(points.size)
    val vertexStrengths = FloatArray(points.size)
    val smoothedStrengths = FloatArray(points.size)
    // The light direction is roughly unit length (0.65² + 0.76² ≈ 1), so the absolute dot product
    // with a unit normal stays within 0 to 1.
    val lightDirectionX = -0.65f
    val lightDirectionY = -0.76f
    for (index in points.indices) {
        val next = (index + 1) % points.size
        val deltaX = points[next].position.x - points[index].position.x
        val deltaY = points[next].position.y - points[index].position.y
        val length = hypot(deltaX, deltaY)
        // Degenerate segments keep a strength of 0.
        if (length.isFinite() && length > 0.001f) {
            val normalX = -deltaY / length
            val normalY = deltaX / length
            segmentStrengths[index] =
                abs(normalX * lightDirectionX + normalY * lightDirectionY)
                    .coerceIn(0f, 1f)
        }
    }
    for (index in points.indices) {
        val previous = (index - 1 + points.size) % points.size
        // Each corner averages its incoming and outgoing segments; index 0's incoming segment is
        // the last one.
        vertexStrengths[index] = (segmentStrengths[previous] + segmentStrengths[index]) / 2f
    }
    // With fewer than 3 points no smoothing is applied. Otherwise a circular 1-2-4-2-1 kernel over
    // five neighbours is divided by 10.
    if (points.size < 3) {
        vertexStrengths.copyInto(smoothedStrengths)
    } else {
        val offsets = intArrayOf(-2, -1, 0, 1, 2)
        val weights = floatArrayOf(1f, 2f, 4f, 2f, 1f)
        val weightSum = weights.sum()
        for (index in points.indices) {
            var value = 0f
            for (offset in offsets.indices) {
                val sourceIndex = (index + offsets[offset] + points.size) % points.size
                value += vertexStrengths[sourceIndex] * weights[offset]
            }
            smoothedStrengths[index] = value / weightSum
        }
    }
    val softRange = 0.72f
    val softOffset = 0.18f
    val toneAmount = 0.19f
    val toneBasis = 0.01f
    val maximumMix = TRACK_3D_REFLECTION_MAX_MIX
    for (index in points.indices) {
        // Example: smoothed strength 0.54 gives t = 0.5, smoothstep 0.5 and mix 0.105, so a red
        // channel of 0.2 becomes 0.2 + 0.8 × 0.105 = 0.284.
        val t = ((smoothedStrengths[index] - softOffset) / softRange).coerceIn(0f, 1f)
        val smooth = t * t * (3f - 2f * t)
        val mix = (toneBasis + smooth * toneAmount)
            .coerceIn(TRACK_3D_REFLECTION_MIN_MIX, maximumMix)
        val base = index * 4
        result[base] = themeColor.red + (1f - themeColor.red) * mix
        result[base + 1] = themeColor.green + (1f - themeColor.green) * mix
        result[base + 2] = themeColor.blue + (1f - themeColor.blue) * mix
        result[base + 3] = 1f
    }
    return result
}

/**
 * Converts a surface-pixel position to clip space and takes its RGBA from the colorIndex-th
 * quadruple of topColors.
 */
private fun writeTrack3DTopVertex(
    values: FloatArray,
    vertex: Int,
    x: Float,
    y: Float,
    surfaceWidth: Float,
    surfaceHeight: Float,
    brightness: Float,
    topColors: FloatArray,
    colorIndex: Int,
) {
    val colorBase = colorIndex * 4
    writeTrack3DVertex(
        values,
        vertex,
        x / surfaceWidth * 2f - 1f,
        1f - y / surfaceHeight * 2f,
        brightness,
        topColors[colorBase],
        topColors[colorBase + 1],
        topColors[colorBase + 2],
        topColors[colorBase + 3],
    )
}

/**
 * Writes one vertex at vertex × 8 in the stride-8 layout; the fourth slot is always 0.
 */
private fun writeTrack3DVertex(
    values: FloatArray,
    vertex: Int,
    x: Float,
    y: Float,
    depthW: Float,
    red: Float,
    green: Float,
    blue: Float,
    alpha: Float,
) {
    val base = vertex * TRACK_3D_VERTEX_STRIDE
    values[base] = x
    values[base + 1] = y
    values[base + 2] = depthW
    values[base + 3] = 0f
    values[base + 4] = red
    values[base + 5] = green
    values[base + 6] = blue
    values[base + 7] = alpha
}

/**
 * Canvas path for the same mesh. Each segment is drawn in segmentOrder: first its wall quad, then
 * its gradient top line, so later segments overdraw earlier ones. Meshes that fail validation or
 * have mismatched top and bottom counts draw nothing.
 */
internal fun DrawScope.drawTrack3DCanvasFallback(
    mesh: Track3DWallMesh,
    themeColor: Color,
    topStrokeWidth: Float,
) {
    if (!isValidTrack3DMesh(mesh) || mesh.projectedTop.size != mesh.projectedBottom.size) {
        return
    }
    val canvas = drawContext.canvas
    val layerBounds = Rect(0f, 0f, size.width, size.height)
    // BlendMode.Src below replaces pixels rather than blending them. Inside this offscreen layer,
    // that replacement affects only the layer, which is then composited over the existing content.
    canvas.saveLayer(
        bounds = layerBounds,
        paint = Paint().apply {
            isAntiAlias = true
        },
    )
    try {
        mesh.segmentOrder.forEach { index ->
            val next = (index + 1) % mesh.projectedTop.size
            val topA = mesh.projectedTop[index].position
            val topB = mesh.projectedTop[next].position
            val bottomB = mesh.projectedBottom[next].position
            val bottomA = mesh.projectedBottom[index].position
            val quadPositions = listOf(topA, topB, bottomB, bottomA)
            val canvasVertices = Vertices(
                vertexMode = VertexMode.Triangles,
                positions = quadPositions,
                textureCoordinates = quadPositions,
                colors = listOf(
                    themeColor.copy(alpha = TRACK_3D_WALL_TOP_ALPHA),
                    themeColor.copy(alpha = TRACK_3D_WALL_TOP_ALPHA),
                    themeColor.copy(alpha = 0f),
                    themeColor.copy(alpha = 0f),
                ),
                indices = listOf(0, 1, 2, 0, 2, 3),
            )
            canvas.drawVertices(
                vertices = canvasVertices,
                blendMode = BlendMode.Src,
                paint = Paint().apply {
                    isAntiAlias = true
                },
            )
            // The line fades from this corner's top color to the next corner's; round caps stand
            // in for the mesh's fan joins.
            drawLine(
                brush = Brush.linearGradient(
                    colors = listOf(
                        mesh.topColor(index),
                        mesh.topColor(next),
                    ),
                    start = topA,
                    end = topB,
                ),
                start = topA,
                end = topB,
                strokeWidth = topStrokeWidth,
                cap = StrokeCap.Round,
            )
        }
    } finally {
        // Pairs with saveLayer; the finally block restores the canvas even if a draw call throws.
        drawContext.canvas.restore()
    }
}

/**
 * Reads a top color by corner index; an out-of-range index yields white.
 */
private fun Track3DWallMesh.topColor(index: Int): Color {
    val base = index * 4
    return if (base < 0 || base + 3 >= topColors.size) {
        Color.White
    } else {
        Color(
            red = topColors[base],
            green = topColors[base + 1],
            blue = topColors[base + 2],
            alpha = topColors[base + 3],
        )
    }
}

/**
 * Fills a circle with the team surface color, clips to that circle, and draws the avatar enlarged
 * and shifted down inside it. A thin black ring is drawn last, and every layer uses the given
 * alpha.
 */
internal fun DrawScope.drawLiveTrackDriverMarker(
    marker: LiveTrackDriverMarker,
    screenPos: Offset,
    markerSize: Float,
    alpha: Float,
) {
    val radius = markerSize / 2f
    drawCircle(color = marker.surfaceColor.copy(alpha = alpha), radius = radius, center = screenPos)
    val circlePath = Path().apply {
        addOval(
            Rect(
                left = screenPos.x - radius,
                top = screenPos.y - radius,
                right = screenPos.x + radius,
                bottom = screenPos.y + radius,
            )
        )
    }
    // The saved size and canvas state are both restored in the finally block, so the circular clip
    // never leaks into later drawing.
    val previousSize = drawContext.size
    drawContext.canvas.save()
    try {
        drawContext.transform.clipPath(circlePath, ClipOp.Intersect)
        val bitmap = marker.avatar
        val bitmapWidth = bitmap.width.toFloat()
        val bitmapHeight = bitmap.height.toFloat()
        val imageScale = liveTrackDriverImageScale(markerSize, bitmapWidth, bitmapHeight)
        // For a 36 px marker and a 200×300 bitmap the scale is min(0.18, 0.12) × 2 = 0.24, giving
        // 48×72 px. That is larger than the circle, centered on it, and then shifted 10 dp down
        // before clipping.
        val drawWidth = (bitmapWidth * imageScale).roundToInt()
        val drawHeight = (bitmapHeight * imageScale).roundToInt()
        drawImage(
            image = bitmap,
            dstOffset = IntOffset(
                x = (screenPos.x - drawWidth / 2f).roundToInt(),
                y = (screenPos.y - drawHeight / 2f + LIVE_TRACK_DRIVER_IMAGE_OFFSET_DP.dp.toPx()).roundToInt(),
            ),
            dstSize = IntSize(drawWidth, drawHeight),
            alpha = alpha,
        )
    } finally {
        drawContext.canvas.restore()
        drawContext.size = previousSize
    }
    drawCircle(
        color = Color.Black.copy(alpha = alpha),
        radius = radius,
        center = screenPos,
        style = Stroke(width = 1.4f.dp.toPx()),
    )
}

/**
 * The fit-inside scale doubled, so the image's shorter side is twice the avatar size.
 */
internal fun liveTrackDriverImageScale(
    avatarSize: Float,
    imageWidth: Float,
    imageHeight: Float,
): Float = min(avatarSize / imageWidth, avatarSize / imageHeight) * 2f

/**
 * The team name and color fall back to the catalog entry when the driver's own values are blank.
 * colorFromHex receives the team's surface hex when the catalog has one, otherwise the raw team
 * color, with a dark grey as its second argument.
 */
internal fun liveTrackSurfaceColor(driver: LiveTimingDriver): Color {
    val teamInfo = F1EntityCatalog.driverTeamInfo(
        tla = driver.tla,
        fullName = driver.fullName,
        racingNumber = driver.racingNumber,
    )
    val team = driver.team
        .ifBlank { teamInfo?.teamName.orEmpty() }
    val rawTeamColour = driver.teamColour
        .ifBlank { teamInfo?.teamColour.orEmpty() }
    val teamSurfaceHex = F1EntityCatalog.teamSurfaceHexFor(team)
    return TeamPalette.colorFromHex(teamSurfaceHex ?: rawTeamColour, Color(0xFF1C1C1E))
}

/**
 * Any exception falls back to the driver_unknow_03 drawable; decodeResource returning null also
 * ends up here, because asImageBitmap then throws.
 */
internal fun loadLiveTrackBitmap(context: Context, resId: Int): ImageBitmap {
    return try {
        BitmapFactory.decodeResource(context.resources, resId).asImageBitmap()
    } catch (e: Exception) {
        BitmapFactory.decodeResource(context.resources, R.drawable.driver_unknow_03).asImageBitmap()
    }
}
