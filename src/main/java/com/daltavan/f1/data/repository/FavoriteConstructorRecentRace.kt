/*
 * Serializable record of one recent race for a favorite constructor, bundling race details,
 * position, points and per-driver results.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; meetingId, round and raceName are
 * required.
 */
@Serializable
data class FavoriteConstructorRecentRace(
    val meetingId: Int,
    val round: Int,
    val raceName: String,
    val raceDate: String? = null,
    val countryName: String? = null,
    val countryCode: String? = null,
    val position: Int? = null,
    val points: Double = 0.0,
    val driverResults: List<FavoriteConstructorRecentDriverResult> = emptyList(),
)
