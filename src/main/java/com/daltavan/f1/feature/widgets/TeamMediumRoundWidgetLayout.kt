/*
 * Per-round display values: id, round label text, a status and a float fill fraction; unlike the
 * two types above, it is not serializable.
 */
package com.daltavan.f1.feature.widgets

data class TeamMediumRoundWidgetLayout(
    val id: String,
    val roundText: String,
    val status: TeamMediumRoundStatus,
    val fillFraction: Float,
)
