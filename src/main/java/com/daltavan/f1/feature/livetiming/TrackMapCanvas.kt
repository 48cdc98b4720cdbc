/*
 * Draws a live track map in Compose: it takes the track outline from position data, or asks for it
 * once, then draws that outline with driver avatars moving along it. Each new position frame moves
 * the current snapshot into a previous one and resets a progress value, which a 16 ms clock moves
 * from 0 to 1. The canvas interpolates every driver between the two snapshots and fades drivers in
 * or out as they join or leave the timing list. Markers are built from the timing list and kept
 * after a driver leaves it, so a fading driver can still be drawn. Until an outline exists, a
 * static image or a loading text is shown instead, and while drawing, a debug summary is logged at
 * most about once per second.
 */
package com.daltavan.f1.feature.livetiming

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Log
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.data.remote.LivePositionData
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.TeamPalette
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min
import kotlin.math.roundToInt

private const val TRACK_MAP_TAG = "LiveTrackMap"

@Composable
fun TrackMapCanvas(
    data: LivePositionData?,
    timingDrivers: List<LiveTimingDriver>,
    imageRes: Int? = null,
    label: String = "",
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on label, so a different track label drops the cached outline and the request flag
    // below.
    var cachedOutline by remember(label) { mutableStateOf<List<TrackWorldPoint>?>(null) }
    // Ensures only one outline request is sent per label until an outline arrives, which clears
    // the flag again.
    var outlineRequested by remember(label) { mutableStateOf(false) }
    val lastDebugLogAt = remember { AtomicLong(0L) }

    LaunchedEffect(data) {
        if (data == null) return@LaunchedEffect
        val outline = data.trackOutline
        if (outline != null && outline.isNotEmpty()) {
            // The y value is negated here, just as driver positions are when snapshots are taken,
            // so outline and drivers share one world orientation.
            cachedOutline = outline.map { point ->
                TrackWorldPoint(point[0].toFloat(), -point[1].toFloat())
            }
            outlineRequested = false
        } else if (data.outlineLocked && cachedOutline == null && !outlineRequested) {
            outlineRequested = true
            LiveTimingService.sendRequestOutline()
        }
    }

    // Rebuilt whenever the timing list changes, keyed by racing number, so a repeated number keeps
    // the last driver with it.
    val driverAvatars = remember(timingDrivers) {
        buildMap {
            // The drawable name comes from the trimmed, lowercased full name with runs of other
            // characters turned into underscores, so " Ana-Li Ko " looks up driver_ana_li_ko_03.
            // getIdentifier gives 0 when there is no match, which selects the unknown-driver
            // drawable.
            timingDrivers.forEach { driver ->
                val resId = context.resources.getIdentifier(
                    "driver_${driver.fullName.trim().lowercase()
                        .replace(Regex("[^a-z0-9]+"), "_").trim('_')}_03",
                    "drawable",
                    context.packageName,
                ).takeIf { it != 0 } ?: R.drawable.driver_unknow_03

                // Blank team or colour fields in the timing data fall back to the catalog lookup
                // by code, name and number.
                val teamName = driver.team.ifBlank {
                    F1EntityCatalog.driverTeamInfo(driver.tla, driver.fullName, driver.racingNumber)?.teamName.orEmpty()
                }
                val rawTeamColour = driver.teamColour.ifBlank {
                    F1EntityCatalog.driverTeamInfo(driver.tla, driver.fullName, driver.racingNumber)?.teamColour.orEmpty()
                }
                // The catalog surface colour for the team takes priority over the colour from the
                // timing data, and dark grey is passed as the default to colorFromHex.
                val teamColour = F1EntityCatalog.teamSurfaceHexFor(teamName) ?: rawTeamColour
                val fallbackColour = TeamPalette.colorFromHex(teamColour, Color(0xFF1C1C1E))

                put(
                    driver.racingNumber,
                    TrackDriverMarker(
                        driver = driver,
                        avatar = loadBitmap(context, resId),
                        surfaceColor = fallbackColour,
                    ),
                )
            }
        }
    }
    // Markers accumulate across timing list changes, so a driver who has left the list still has
    // an avatar while fading out; pruning happens once an animation completes.
    var retainedDriverAvatars by remember { mutableStateOf<Map<String, TrackDriverMarker>>(emptyMap()) }
    androidx.compose.runtime.LaunchedEffect(driverAvatars) {
        // Map addition lets newly built markers replace older ones with the same racing number.
        retainedDriverAvatars = retainedDriverAvatars + driverAvatars
    }

    val drivers = data?.drivers ?: emptyMap()

    // Extract racing numbers from timing for current frame visibility
    val racingNumbers = remember(timingDrivers) {
        timingDrivers.mapTo(mutableSetOf()) { it.racingNumber }
    }

    var prevDrivers by remember { mutableStateOf<Map<String, TrackWorldPoint>>(emptyMap()) }
    var currDrivers by remember { mutableStateOf<Map<String, TrackWorldPoint>>(emptyMap()) }
    var prevVisibleNumbers by remember { mutableStateOf<Set<String>>(emptySet()) }
    var currVisibleNumbers by remember { mutableStateOf<Set<String>>(emptySet()) }
    var animationProgress by remember { mutableStateOf(0f) }

    // Capture starting state when new data arrives.
    androidx.compose.runtime.LaunchedEffect(drivers, cachedOutline, racingNumbers) {
        if (cachedOutline == null) return@LaunchedEffect
        val next = LinkedHashMap<String, TrackWorldPoint>()
        drivers.forEach { (racingNumber, pos) ->
            next[racingNumber] = TrackWorldPoint(pos.x.toFloat(), -pos.y.toFloat())
        }
        prevDrivers = currDrivers
        currDrivers = next
        prevVisibleNumbers = currVisibleNumbers
        currVisibleNumbers = racingNumbers
        animationProgress = 0f
    }

    // Animation clock: advance the progress every 16 ms.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        // Adding 0.016 every 16 ms takes about 63 ticks, roughly one second, to reach 1, after
        // which progress stays at 1 until new data resets it.
        while (true) {
            kotlinx.coroutines.delay(16L)
            if (animationProgress < 1f) {
                animationProgress = (animationProgress + 0.016f).coerceAtMost(1f)
            }
        }
    }
    // After animation finishes, commit state to prevDrivers.
    androidx.compose.runtime.LaunchedEffect(animationProgress, currDrivers, currVisibleNumbers, driverAvatars) {
        // Once the animation ends, the previous snapshot is collapsed into the current one, so
        // later redraws show a still picture with full alpha. Markers are then kept only for
        // currently visible drivers or those in the latest timing list.
        if (animationProgress >= 1f) {
            prevDrivers = currDrivers
            prevVisibleNumbers = currVisibleNumbers
            // Clean up retained avatars: keep only visible drivers and those still in the timing list.
            retainedDriverAvatars = retainedDriverAvatars.filterKeys { it in currVisibleNumbers || it in driverAvatars }
        }
    }

    val outline = cachedOutline
    // Without an outline the composable shows the image, or else the loading text, and returns
    // before any canvas is set up.
    if (outline == null) {
        if (imageRes != null) {
            Image(
                painter = painterResource(imageRes),
                contentDescription = null,
                modifier = modifier,
                contentScale = ContentScale.Fit,
            )
        } else {
            Box(modifier = modifier, contentAlignment = Alignment.Center) {
                Text(
                    text = "Track map loading...",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        return
    }

    val canvasModifier = modifier.then(Modifier.fillMaxSize())
    androidx.compose.foundation.Canvas(modifier = canvasModifier) {
        val width = size.width
        val height = size.height
        if (width <= 0f || height <= 0f) return@Canvas

        // Drivers are drawn only inside the outline bounds widened by expanded(0.35f), so stray
        // positions far off the track are hidden.
        val outlineBounds = TrackWorldBounds.from(outline) ?: return@Canvas
        val driverBounds = outlineBounds.expanded(0.35f)
        // Zero-size bounds are rejected before they reach the transform, which needs a non-zero
        // extent to scale the track to the view.
        if (outlineBounds.width <= 0f || outlineBounds.height <= 0f) return@Canvas
        val transform = TrackTransform(
            bounds = outlineBounds,
            viewWidth = width,
            viewHeight = height,
            paddingFraction = 0.05f,
        )
        val progress = animationProgress
        val animated = LinkedHashMap<String, AnimatedTrackDriver>()

        // The union of keys includes drivers that exist in only one snapshot, so leavers can fade
        // out and joiners can fade in.
        val allNumbers = (prevDrivers.keys + currDrivers.keys + prevVisibleNumbers + currVisibleNumbers)
        for (rn in allNumbers) {
            val curr = currDrivers[rn]
            val prev = prevDrivers[rn]
            val inPrev = rn in prevVisibleNumbers
            val inCurr = rn in currVisibleNumbers
            if (!inPrev && !inCurr) continue

            // Interpolation is linear: with a previous x of 100, a current x of 200 and progress
            // 0.25, the driver is drawn at x 125. A driver in only one snapshot stays at that
            // point.
            val interpolated = when {
                curr != null && prev != null && curr != prev ->
                    TrackWorldPoint(
                        x = prev.x + (curr.x - prev.x) * progress,
                        y = prev.y + (curr.y - prev.y) * progress,
                    )
                curr != null -> curr
                prev != null -> prev
                else -> continue
            }

            // A driver in both visible sets is opaque, one only in the current set fades in with
            // progress, and one only in the previous set fades out, for example to 0.75 at
            // progress 0.25.
            val alpha = when {
                inPrev && inCurr -> 1f
                inCurr -> progress
                else -> 1f - progress
            }.coerceIn(0f, 1f)

            if (alpha > 0.001f) {
                animated[rn] = AnimatedTrackDriver(point = interpolated, alpha = alpha)
            }
        }

        val visibleDrivers = LinkedHashMap<String, AnimatedTrackDriver>()
        for ((rn, animDriver) in animated) {
            if (driverBounds.includes(animDriver.point)) visibleDrivers[rn] = animDriver
        }

        maybeLogTrackDebug(
            lastDebugLogAt = lastDebugLogAt,
            viewW = width,
            viewH = height,
            outlinePointCount = outline.size,
            outlineBounds = outlineBounds,
            driverBounds = TrackWorldBounds.from(currDrivers.values.toList()),
            currentDriverCount = currDrivers.size,
            visibleDriverEntries = visibleDrivers.mapValues { it.value.point },
            drawableDriverBounds = driverBounds,
            transform = transform,
        )

        // Outline stroke
        val strokeWidth = 2.dp.toPx()
        // The modulo joins the last point back to the first, which closes the loop; each segment
        // is drawn as its own stroked path.
        for (index in outline.indices) {
            val start = outline[index]
            val end = outline[(index + 1) % outline.size]
            drawPath(
                path = Path().apply {
                    val from = transform.toScreen(start)
                    val to = transform.toScreen(end)
                    moveTo(from.x, from.y)
                    lineTo(to.x, to.y)
                },
                color = Color.White,
                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
            )
        }

        // Driver avatars, faded in and out by alpha
        val outerSize = 18.dp.toPx()
        val onTrackSize = 11.dp.toPx()
        for ((racingNumber, animDriver) in visibleDrivers) {
            // A driver without a retained marker is skipped rather than drawn without an avatar.
            val marker = retainedDriverAvatars[racingNumber] ?: continue
            val screenPosition = transform.toScreen(animDriver.point)
            drawDriverMarker(marker, screenPosition, outerSize, onTrackSize, animDriver.alpha)
        }
    }
}

/**
 * Paints one marker in this order: a filled team-colour circle, the avatar clipped to that circle,
 * a black ring, and then a white badge on the lower right with the race position inside. Every
 * layer uses the same clamped alpha.
 */
private fun DrawScope.drawDriverMarker(
    marker: TrackDriverMarker,
    screenPos: Offset,
    outerSize: Float,
    onTrackSize: Float,
    alpha: Float,
) {
    val a = alpha.coerceIn(0f, 1f)
    if (a <= 0f) return
    val badgeRadius = onTrackSize / 2f
    val avatarRadius = outerSize / 2f

    drawCircle(color = marker.surfaceColor.copy(alpha = a), radius = avatarRadius, center = screenPos)

    val clipPath = Path().apply { addOval(Rect(
        left = screenPos.x - avatarRadius,
        top = screenPos.y - avatarRadius,
        right = screenPos.x + avatarRadius,
        bottom = screenPos.y + avatarRadius,
    )) }
    // The canvas state is saved before clipping and restored in finally, along with the draw size,
    // so the circular clip cannot affect the rings, badge or later markers even if drawing throws.
    val canvasInternal = drawContext
    val previousCanvasSize = canvasInternal.size
    canvasInternal.canvas.save()
    try {
        canvasInternal.transform.clipPath(clipPath, ClipOp.Intersect)
        val avatarWidth = marker.avatar.width.toFloat()
        val avatarHeight = marker.avatar.height.toFloat()
        val targetSize = 26.dp.toPx()
        // The avatar is scaled to fit a 26 dp box with its aspect ratio kept, which is larger than
        // the 18 dp circle, so the clip crops it. At density 1 a 200 by 300 image scales by about
        // 0.0867 to 17 by 26 pixels.
        val scale = min(targetSize / avatarWidth, targetSize / avatarHeight)
        val drawWidth = (avatarWidth * scale).toInt()
        val drawHeight = (avatarHeight * scale).toInt()
        // The image is shifted 5 dp down inside the clip, so more of its upper part shows in the
        // circle.
        val nudgeDownPx = 5.dp.toPx().toInt()
        drawImage(
            image = marker.avatar,
            dstOffset = IntOffset(
                x = (screenPos.x - avatarRadius + ((outerSize - drawWidth) / 2f).toInt()).toInt(),
                y = (screenPos.y - avatarRadius + ((outerSize - drawHeight) / 2f).toInt()).toInt() + nudgeDownPx,
            ),
            dstSize = IntSize(drawWidth, drawHeight),
            alpha = a,
        )
    } finally {
        canvasInternal.canvas.restore()
        canvasInternal.size = previousCanvasSize
    }

    drawCircle(
        color = Color.Black.copy(alpha = a),
        radius = avatarRadius,
        center = screenPos,
        style = Stroke(width = 1.dp.toPx()),
    )

    // Offsetting by 0.68 of the radius on both axes places the badge centre on the lower-right
    // diagonal, about 0.96 of the radius from the marker centre.
    val numberCenter = Offset(
        x = screenPos.x + (avatarRadius * 0.68f),
        y = screenPos.y + (avatarRadius * 0.68f),
    )

    drawCircle(color = Color.White.copy(alpha = a), radius = badgeRadius, center = numberCenter)
    drawCircle(color = Color.Black.copy(alpha = a), radius = badgeRadius, center = numberCenter, style = Stroke(width = 1.dp.toPx()))

    drawIntoCanvas {
        val paint = Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.BLACK
            // Android Paint takes alpha as 0 to 255, so the fraction is scaled, rounded and
            // clamped; for example, 0.5 becomes 128.
            this.alpha = (255 * a).roundToInt().coerceIn(0, 255)
            textAlign = Paint.Align.CENTER
            textSize = 7.dp.toPx()
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        // A position of zero or below draws an empty string, which leaves the badge blank.
        it.nativeCanvas.drawText(
            marker.driver.position.takeIf { it > 0 }?.toString().orEmpty(),
            numberCenter.x,
            numberCenter.y - ((paint.ascent() + paint.descent()) / 2f),
            paint,
        )
    }
}

/**
 * If decoding the driver drawable throws, the unknown-driver drawable is decoded instead; an
 * exception from that second attempt is not caught here.
 */
private fun loadBitmap(context: Context, resId: Int): ImageBitmap {
    return try {
        BitmapFactory.decodeResource(context.resources, resId).asImageBitmap()
    } catch (_: Exception) {
        BitmapFactory.decodeResource(context.resources, R.drawable.driver_unknow_03).asImageBitmap()
    }
}

/**
 * Logs canvas size, outline and driver bounds, transform values and up to six visible drivers,
 * plus warnings when no drivers are visible or the driver and outline bounds differ greatly in
 * scale.
 */
private fun maybeLogTrackDebug(
    lastDebugLogAt: AtomicLong,
    viewW: Float,
    viewH: Float,
    outlinePointCount: Int,
    outlineBounds: TrackWorldBounds,
    driverBounds: TrackWorldBounds?,
    currentDriverCount: Int,
    visibleDriverEntries: Map<String, TrackWorldPoint>,
    drawableDriverBounds: TrackWorldBounds,
    transform: TrackTransform,
) {
    val now = System.currentTimeMillis()
    val previousLog = lastDebugLogAt.get()
    // Logging happens only if at least 1000 ms have passed since the stored time and this call
    // wins the compareAndSet, so concurrent callers cannot both log for the same second.
    if (now - previousLog < 1_000L || !lastDebugLogAt.compareAndSet(previousLog, now)) {
        return
    }

    // Only the first six entries are listed, and "..." marks the rest.
    val visibleSummary = visibleDriverEntries.entries.joinToString(limit = 6, truncated = "...") { (racingNumber, point) ->
        val screen = transform.toScreen(point)
        "$racingNumber world=${describePoint(point)} screen=(${screen.x.roundToInt()},${screen.y.roundToInt()}) inBounds=${drawableDriverBounds.includes(point)}"
    }
    Log.d(
        TRACK_MAP_TAG,
        "canvas=${viewW.roundToInt()}x${viewH.roundToInt()}" +
            " outlineCount=$outlinePointCount" +
            " outline=${outlineBounds.describeBounds()}" +
            " drivers=$currentDriverCount" +
            " visible=${visibleDriverEntries.size}" +
            " driverBounds=${driverBounds?.describeBounds() ?: "none"}" +
            " transformScale=${formatFloat(transform.scale)}" +
            " offset=(${formatFloat(transform.offsetX)},${formatFloat(transform.offsetY)})" +
            " visibleDrivers=[$visibleSummary]",
    )

    // Warns when positions exist but none fall inside the expanded bounds, which leaves the map
    // without markers.
    if (currentDriverCount > 0 && visibleDriverEntries.isEmpty()) {
        Log.w(
            TRACK_MAP_TAG,
            "No visible drivers inside expanded outline bounds. outline=${outlineBounds.describeBounds()} expanded=${drawableDriverBounds.describeBounds()} driverBounds=${driverBounds?.describeBounds() ?: "none"}",
        )
    }

    if (driverBounds != null) {
        val widthRatio = ratio(driverBounds.width, outlineBounds.width)
        val heightRatio = ratio(driverBounds.height, outlineBounds.height)
        // A ratio beyond 4 or below 0.25 on either axis counts as a mismatch; a driver width of
        // 4000 against an outline width of 800 gives 5 and triggers the warning.
        if (widthRatio > 4f || widthRatio < 0.25f || heightRatio > 4f || heightRatio < 0.25f) {
            Log.w(
                TRACK_MAP_TAG,
                "Driver/outline bounds scale mismatch. outline=${outlineBounds.describeBounds()} driver=${driverBounds.describeBounds()} ratio=(${formatFloat(widthRatio)},${formatFloat(heightRatio)})",
            )
        }
    }
}

private fun ratio(driverEdge: Float, outlineEdge: Float): Float {
    // A zero outline edge yields infinity instead of a division result, which always exceeds 4 and
    // so produces the mismatch warning.
    if (outlineEdge == 0f) return Float.POSITIVE_INFINITY
    return driverEdge / outlineEdge
}

private fun TrackWorldBounds.describeBounds(): String {
    return "x=${formatFloat(minX)}..${formatFloat(maxX)} y=${formatFloat(minY)}..${formatFloat(maxY)} size=${formatFloat(width)}x${formatFloat(height)}"
}

private fun describePoint(point: TrackWorldPoint): String {
    return "(${formatFloat(point.x)},${formatFloat(point.y)})"
}

private fun formatFloat(value: Float): String {
    // Locale.US keeps a dot as the decimal separator, so values print with one decimal, such as
    // 12.3, whatever the device locale.
    return String.format(Locale.US, "%.1f", value)
}
