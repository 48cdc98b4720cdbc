/*
 * Flat mesh buffers; vertexCount assumes three floats per position, so 12 floats give 4.
 */
package com.daltavan.f1.feature.circuitartwork

data class CircuitMesh(
    val positions: FloatArray,
    val normals: FloatArray,
    val indices: IntArray,
) {
    val vertexCount: Int get() = positions.size / 3
}
