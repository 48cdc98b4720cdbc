package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingDetailRepository
import kotlin.Result
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/**
 * 最愛車隊車手積分詳細資料併發載入。
 */
internal suspend fun CoroutineScope.loadFavoriteDriverStandings(
    rawFavoriteTeamDrivers: List<DriverStanding>,
    detailRepo: StandingDetailRepository,
    localeKey: String,
    fetchedDnfs: MutableMap<String, Int>,
): List<Result<Unit>> =
    rawFavoriteTeamDrivers.map { standing ->
        async { fetchDriverDnf(detailRepo, standing, localeKey, fetchedDnfs) }
    }.awaitAll()
