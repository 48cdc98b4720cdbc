/*
 * Holds the four float edges of a rectangle: left, top, right and bottom.
 */
package com.daltavan.f1.feature.widgets

data class DriverFlameMaskBounds(
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float
)
