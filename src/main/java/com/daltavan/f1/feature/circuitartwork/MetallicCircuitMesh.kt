/*
 * Pairs a circuit's track mesh with one marker placement.
 */
package com.daltavan.f1.feature.circuitartwork

data class MetallicCircuitMesh(
    val track: CircuitMesh,
    val marker: CircuitMarker,
)
