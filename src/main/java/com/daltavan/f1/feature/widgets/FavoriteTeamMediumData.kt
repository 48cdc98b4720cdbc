/*
 * Holds one constructor standing with driver standings that default to empty, round sources that
 * default to null, and a round total that defaults to 24.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding

data class FavoriteTeamMediumData(
    val standing: ConstructorStanding,
    val drivers: List<DriverStanding> = emptyList(),
    val roundSources: List<TeamMediumRoundSource>? = null,
    val totalRounds: Int = 24
)
