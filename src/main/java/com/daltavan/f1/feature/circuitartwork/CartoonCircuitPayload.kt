/*
 * Bundles a circuit token with its GLB model bytes and optional flag-texture bytes.
 */
package com.daltavan.f1.feature.circuitartwork

data class CartoonCircuitPayload(
    val token: String,
    val glb: ByteArray,
    val flag: ByteArray?,
)
