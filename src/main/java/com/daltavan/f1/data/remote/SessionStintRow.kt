/*
 * Holds one serialized stint row keyed by snake_case JSON names; only stint_number is required,
 * and absent fields decode to null.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SessionStintRow(
    @SerialName("stint_number") val stintNumber: Int,
    val compound: String? = null,
    @SerialName("lap_start") val lapStart: Int? = null,
    @SerialName("lap_end") val lapEnd: Int? = null,
    @SerialName("tyre_age_at_start") val tyreAgeAtStart: Int? = null,
)
