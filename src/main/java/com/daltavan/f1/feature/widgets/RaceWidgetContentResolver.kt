package com.daltavan.f1.feature.widgets

import android.content.Context
import com.daltavan.f1.data.repository.ScheduleRepository
import com.daltavan.f1.data.weather.WeatherRepository
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.util.GridOneLocale
import java.time.Instant
import java.time.Year
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class RaceWidgetContentResolver(
    context: Context,
    private val repository: ScheduleRepository = ScheduleRepository(context, true),
    private val weatherRepository: WeatherRepository = WeatherRepository(context, true),
) {
    /**
     * The application context is kept so the resolver does not hold on to a shorter-lived context
     * passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Loads fresh data where it can and saves the result with RaceWidgetContentCache, so a later
     * resolveCached call can reuse it. Returns null only when neither this season nor the next
     * yields a race.
     */
    suspend fun resolve(now: Instant = Instant.now()): RaceWidgetContent? = withContext(Dispatchers.IO) {
        val languageCode = GridOneLocale.currentBackendLocaleKey(appContext)
        // The season comes from the system clock and not from `now`, so passing a different `now`
        // still loads the current year's schedule.
        val currentYear = Year.now().value
        val schedule = repository.loadRaceSchedule(currentYear, languageCode)
        // Prefer the race whose live session started earliest; otherwise the next race, falling back to next season.
        val activePair = schedule
            .mapNotNull { candidate -> candidate.activeSession(now)?.let { candidate to it } }
            .minByOrNull { it.second.start ?: Instant.MAX }
        // Order matters here: an active race wins, then the next race this season, then the first
        // one next season.
        val race = activePair?.first
            ?: nextRaceForWidgets(schedule, now)
            ?: nextRaceForWidgets(repository.loadRaceSchedule(currentYear + 1, languageCode), now)
            ?: return@withContext null
        // When the race came from activePair, its session is reused. Otherwise the chosen race is
        // asked directly, which also covers a next-season race that was not in `schedule`.
        val activeSession = activePair?.takeIf { it.first.id == race.id }?.second
            ?: race.activeSession(now)
        // A cached detail is preferred over a network load. Any failure yields null, and the
        // widget then falls back to the schedule's own sessions.
        val raceDetail = runCatching {
            repository.loadCachedRaceDetail(race.meetingId, languageCode)
                ?: repository.loadRaceDetail(race.meetingId, languageCode)
        }.getOrNull()
        // Weather runs the opposite way from detail: a fresh load first, and the cached forecast
        // only when that throws or returns null.
        val weather = raceDetail?.let { detail ->
            runCatching { weatherRepository.loadRaceWeather(detail, languageCode) }.getOrNull()
                ?: weatherRepository.loadCachedRaceWeather(detail, languageCode)
        }
        val sessions = raceDetail?.sessions ?: race.sessions
        RaceWidgetContent(
            raceName = race.raceName,
            circuitName = race.circuitName,
            countryName = race.countryName ?: race.raceName,
            raceDateRange = widgetRaceDateRangeText(race, languageCode),
            flagResourceId = DesignAssets.countryFlagResourceId(
                context = appContext,
                countryName = race.countryName,
                countryCode = race.countryCode,
            ),
            circuitOutlineResourceId = DesignAssets.widgetTrackResourceId(
                context = appContext,
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ) ?: raceTrackSmallWidgetItem().accentImageRes,
            heroTrackResourceId = DesignAssets.trackResourceId(
                context = appContext,
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ) ?: raceHeroSmallWidgetItem().accentImageRes,
            raceStart = race.start,
            circuitThemeColor = resolvedCircuitWidgetThemeColor(
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ),
            activeSessionName = activeSession?.sessionName,
            activeSessionType = activeSession?.normalizedType,
            activeSessionEnd = activeSession?.resolvedEnd,
            nextSessionName = race.nextSession(now)?.sessionName,
            isWeekend = activeSession != null,
            sessions = sessions.mapNotNull { session ->
                val start = session.start ?: return@mapNotNull null
                // Sessions without a start time are dropped, so the widget list can be shorter
                // than the race's sessions.
                RaceWidgetSessionContent(
                    id = session.id,
                    sessionName = session.sessionName,
                    sessionType = session.normalizedType,
                    startTime = start,
                    endTime = session.resolvedEnd,
                    weatherCode = weather?.sessionForecasts?.get(session.id)?.weatherCode,
                )
            },
            circuitPainterId = race.circuitId,
            raceRound = race.round,
        ).also { content ->
            RaceWidgetContentCache.save(appContext, content)
        }
    }

    /**
     * Reads only cached data and never saves, so it cannot overwrite the cache with partial
     * content. It has no next-season fallback, and it returns null when this year's schedule is
     * not cached.
     */
    suspend fun resolveCached(now: Instant = Instant.now()): RaceWidgetContent? = withContext(Dispatchers.IO) {
        val languageCode = GridOneLocale.currentBackendLocaleKey(appContext)
        val currentYear = Year.now().value
        val schedule = repository.loadCachedRaceSchedule(currentYear, languageCode)
            ?: return@withContext null
        // Prefer the race whose live session started earliest; otherwise the next race.
        val activePair = schedule
            .mapNotNull { candidate -> candidate.activeSession(now)?.let { candidate to it } }
            .minByOrNull { it.second.start ?: Instant.MAX }
        val race = activePair?.first
            ?: nextRaceForWidgets(schedule, now)
            ?: return@withContext null
        val activeSession = activePair?.takeIf { it.first.id == race.id }?.second
            ?: race.activeSession(now)
        // No network here: a missing cached detail means schedule sessions and no weather.
        val raceDetail = repository.loadCachedRaceDetail(race.meetingId, languageCode)
        val weather = raceDetail?.let { weatherRepository.loadCachedRaceWeather(it, languageCode) }
        val sessions = raceDetail?.sessions ?: race.sessions
        RaceWidgetContent(
            raceName = race.raceName,
            circuitName = race.circuitName,
            countryName = race.countryName ?: race.raceName,
            raceDateRange = widgetRaceDateRangeText(race, languageCode),
            flagResourceId = DesignAssets.countryFlagResourceId(
                context = appContext,
                countryName = race.countryName,
                countryCode = race.countryCode,
            ),
            circuitOutlineResourceId = DesignAssets.widgetTrackResourceId(
                context = appContext,
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ) ?: raceTrackSmallWidgetItem().accentImageRes,
            heroTrackResourceId = DesignAssets.trackResourceId(
                context = appContext,
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ) ?: raceHeroSmallWidgetItem().accentImageRes,
            raceStart = race.start,
            circuitThemeColor = resolvedCircuitWidgetThemeColor(
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ),
            activeSessionName = activeSession?.sessionName,
            activeSessionType = activeSession?.normalizedType,
            activeSessionEnd = activeSession?.resolvedEnd,
            nextSessionName = race.nextSession(now)?.sessionName,
            isWeekend = activeSession != null,
            sessions = sessions.mapNotNull { session ->
                val start = session.start ?: return@mapNotNull null
                RaceWidgetSessionContent(
                    id = session.id,
                    sessionName = session.sessionName,
                    sessionType = session.normalizedType,
                    startTime = start,
                    endTime = session.resolvedEnd,
                    weatherCode = weather?.sessionForecasts?.get(session.id)?.weatherCode,
                )
            },
            circuitPainterId = race.circuitId,
            raceRound = race.round,
        )
    }
}
