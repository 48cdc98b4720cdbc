/*
 * Holds one driver's standing with optional round sources, a round total defaulting to 24, and
 * other standings.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding

internal data class FavoriteDriverMediumData(
    val standing: DriverStanding,
    val roundSources: List<TeamMediumRoundSource>?,
    val totalRounds: Int = 24,
    val standings: List<DriverStanding> = emptyList(),
)
