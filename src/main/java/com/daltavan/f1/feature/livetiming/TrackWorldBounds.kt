/*
 * Records the min and max extents of track points. The from function builds them in one pass over
 * a list, and expanded grows them on each side by a fraction of their size, ready for
 * TrackTransform.
 */
package com.daltavan.f1.feature.livetiming

import kotlin.math.max
import kotlin.math.min

/** Axis-aligned bounds of the track in world coordinates. */
data class TrackWorldBounds(
    val minX: Float,
    val maxX: Float,
    val minY: Float,
    val maxY: Float,
) {
    val width: Float get() = maxX - minX
    val height: Float get() = maxY - minY

    /**
     * All four edges count as inside.
     */
    fun includes(point: TrackWorldPoint): Boolean =
        point.x in minX..maxX && point.y in minY..maxY

    /**
     * A factor of 0.1 on a width of 100 adds 10 to each side, giving a width of 120.
     */
    fun expanded(factor: Float): TrackWorldBounds {
        val padX = width * factor
        val padY = height * factor
        return TrackWorldBounds(
            minX = minX - padX,
            maxX = maxX + padX,
            minY = minY - padY,
            maxY = maxY + padY,
        )
    }

    companion object {
        fun from(points: List<TrackWorldPoint>): TrackWorldBounds? {
            // An empty list has no extent, so the result is null.
            if (points.isEmpty()) return null
            var minX = points.first().x
            var maxX = points.first().x
            var minY = points.first().y
            var maxY = points.first().y
            for (point in points.drop(1)) {
                minX = min(minX, point.x)
                maxX = max(maxX, point.x)
                minY = min(minY, point.y)
                maxY = max(maxY, point.y)
            }
            return TrackWorldBounds(minX, maxX, minY, maxY)
        }
    }
}
