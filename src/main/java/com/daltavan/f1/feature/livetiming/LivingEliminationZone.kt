package com.daltavan.f1.feature.livetiming

/** Qualifying drop zone: its position label (e.g. "17-19") and up to three drivers in it. */
data class LivingEliminationZone(
    val label: String,
    val drivers: List<LivingDriverBadge>,
)
