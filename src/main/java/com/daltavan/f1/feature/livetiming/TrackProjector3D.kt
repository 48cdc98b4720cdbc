/*
 * Maps 3D track points to 2D view offsets. Each point is rotated by yaw about the outline's XY
 * centroid, combined with z through a fixed 0.56 factor, then scaled and shifted. The constructor
 * fixes scale, offsets and depth range once, so the outline given there frames every later project
 * and depthOf call. Caller-supplied scale and offsets are used only when all three are present.
 */
package com.daltavan.f1.feature.livetiming

import androidx.compose.ui.geometry.Offset
import kotlin.math.PI
import kotlin.math.max
import kotlin.math.min

internal class TrackProjector3D(
    outline: List<TrackPoint3D>,
    private val viewWidth: Float,
    private val viewHeight: Float,
    private val yaw: Float = -0.58f,
    private val safeMargin: Float = 16f,
    private val fixedScale: Float? = null,
    private val fixedOffsetX: Float? = null,
    private val fixedOffsetY: Float? = null,
    private val zoom: Float = 1f
) {
    private val centerX = outline.map { it.x }.average().toFloat()
    private val centerY = outline.map { it.y }.average().toFloat()
    private val yawCos = kotlin.math.cos(yaw)
    private val yawSin = kotlin.math.sin(yaw)
    private val depthCompression = 0.56f

    val scale: Float
    val offsetX: Float
    val offsetY: Float
    val depthRange: DepthRange

    init {
        val baseScale: Float
        if (fixedScale != null && fixedOffsetX != null && fixedOffsetY != null) {
            baseScale = fixedScale
            offsetX = fixedOffsetX
            offsetY = fixedOffsetY
        } else {
            // Fit the largest extent over eight yaw angles so rotating never leaves the view.
            var maximumExtent = 1f
            // Each of the eight yaws, 45 degrees apart, projects both the point and its z = 0
            // copy, so lifted points and their ground positions both fit. Because maximumExtent
            // starts at 1, the divisor is never below 1.
            repeat(8) { index ->
                val candidateYaw = index * (PI.toFloat() / 4f)
                val cosine = kotlin.math.cos(candidateYaw)
                val sine = kotlin.math.sin(candidateYaw)
                val projected = outline.flatMap { point ->
                    listOf(rawProject(point, cosine, sine), rawProject(point.copy(z = 0f), cosine, sine))
                }
                val bounds = RawBounds.from(projected)
                maximumExtent = max(maximumExtent, max(bounds.width, bounds.height))
            }
            // For a 400 by 300 view, margin 16 and extent 1000, the scale is (300 - 32) / 1000 =
            // 0.268.
            baseScale = (min(viewWidth, viewHeight) - safeMargin * 2f).coerceAtLeast(1f) / maximumExtent
            offsetX = viewWidth / 2f
            offsetY = viewHeight / 2f
        }
        // zoom is floored at 0.1 and applies to fixed and fitted scales alike.
        scale = baseScale * zoom.coerceAtLeast(0.1f)

        val rawDepths = outline.flatMap { listOf(rawProject(it).depth, rawProject(it.copy(z = 0f)).depth) }
        // Depths use the current yaw only; an empty outline falls back to the range 0 to 1.
        depthRange = DepthRange(rawDepths.minOrNull() ?: 0f, rawDepths.maxOrNull() ?: 1f)
    }

    fun project(point: TrackPoint3D): ProjectedTrackPoint {
        val raw = rawProject(point)
        return ProjectedTrackPoint(
            point,
            Offset(raw.x * scale + offsetX, raw.y * scale + offsetY),
            Offset(raw.x, raw.y),
            raw.depth
        )
    }

    fun depthOf(start: TrackPoint3D, end: TrackPoint3D): Float =
        (rawProject(start).depth + rawProject(end).depth) / 2f

    private fun rawProject(point: TrackPoint3D): RawProjectedPoint =
        rawProject(point, yawCos, yawSin)

    private fun rawProject(point: TrackPoint3D, cosine: Float, sine: Float): RawProjectedPoint {
        val dx = point.x - centerX
        val dy = point.y - centerY
        val rotatedX = dx * cosine - dy * sine
        val rotatedY = dx * sine + dy * cosine
        // With yaw 0, a point 100 right of the centroid keeps rotated X 100 and rotated Y 0.
        return RawProjectedPoint(point, rotatedX, depthCompression * rotatedY - point.z, rotatedY)
    }
}
