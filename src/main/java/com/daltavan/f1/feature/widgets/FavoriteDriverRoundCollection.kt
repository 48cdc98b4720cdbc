/*
 * Forwards its arguments unchanged, in the same order, to loadFavoriteDriverMediumRounds and
 * returns that list of rounds, adding no logic of its own.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingDetailRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.loadFavoriteDriverRoundCollection(
    standing: DriverStanding,
    seasonYear: Int,
    localeKey: String,
    repository: StandingDetailRepository,
): List<FavoriteDriverMediumRound> {
    return loadFavoriteDriverMediumRounds(
        standing,
        seasonYear,
        localeKey,
        repository,
    )
}
