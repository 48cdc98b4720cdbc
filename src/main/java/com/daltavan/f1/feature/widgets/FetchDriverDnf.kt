package com.daltavan.f1.feature.widgets

import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingDetailRepository

// Loads one driver's detail and records their DNF count in `fetchedDnfs`; any failure is returned as
// Result.failure instead of being thrown.
internal suspend fun fetchDriverDnf(
    repository: StandingDetailRepository,
    standing: DriverStanding,
    localeKey: String,
    fetchedDnfs: MutableMap<String, Int>,
): Result<Unit> = runCatching {
    val detail = repository.loadDriverDetail(standing.driverId, seasonYear = null, localeKey = localeKey)
    // fetchAllDriverDnfs runs these fetches concurrently against one shared map, so each write
    // holds the map's own lock.
    synchronized(fetchedDnfs) { fetchedDnfs[standing.driverId] = detail.dnfs }
}
