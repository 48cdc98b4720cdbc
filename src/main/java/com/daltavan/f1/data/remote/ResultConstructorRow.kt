/*
 * Decoded with kotlinx.serialization, mapping the snake_case key constructor_id; every field is
 * optional and becomes null when its key is missing.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ResultConstructorRow(
    @SerialName("constructor_id") val constructorId: String? = null,
    val name: String? = null,
    val nationality: String? = null
)
