/*
 * Binds one driver standing to the click callback, so a no-argument call reports that standing.
 */
package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.DriverStanding

class DriverRowClick(
    private val onDriverClick: (DriverStanding) -> Unit,
    private val standing: DriverStanding,
) : () -> Unit {
    override fun invoke() {
        onDriverClick(standing)
    }
}
