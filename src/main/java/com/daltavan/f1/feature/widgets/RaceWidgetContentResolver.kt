/*
 * Builds the content a race widget shows by choosing one race and gathering its sessions, weather,
 * artwork and theme color. resolve and resolveCached pick the race the same way: a race with an
 * active session wins, taking the one whose active session started earliest, and otherwise the
 * first race that has not yet ended. resolve may call the non-cached schedule, detail and weather
 * loaders, tries next season when this season has no race left, and saves its result to
 * RaceWidgetContentCache. resolveCached reads only cached data and saves nothing. Both run on
 * Dispatchers.IO, and the top-level helpers supply race selection, date text and theme color.
 */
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
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.util.GridOneDateFormatter
import java.time.temporal.ChronoUnit

/**
 * Both repositories default to instances built from the given context, so callers can pass their
 * own in place of either default.
 */
internal class RaceWidgetContentResolver(
    context: Context,
    private val repository: ScheduleRepository = ScheduleRepository(context, true),
    private val weatherRepository: WeatherRepository = WeatherRepository(context, true),
) {
    /**
     * Kept so that locale lookup, asset lookup and the cache use the application context rather
     * than the possibly shorter-lived one passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Returns null only when no race qualifies in this season or the next. A failure in
     * loadRaceSchedule is not caught here and reaches the caller, but failures loading the detail
     * or the weather only leave those parts empty.
     */
    suspend fun resolve(now: Instant = Instant.now()): RaceWidgetContent? = withContext(Dispatchers.IO) {
        val languageCode = GridOneLocale.currentBackendLocaleKey(appContext)
        // The season comes from the system clock, not from now, so passing a different now does
        // not change which schedule is loaded.
        val currentYear = Year.now().value
        val schedule = repository.loadRaceSchedule(currentYear, languageCode)
        // Prefer the race whose live session started earliest; otherwise the next race, falling back to next season.
        val activePair = schedule
            .mapNotNull { candidate -> candidate.activeSession(now)?.let { candidate to it } }
            .minByOrNull { it.second.start ?: Instant.MAX }
        // Fallback order: the live race, then the next race this season, then the next race in
        // next year's schedule. Example: when every race this season has ended before now, the
        // currentYear + 1 schedule is loaded.
        val race = activePair?.first
            ?: schedule.nextRaceForWidgets(now)
            ?: repository.loadRaceSchedule(currentYear + 1, languageCode).nextRaceForWidgets(now)
            ?: return@withContext null
        // Reuses the session already found for a live race. A race chosen by fallback has its
        // active session checked again here.
        val activeSession = activePair?.takeIf { it.first.id == race.id }?.second
            ?: race.activeSession(now)
        // The cached detail is tried before a fresh load, and any exception becomes null, so the
        // widget falls back to the summary's sessions.
        val raceDetail = runCatching {
            repository.loadCachedRaceDetail(race.meetingId, languageCode)
                ?: repository.loadRaceDetail(race.meetingId, languageCode)
        }.getOrNull()
        // Weather runs in the opposite order to the detail: a fresh load first, then the cached
        // forecast when that load fails or returns null. No detail means no weather.
        val weather = raceDetail?.let { detail ->
            runCatching { weatherRepository.loadRaceWeather(detail, languageCode) }.getOrNull()
                ?: weatherRepository.loadCachedRaceWeather(detail, languageCode)
        }
        val sessions = raceDetail?.sessions ?: race.sessions
        // The country falls back to the race name, and each image falls back to the default small
        // widget item's image when no circuit-specific resource is found. The content is saved to
        // the cache only after it is fully built.
        RaceWidgetContent(
            raceName = race.raceName,
            circuitName = race.circuitName,
            countryName = race.countryName ?: race.raceName,
            dateText = widgetRaceDateRangeText(race, languageCode),
            flagImageRes = DesignAssets.countryFlagResourceId(
                context = appContext,
                countryName = race.countryName,
                countryCode = race.countryCode,
            ),
            trackImageRes = DesignAssets.widgetTrackResourceId(
                context = appContext,
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ) ?: raceTrackSmallWidgetItem().imageRes,
            heroTrackImageRes = DesignAssets.trackResourceId(
                context = appContext,
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ) ?: raceHeroSmallWidgetItem().imageRes,
            raceStart = race.start,
            themeColor = resolvedCircuitWidgetThemeColor(
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ),
            activeSessionName = activeSession?.sessionName,
            activeSessionType = activeSession?.normalizedType,
            activeSessionEnd = activeSession?.resolvedEnd,
            nextSessionName = race.nextSession(now)?.sessionName,
            isLive = activeSession != null,
            sessions = sessions.mapNotNull { session ->
                val start = session.start ?: return@mapNotNull null
                // Sessions without a start were skipped just above. weatherCode is null when no
                // forecast matches this session's id.
                RaceWidgetSessionContent(
                    id = session.id,
                    sessionName = session.sessionName,
                    sessionType = session.normalizedType,
                    start = start,
                    end = session.resolvedEnd,
                    weatherCode = weather?.sessionForecasts?.get(session.id)?.weatherCode,
                )
            },
            circuitId = race.circuitId,
            roundNumber = race.round,
        ).also { content ->
            RaceWidgetContentCache.save(appContext, content)
        }
    }

    /**
     * Cache-only variant: it returns null when the cached schedule is missing, does not try next
     * season, and does not write to RaceWidgetContentCache.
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
            ?: schedule.nextRaceForWidgets(now)
            ?: return@withContext null
        val activeSession = activePair?.takeIf { it.first.id == race.id }?.second
            ?: race.activeSession(now)
        // Only cached detail and cached weather are used, and no failure is caught around these
        // calls.
        val raceDetail = repository.loadCachedRaceDetail(race.meetingId, languageCode)
        val weather = raceDetail?.let { weatherRepository.loadCachedRaceWeather(it, languageCode) }
        val sessions = raceDetail?.sessions ?: race.sessions
        RaceWidgetContent(
            raceName = race.raceName,
            circuitName = race.circuitName,
            countryName = race.countryName ?: race.raceName,
            dateText = widgetRaceDateRangeText(race, languageCode),
            flagImageRes = DesignAssets.countryFlagResourceId(
                context = appContext,
                countryName = race.countryName,
                countryCode = race.countryCode,
            ),
            trackImageRes = DesignAssets.widgetTrackResourceId(
                context = appContext,
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ) ?: raceTrackSmallWidgetItem().imageRes,
            heroTrackImageRes = DesignAssets.trackResourceId(
                context = appContext,
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ) ?: raceHeroSmallWidgetItem().imageRes,
            raceStart = race.start,
            themeColor = resolvedCircuitWidgetThemeColor(
                circuitId = race.circuitId,
                circuitName = race.circuitName,
                raceName = race.raceName,
                countryName = race.countryName,
            ),
            activeSessionName = activeSession?.sessionName,
            activeSessionType = activeSession?.normalizedType,
            activeSessionEnd = activeSession?.resolvedEnd,
            nextSessionName = race.nextSession(now)?.sessionName,
            isLive = activeSession != null,
            sessions = sessions.mapNotNull { session ->
                val start = session.start ?: return@mapNotNull null
                RaceWidgetSessionContent(
                    id = session.id,
                    sessionName = session.sessionName,
                    sessionType = session.normalizedType,
                    start = start,
                    end = session.resolvedEnd,
                    weatherCode = weather?.sessionForecasts?.get(session.id)?.weatherCode,
                )
            },
            circuitId = race.circuitId,
            roundNumber = race.round,
        )
    }
}

/**
 * Sorts by start and returns the first race that has not ended. Without an end time a race is
 * assumed to last three hours. Example: a race starting at 14:00 with no end qualifies until
 * 17:00, including exactly at 17:00, because only an end strictly before now excludes it.
 */
internal fun List<RaceSummary>.nextRaceForWidgets(now: Instant): RaceSummary? {
    return sortedBy { it.start }.firstOrNull { race ->
        val raceEnd = race.end ?: race.start.plus(3, ChronoUnit.HOURS)
        !raceEnd.isBefore(now)
    }
}

/**
 * The range runs from two days before the race start to the start itself. Example: a start on
 * Sunday gives a Friday to Sunday range, formatted for localeKey.
 */
internal fun widgetRaceDateRangeText(
    race: RaceSummary,
    localeKey: String,
): String {
    return GridOneDateFormatter.scheduleDateRange(
        start = race.start.minus(2, ChronoUnit.DAYS),
        end = race.start,
        localeKey = localeKey,
    )
}

/**
 * Returns only the mid value of the catalog's circuit theme, as a Long color.
 */
internal fun resolvedCircuitWidgetThemeColor(
    circuitId: String?,
    circuitName: String,
    raceName: String? = null,
    countryName: String? = null,
): Long {
    return F1EntityCatalog.circuitTheme(
        circuitId = circuitId,
        circuitName = circuitName,
        raceName = raceName,
        countryName = countryName,
    ).mid
}
