package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingDetailRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

// Fetches the DNF count of every driver concurrently and waits for all of them.
internal suspend fun CoroutineScope.fetchAllDriverDnfs(
    drivers: List<DriverStanding>,
    repository: StandingDetailRepository,
    localeKey: String,
    fetchedDnfs: MutableMap<String, Int>,
): List<Result<Unit>> = drivers.map { standing ->
    async { fetchDriverDnf(repository, standing, localeKey, fetchedDnfs) }
}.awaitAll()
