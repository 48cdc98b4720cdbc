/*
 * Integer x, y, z coordinates decoded and encoded with kotlinx serialization.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.Serializable

/**
 * Any coordinate missing from decoded input falls back to 0.
 */
@Serializable
data class DriverPosition(
    val x: Int = 0,
    val y: Int = 0,
    val z: Int = 0
)
