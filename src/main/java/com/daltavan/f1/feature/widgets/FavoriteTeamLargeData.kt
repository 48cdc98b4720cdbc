/*
 * Holds one constructor standing, plus lists of driver and constructor standings that default to
 * empty when omitted.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding

data class FavoriteTeamLargeData(
    val standing: ConstructorStanding,
    val drivers: List<DriverStanding> = emptyList(),
    val standings: List<ConstructorStanding> = emptyList()
)
