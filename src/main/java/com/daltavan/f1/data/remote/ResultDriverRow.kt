package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Partial driver row; every column is optional and defaults to null.
 */
@Serializable
data class ResultDriverRow(
    @SerialName("driver_id") val driverId: String? = null,
    val code: String? = null,
    @SerialName("given_name") val givenName: String? = null,
    @SerialName("family_name") val familyName: String? = null,
    @SerialName("permanent_number") val permanentNumber: Int? = null,
    @SerialName("headshot_url") val headshotUrl: String? = null,
    val nationality: String? = null,
)
