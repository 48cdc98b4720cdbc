/*
 * Returns a copy of a driver standing whose DNF count comes from the repository's driver detail
 * for the given season and locale.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingDetailRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.enrichDriverDnfs(
    standing: DriverStanding,
    repository: StandingDetailRepository,
    seasonYear: Int?,
    localeKey: String,
): DriverStanding {
    // Keeps the standing's own DNF count when the detail lookup fails.
    val dnfCount = runCatching {
        repository.loadDriverDetail(standing.driverId, seasonYear, localeKey).dnfs
    }.onFailure { if (it is CancellationException) throw it }.getOrNull() ?: standing.dnfs
    return standing.copy(dnfs = dnfCount)
}
