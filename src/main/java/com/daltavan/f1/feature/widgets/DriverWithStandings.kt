/*
 * Pairs one driver's standing with a list of standings.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding

internal data class DriverWithStandings(
    val driver: DriverStanding,
    val standings: List<DriverStanding>
)
