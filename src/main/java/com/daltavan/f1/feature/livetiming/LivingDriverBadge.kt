package com.daltavan.f1.feature.livetiming

/**
 * One driver on the live card: position (null when unranked), TLA, team colour and the value
 * shown under the name (lap time or gap).
 */
data class LivingDriverBadge(
    val position: Int?,
    val tla: String,
    val colorArgb: Int,
    val bottomValue: String,
)
