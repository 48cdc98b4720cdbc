/*
 * Holds optional details of one race session, defaulting to empty strings or nulls, and reports
 * whether any identifying detail is set.
 */
package com.daltavan.f1.notification

data class LivingSessionMetadata(
    val raceName: String = "",
    val circuitId: String? = null,
    val circuitName: String = "",
    val countryName: String? = null,
    val sessionName: String = "",
    val sessionType: String = "",
    val startEpoch: Long? = null,
    val endEpoch: Long? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val meetingId: Int? = null,
    val round: Int? = null,
) {
    /**
     * Blank strings count as unset, and country, end time, coordinates, meeting and round are
     * ignored, so a default instance returns false.
     */
    fun hasWaitingInfo(): Boolean =
        raceName.isNotBlank() ||
            circuitName.isNotBlank() ||
            !circuitId.isNullOrBlank() ||
            sessionName.isNotBlank() ||
            startEpoch != null
}
