/*
 * Serializable per-round input: an id, round number, points total that may be null, a status
 * string and a did-not-finish flag.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.serialization.Serializable

@Serializable
data class TeamMediumRoundSource(
    val id: String,
    val round: Int,
    val totalPoints: Double?,
    val pointsStatus: String,
    val didNotFinish: Boolean,
)
