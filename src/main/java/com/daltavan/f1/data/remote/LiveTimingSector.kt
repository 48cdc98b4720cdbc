/*
 * Serializable sector entry whose time and status are optional and become null when absent from
 * the input.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.Serializable

@Serializable
data class LiveTimingSector(
    val time: String? = null,
    val status: String? = null
)
