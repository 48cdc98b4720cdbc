/*
 * Decodes one circuit record from a serialized row whose snake_case keys are mapped onto Kotlin
 * properties, including a nested track outline object.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a key that is absent or explicitly null
 * decodes to null instead of failing. The short keys lat and lng fill latitude and longitude.
 */
@Serializable
data class CircuitRow(
    @SerialName("circuit_id") val circuitId: String? = null,
    @SerialName("circuit_name") val circuitName: String? = null,
    @SerialName("locality") val locality: String? = null,
    @SerialName("country") val country: String? = null,
    @SerialName("circuit_type") val circuitType: String? = null,
    @SerialName("circuit_image_url") val circuitImageUrl: String? = null,
    @SerialName("circuit_length") val circuitLength: Double? = null,
    @SerialName("number_of_corners") val numberOfCorners: Int? = null,
    @SerialName("lap_record") val lapRecord: String? = null,
    @SerialName("lap_record_year") val lapRecordYear: Int? = null,
    @SerialName("lap_record_driver_given_name") val lapRecordDriverGivenName: String? = null,
    @SerialName("lap_record_driver_family_name") val lapRecordDriverFamilyName: String? = null,
    @SerialName("lat") val latitude: Double? = null,
    @SerialName("lng") val longitude: Double? = null,
    @SerialName("track_outline") val trackOutline: TrackOutlineRow? = null,
)
