package com.daltavan.f1.feature.livetiming

import com.daltavan.f1.data.remote.DriverPosition

/**
 * Axis-aligned x/y bounds of live position data (outline points or driver positions).
 */
internal data class PositionBounds(
    val minX: Float,
    val maxX: Float,
    val minY: Float,
    val maxY: Float,
) {
    /**
     * Adds expansion times each extent on both sides, so 0.35 turns a width of 100 into 170.
     */
    fun expanded(expansion: Float): PositionBounds {
        val padX = (maxX - minX) * expansion
        val padY = (maxY - minY) * expansion
        return PositionBounds(minX - padX, maxX + padX, minY - padY, maxY + padY)
    }

    /** Both edges count as inside. */
    fun includes(position: DriverPosition): Boolean =
        position.x.toFloat() in minX..maxX && position.y.toFloat() in minY..maxY

    fun short(): String = "x=${minX.toInt()}..${maxX.toInt()} y=${minY.toInt()}..${maxY.toInt()}"

    companion object {
        /** Outline entries are [x, y, z]; entries with fewer than two values are skipped. */
        fun fromOutline(outline: List<List<Int>>): PositionBounds? =
            from(outline.filter { it.size >= 2 }.map { it[0].toFloat() to it[1].toFloat() })

        fun fromDrivers(drivers: Collection<DriverPosition>): PositionBounds? =
            from(drivers.map { it.x.toFloat() to it.y.toFloat() })

        private fun from(points: List<Pair<Float, Float>>): PositionBounds? {
            if (points.isEmpty()) return null
            return PositionBounds(
                minX = points.minOf { it.first },
                maxX = points.maxOf { it.first },
                minY = points.minOf { it.second },
                maxY = points.maxOf { it.second },
            )
        }
    }
}
