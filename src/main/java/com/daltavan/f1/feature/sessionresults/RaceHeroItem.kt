/*
 * Draws the race hero header from fixed race and circuit details, along with a fastest-lap entry
 * taken from the active results.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.daltavan.f1.data.repository.SessionResult

internal class RaceHeroItem(
    private val raceName: String,
    private val round: Int,
    private val circuitId: String,
    private val circuitName: String,
    private val countryName: String,
    private val countryCode: String?,
    private val activeResults: List<SessionResult>,
) {
    @Composable
    operator fun invoke(
        item: LazyItemScope,
    ) {
        // fastestLapResult runs again on every recomposition, so the hero always reflects the
        // current activeResults list.
        RaceSessionResultsHero(
            raceName = raceName,
            round = round,
            circuitId = circuitId,
            circuitName = circuitName,
            countryName = countryName,
            countryCode = countryCode,
            fastestLapResult = fastestLapResult(activeResults),
        )
    }
}
