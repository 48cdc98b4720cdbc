package com.daltavan.f1.feature.livetiming

/**
 * Extent of projected points before scaling; an empty list gives zero width and height.
 */
internal data class RawBounds(
    val width: Float,
    val height: Float,
) {
    companion object {
        fun from(points: List<RawProjectedPoint>): RawBounds {
            if (points.isEmpty()) return RawBounds(0f, 0f)
            return RawBounds(
                width = points.maxOf { it.x } - points.minOf { it.x },
                height = points.maxOf { it.y } - points.minOf { it.y },
            )
        }
    }
}
