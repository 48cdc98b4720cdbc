package com.daltavan.f1.feature.schedule

import com.daltavan.f1.data.repository.RaceSummary

/** Click handler for a row in the past-races section. */
internal class PastRaceClickCallback(
    private val onRaceClick: (RaceSummary) -> Unit,
    private val race: RaceSummary,
) : () -> Unit {
    /**
     * Each call passes the race fixed at construction to onRaceClick.
     */
    override fun invoke() {
        onRaceClick(race)
    }
}
