package com.daltavan.f1.ui

import android.content.Context
import android.net.Uri
import com.daltavan.f1.data.repository.ScheduleRepository
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.data.repository.StandingsSnapshot
import com.daltavan.f1.util.GridOneLocale

/** Cached standings first, then the network; null when neither has them. */
private suspend fun widgetStandings(context: Context): StandingsSnapshot? {
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    val repository = StandingsRepository(context, true)
    return repository.loadCachedStandings(localeKey = localeKey)
        ?: runCatching { repository.loadStandings(localeKey = localeKey) }.getOrNull()
}

/** driver_detail route for the driver a widget link names, or null when that driver is unknown. */
internal suspend fun resolveWidgetDriverDetailRoute(context: Context, driverId: String): String? {
    val standing = widgetStandings(context)?.drivers?.firstOrNull { it.driverId == driverId } ?: return null
    return driverDetailRoute(standing)
}

/** constructor_detail route for the team a widget link names, or null when that team is unknown. */
internal suspend fun resolveWidgetConstructorDetailRoute(context: Context, teamId: String): String? {
    val standing = widgetStandings(context)?.constructors?.firstOrNull { it.teamId == teamId } ?: return null
    return constructorDetailRoute(standing)
}

/** race_detail route for the meeting (by meeting id or circuit id) a widget link names, or null. */
internal suspend fun resolveWidgetRaceDetailRoute(context: Context, id: String): String? {
    val localeKey = GridOneLocale.currentBackendLocaleKey(context)
    val repository = ScheduleRepository(context, true)
    val races = repository.loadCachedRaceSchedule(localeKey = localeKey)
        ?: runCatching { repository.loadRaceSchedule(localeKey = localeKey) }.getOrNull()
        ?: return null
    val race = races.firstOrNull { it.meetingId.toString() == id || it.circuitId == id } ?: return null
    return "race_detail/" + race.meetingId + "/" + race.sessionId + "/" + Uri.encode(race.raceName)
}
