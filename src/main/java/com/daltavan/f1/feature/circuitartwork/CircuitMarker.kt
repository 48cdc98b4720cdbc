/*
 * A 3D position with a yaw angle in radians.
 */
package com.daltavan.f1.feature.circuitartwork

data class CircuitMarker(
    val x: Float,
    val y: Float,
    val z: Float,
    val yawRadians: Float,
)
