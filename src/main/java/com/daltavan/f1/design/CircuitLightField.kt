/*
 * Immutable value holding a position, two radii, a strength and a primary flag.
 */
package com.daltavan.f1.design

internal data class CircuitLightField(
    val x: Float,
    val y: Float,
    val rx: Float,
    val ry: Float,
    val strength: Float,
    val primary: Boolean = false,
)
