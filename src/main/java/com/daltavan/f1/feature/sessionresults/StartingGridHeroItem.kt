/*
 * Holds race and circuit details given at construction and draws them as the starting-grid hero
 * inside a lazy list item. Every field passes unchanged to StartingGridHero.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.daltavan.f1.data.repository.SessionResult

internal class StartingGridHeroItem(
    private val raceName: String,
    private val round: Int,
    private val countryName: String,
    private val countryCode: String?,
    private val circuitId: String?,
    private val circuitName: String?,
    private val fastestLap: SessionResult?,
) {
    /**
     * As a LazyItemScope extension, this can only be called from a lazy list item's content.
     */
    @Composable
    fun LazyItemScope.Content() {
        StartingGridHero(
            raceName = raceName,
            round = round,
            countryName = countryName,
            countryCode = countryCode,
            circuitId = circuitId,
            circuitName = circuitName,
            fastestLap = fastestLap,
        )
    }
}
