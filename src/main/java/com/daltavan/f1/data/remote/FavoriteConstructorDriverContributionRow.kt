/*
 * A driver's points and percentage within a constructor, both taken as sent; nothing here derives
 * one from the other. driver_id is required, and the rest, including headshot_url and
 * permanent_number, default to null.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FavoriteConstructorDriverContributionRow(
    @SerialName("driver_id") val driverId: String,
    val code: String? = null,
    @SerialName("given_name") val givenName: String? = null,
    @SerialName("family_name") val familyName: String? = null,
    @SerialName("permanent_number") val permanentNumber: Int? = null,
    @SerialName("headshot_url") val headshotUrl: String? = null,
    val position: Int? = null,
    val points: Double? = null,
    val percentage: Double? = null,
)
