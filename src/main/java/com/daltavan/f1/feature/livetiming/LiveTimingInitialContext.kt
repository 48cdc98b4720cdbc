package com.daltavan.f1.feature.livetiming

/**
 * Race context handed to Live Timing.
 */
data class LiveTimingInitialContext(
    val raceName: String,
    val circuitId: String?,
    val circuitName: String,
    val countryName: String?,
    val sessionName: String,
    val sessionType: String = "",
    val startEpoch: Long,
    val endEpoch: Long?,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val meetingId: Int? = null,
    val round: Int? = null,
)
