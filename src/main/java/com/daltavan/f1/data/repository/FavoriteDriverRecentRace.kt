/*
 * Describes one race entry with its result; only meetingId, round and raceName must be given.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * Fields with null defaults may be missing from decoded input and then take null.
 */
@Serializable
data class FavoriteDriverRecentRace(
    val meetingId: Int,
    val round: Int,
    val raceName: String,
    val raceDate: String? = null,
    val countryName: String? = null,
    val countryCode: String? = null,
    val position: Int? = null,
    val positionText: String? = null,
    val points: Double? = null,
    val status: String? = null,
)
