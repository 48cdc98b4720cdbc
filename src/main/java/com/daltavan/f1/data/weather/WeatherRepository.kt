/*
 * Loads race weekend weather by asking Open-Meteo first and OpenWeatherMap second, then turns each
 * forecast into one race card plus weather for each session. Raw Open-Meteo arrays become
 * CurrentSample, HourlySample and DailySample values. raceCard, nearestHourWeather and weatherFor
 * then pick the sample closest to each session start. Results are saved as JSON strings, under a
 * key built from the meeting, circuit and locale, in two places: a process-wide in-memory map and
 * SharedPreferences. A previously cached result is only returned when coordinates are missing or
 * both providers give nothing.
 */
package com.daltavan.f1.data.weather

import android.content.Context
import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.SessionType
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlin.math.abs
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class WeatherRepository(
    context: Context? = null,
    private val enableLocalCache: Boolean = true,
    private val service: OpenMeteoWeatherService = OpenMeteoWeatherService(),
    private val openWeatherService: OpenWeatherMapService = OpenWeatherMapService(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    // Only the application context is kept. When it is null the SharedPreferences layer is skipped
    // and only the in-memory map is used.
    private val appContext = context?.applicationContext

    suspend fun loadRaceWeather(
        detail: RaceDetailSummary,
        localeKey: String,
    ): RaceWeatherDetail? {
        // The cache is read before any network call, so that value is still there as the last
        // fallback when both providers fail.
        val cached = if (enableLocalCache) loadCachedRaceWeather(detail, localeKey) else null
        val latitude = detail.race.latitude ?: return cached
        val longitude = detail.race.longitude ?: return cached
        val meteoDetail = runCatching {
            val response = service.forecast(latitude, longitude)
            // Open-Meteo times are local date-times with no offset, so this zone is needed to turn
            // them into instants. A missing timezone falls back to "UTC", and an id ZoneId rejects
            // falls back to ZoneOffset.UTC.
            val zoneId = runCatching { ZoneId.of(response.timezone ?: "UTC") }.getOrElse { ZoneOffset.UTC }
            val hourly = hourlySamples(response.hourly, zoneId, localeKey)
            val daily = dailySamples(response.daily, localeKey)
            val current = currentSample(response.current, zoneId, localeKey)
            // For each session an hourly sample is used first, with that day's min/max added. A
            // daily sample is used next. Sessions with no start, or with neither kind of sample,
            // are left out of the map.
            val sessionWeather = detail.orderedSessions.mapNotNull { summary ->
                val start = summary.start ?: return@mapNotNull null
                val day = weatherFor(daily, start, zoneId)
                val hour = nearestHourWeather(hourly, start, zoneId)
                val sessionValue = when {
                    hour != null -> hour.toRaceSessionWeather(summary.id, day)
                    day != null -> day.toRaceSessionWeather(summary.id)
                    else -> null
                } ?: return@mapNotNull null
                summary.id to sessionValue
            }.toMap()

            // takeIf turns a result with no race card and no sessions into null, so an empty
            // Open-Meteo answer falls through to OpenWeatherMap instead of being cached.
            RaceWeatherDetail(
                raceCard = raceCard(detail, current, hourly, daily, zoneId),
                sessions = sessionWeather,
            ).takeIf { it.raceCard != null || it.sessions.isNotEmpty() }
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()
        // Only a non-null provider result overwrites the cache. A failed refresh never erases a
        // good stored value.
        if (meteoDetail != null) {
            if (enableLocalCache) saveCachedRaceWeather(detail, localeKey, meteoDetail)
            return meteoDetail
        }

        // Fall back to OpenWeatherMap when Open-Meteo yields nothing usable.
        return runCatching {
            val response = openWeatherService.forecast(latitude, longitude, localeKey)
            parseOpenWeatherDetail(detail, response, localeKey)
        }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.also { linked ->
            if (enableLocalCache) saveCachedRaceWeather(detail, localeKey, linked)
        } ?: cached
    }

    suspend fun loadCurrentWeather(
        latitude: Double,
        longitude: Double,
        localeKey: String,
    ): RaceWeatherCard? {
        // A card is only built when the response has a current block. Without one this yields null
        // and the OpenWeatherMap fallback runs.
        val meteoCard = runCatching {
            val response = service.forecast(latitude, longitude)
            val zoneId = runCatching { ZoneId.of(response.timezone ?: "UTC") }.getOrElse { ZoneOffset.UTC }
            val current = currentSample(response.current, zoneId, localeKey) ?: return@runCatching null
            val hourly = hourlySamples(response.hourly, zoneId, localeKey)
            // The hour nearest to now fills fields that the current block lacks. Precipitation
            // probability can only come from it.
            val nearestHour = nearestHourWeather(hourly, Instant.now(), zoneId)

            RaceWeatherCard(
                source = RaceWeatherSource.Current,
                weatherCode = current.weatherCode,
                condition = current.condition,
                temperatureCelsius = current.temperatureCelsius ?: 0.0,
                apparentTemperatureCelsius = current.apparentTemperatureCelsius ?: current.temperatureCelsius ?: 0.0,
                temperatureMinCelsius = null,
                temperatureMaxCelsius = null,
                windSpeedKmh = current.windSpeedKmh ?: nearestHour?.windSpeedKmh,
                windDirectionDegrees = current.windDirectionDegrees ?: nearestHour?.windDirectionDegrees,
                precipitationProbability = nearestHour?.precipitationProbability,
                precipitationMm = current.precipitationMm ?: nearestHour?.precipitationMm,
                humidityPercent = current.humidityPercent ?: nearestHour?.humidityPercent,
            )
        }.getOrNull()
        if (meteoCard != null) return meteoCard

        return runCatching {
            val response = openWeatherService.currentWeather(latitude, longitude, localeKey)
            // A response with no main block gives no card at all.
            val main = response.main ?: return@runCatching null
            // The first OpenWeatherMap condition id is turned into a WMO-style code, so both
            // providers share weatherCondition for their text.
            val weatherCode = response.weather.firstOrNull()?.id?.let(::mapOpenWeatherIdToWmoCode)
            RaceWeatherCard(
                source = RaceWeatherSource.Current,
                weatherCode = weatherCode,
                condition = weatherCondition(weatherCode, localeKey),
                temperatureCelsius = main.temp,
                apparentTemperatureCelsius = main.feelsLike ?: main.temp,
                temperatureMinCelsius = main.tempMin,
                temperatureMaxCelsius = main.tempMax,
                precipitationProbability = null,
                precipitationMm = null,
                windSpeedKmh = response.wind?.speed?.times(3.6),
                windDirectionDegrees = response.wind?.deg,
                humidityPercent = main.humidity,
            )
        }.getOrNull()
    }

    // Turns an OpenWeatherMap forecast list into session weather plus a race card. It returns null
    // when the list is empty or when neither part can be built.
    private fun parseOpenWeatherDetail(
        detail: RaceDetailSummary,
        response: OpenWeatherForecastResponse,
        localeKey: String,
    ): RaceWeatherDetail? {
        val rows = response.list
        if (rows.isEmpty()) return null
        // city.timezone is an offset in seconds. For example 7200 gives +02:00, and a missing
        // value gives UTC. It decides which rows count as the same local day.
        val zoneOffset = ZoneOffset.ofTotalSeconds(response.city?.timezone ?: 0)
        val sessions = detail.orderedSessions.mapNotNull { summary ->
            val target = summary.start ?: return@mapNotNull null
            // The row closest in whole minutes to the session start wins, and on a tie minByOrNull
            // keeps the earlier row in the list. Example: with a start at 14:00 and rows at 12:00
            // and 15:00, the 15:00 row wins (60 min against 120).
            val sample = rows.minByOrNull { row ->
                abs(Duration.between(Instant.ofEpochSecond(row.dt), target).toMinutes())
            } ?: return@mapNotNull null
            // A session whose nearest row is more than six hours away gets no entry.
            if (Duration.between(Instant.ofEpochSecond(sample.dt), target).abs() > Duration.ofHours(6)) {
                return@mapNotNull null
            }
            val date = target.atZone(zoneOffset).toLocalDate()
            // Every row on the session's local date is gathered, so min/max cover the whole day
            // and not just the chosen slot. When the day gives no values, the chosen row's own
            // min/max are used.
            val daySamples = rows.filter { row ->
                Instant.ofEpochSecond(row.dt).atZone(zoneOffset).toLocalDate() == date
            }
            val weatherCode = sample.weather.firstOrNull()?.id?.let(::mapOpenWeatherIdToWmoCode)
            summary.id to RaceSessionWeather(
                sessionId = summary.id,
                weatherCode = weatherCode,
                condition = weatherCondition(weatherCode, localeKey),
                temperatureCelsius = sample.main.temp,
                apparentTemperatureCelsius = sample.main.feelsLike ?: sample.main.temp,
                temperatureMinCelsius = daySamples.mapNotNull { it.main.tempMin }.minOrNull() ?: sample.main.tempMin,
                temperatureMaxCelsius = daySamples.mapNotNull { it.main.tempMax }.maxOrNull() ?: sample.main.tempMax,
                precipitationProbability = sample.pop?.times(100)?.toInt(),
                precipitationMm = sample.rain?.threeHour,
                humidityPercent = sample.main.humidity,
                windSpeedKmh = sample.wind?.speed?.times(3.6),
                windDirectionDegrees = sample.wind?.deg,
                isHourlyForecast = true,
            )
        }.toMap()

        val raceCard = openWeatherRaceCard(detail, rows, zoneOffset, localeKey)
        return RaceWeatherDetail(raceCard, sessions).takeIf { it.raceCard != null || it.sessions.isNotEmpty() }
    }

    // Builds the race card from the session whose normalized type is Race. It returns null when
    // there is no such session or when the nearest row is more than twelve hours from its start.
    private fun openWeatherRaceCard(
        detail: RaceDetailSummary,
        rows: List<OpenWeatherSampleRow>,
        zoneOffset: ZoneOffset,
        localeKey: String,
    ): RaceWeatherCard? {
        val raceSession = detail.orderedSessions.firstOrNull { it.normalizedType == SessionType.Race } ?: return null
        // When the race session has no start, the race's own start is used, so the card can still
        // be built.
        val target = raceSession.start ?: detail.race.start
        val sample = rows.minByOrNull { row ->
            abs(Duration.between(Instant.ofEpochSecond(row.dt), target).toMinutes())
        } ?: return null
        if (Duration.between(Instant.ofEpochSecond(sample.dt), target).abs() > Duration.ofHours(12)) {
            return null
        }
        val date = target.atZone(zoneOffset).toLocalDate()
        val daySamples = rows.filter { row ->
            Instant.ofEpochSecond(row.dt).atZone(zoneOffset).toLocalDate() == date
        }
        val weatherCode = sample.weather.firstOrNull()?.id?.let(::mapOpenWeatherIdToWmoCode)
        return RaceWeatherCard(
            source = if (raceSession.isLive(Instant.now())) RaceWeatherSource.Current else RaceWeatherSource.Hourly,
            weatherCode = weatherCode,
            condition = weatherCondition(weatherCode, localeKey),
            temperatureCelsius = sample.main.temp,
            apparentTemperatureCelsius = sample.main.feelsLike ?: sample.main.temp,
            temperatureMinCelsius = daySamples.mapNotNull { it.main.tempMin }.minOrNull() ?: sample.main.tempMin,
            temperatureMaxCelsius = daySamples.mapNotNull { it.main.tempMax }.maxOrNull() ?: sample.main.tempMax,
            precipitationProbability = daySamples.mapNotNull { it.pop }.maxOrNull()?.times(100)?.toInt() ?: sample.pop?.times(100)?.toInt(),
            precipitationMm = sample.rain?.threeHour,
            humidityPercent = sample.main.humidity,
            windSpeedKmh = sample.wind?.speed?.times(3.6),
            windDirectionDegrees = sample.wind?.deg,
        )
    }

    // Reads the in-memory map first, then SharedPreferences. A value found in preferences is
    // copied into memory so later reads skip the disk.
    fun loadCachedRaceWeather(
        detail: RaceDetailSummary,
        localeKey: String,
    ): RaceWeatherDetail? {
        if (!enableLocalCache) return null
        val key = raceWeatherCacheKey(detail, localeKey)
        // A memory hit returns straight away. If that string fails to decode, the result is null
        // and preferences are not checked.
        memoryWeatherCache[key]?.let { rawCache ->
            return runCatching {
                json.decodeFromString<RaceWeatherDetail>(rawCache)
            }.getOrNull()
        }
        // With no context there is no preferences layer, so a memory miss ends here.
        val context = appContext ?: return null

        return runCatching {
            val stored = context
                .getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                .getString(key, null)
                ?: return@runCatching null
            memoryWeatherCache[key] = stored
            json.decodeFromString<RaceWeatherDetail>(stored)
        }.getOrNull()
    }

    private fun saveCachedRaceWeather(
        detail: RaceDetailSummary,
        localeKey: String,
        weather: RaceWeatherDetail,
    ) {
        // If encoding fails nothing is stored and nothing is replaced.
        val encoded = runCatching { json.encodeToString(weather) }.getOrNull() ?: return
        val key = raceWeatherCacheKey(detail, localeKey)
        // Memory is updated before preferences, so reads in the same process see the new value
        // even when there is no context. apply() writes to disk asynchronously.
        memoryWeatherCache[key] = encoded
        appContext?.let { context ->
            runCatching {
                context
                    .getSharedPreferences(CACHE_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(key, encoded)
                    .apply()
            }
        }
    }

    // The key holds the schema version, meeting id, circuit id and locale, so each language is
    // cached separately. Example: schema 1, meetingId 1234, a blank circuitId and locale "en" give
    // "race-weather-v1-1234-1234-en". The meeting id repeats because it stands in for the circuit.
    private fun raceWeatherCacheKey(
        detail: RaceDetailSummary,
        localeKey: String,
    ): String {
        val identity = detail.race.circuitId?.takeIf { it.isNotBlank() } ?: detail.race.meetingId.toString()
        return "race-weather-v$CACHE_SCHEMA-${detail.race.meetingId}-$identity-$localeKey"
    }

    // Open-Meteo's current block in domain form. instant is null when the time is missing or
    // cannot be parsed, while the other fields are still kept. condition is the localized text
    // worked out when the sample is built.
    private data class CurrentSample(
        val instant: Instant?,
        val weatherCode: Int?,
        val condition: String,
        val temperatureCelsius: Double?,
        val apparentTemperatureCelsius: Double?,
        val precipitationMm: Double?,
        val humidityPercent: Int?,
        val windSpeedKmh: Double?,
        val windDirectionDegrees: Int?,
    )

    // One hourly Open-Meteo slot taken from the parallel arrays at a single index. instant is
    // never null here because slots whose time cannot be parsed are dropped.
    private data class HourlySample(
        val instant: Instant,
        val weatherCode: Int?,
        val condition: String,
        val temperatureCelsius: Double?,
        val apparentTemperatureCelsius: Double?,
        val precipitationProbability: Int?,
        val precipitationMm: Double?,
        val humidityPercent: Int?,
        val windSpeedKmh: Double?,
        val windDirectionDegrees: Int?,
    )

    // One daily Open-Meteo entry. precipitationProbability holds the day's maximum chance, and
    // there is no point temperature or humidity.
    private data class DailySample(
        val date: LocalDate,
        val weatherCode: Int?,
        val condition: String,
        val temperatureMinCelsius: Double?,
        val temperatureMaxCelsius: Double?,
        val precipitationProbability: Int?,
        val precipitationMm: Double?,
        val windSpeedKmh: Double?,
        val windDirectionDegrees: Int?,
    )

    // Chooses one source for the race card in a fixed order. First comes the current reading while
    // the race session is live. Next comes the hourly sample near its start, and last the daily
    // entry. It returns null when there is no race session or it has no start.
    private fun raceCard(
        detail: RaceDetailSummary,
        current: CurrentSample?,
        hourly: List<HourlySample>,
        daily: List<DailySample>,
        zoneId: ZoneId,
    ): RaceWeatherCard? {
        val raceSession = detail.orderedSessions.firstOrNull { it.normalizedType == SessionType.Race } ?: return null
        val start = raceSession.start ?: return null
        /**
         * The day entry is looked up once and shared by all three branches, so the current and
         * hourly cards still get the day's min/max.
         */
        val day = weatherFor(daily, start, zoneId)
        val liveWindow = raceSession.isLive(Instant.now())
        /**
         * While the race is live but the response has no current block, the hourly branch runs
         * instead.
         */
        if (liveWindow && current != null) {
            return RaceWeatherCard(
                source = RaceWeatherSource.Current,
                weatherCode = current.weatherCode,
                condition = current.condition,
                temperatureCelsius = current.temperatureCelsius ?: 0.0,
                apparentTemperatureCelsius = current.apparentTemperatureCelsius ?: current.temperatureCelsius ?: 0.0,
                temperatureMinCelsius = day?.temperatureMinCelsius,
                temperatureMaxCelsius = day?.temperatureMaxCelsius,
                precipitationProbability = day?.precipitationProbability,
                precipitationMm = null,
                windSpeedKmh = current.windSpeedKmh,
                windDirectionDegrees = current.windDirectionDegrees,
                humidityPercent = current.humidityPercent,
            )
        }

        val hour = nearestHourWeather(hourly, start, zoneId)
        if (hour != null) {
            return RaceWeatherCard(
                source = RaceWeatherSource.Hourly,
                weatherCode = hour.weatherCode,
                condition = hour.condition,
                temperatureCelsius = hour.temperatureCelsius ?: 0.0,
                apparentTemperatureCelsius = hour.apparentTemperatureCelsius ?: hour.temperatureCelsius ?: 0.0,
                temperatureMinCelsius = day?.temperatureMinCelsius,
                temperatureMaxCelsius = day?.temperatureMaxCelsius,
                precipitationProbability = hour.precipitationProbability,
                precipitationMm = hour.precipitationMm,
                windSpeedKmh = hour.windSpeedKmh,
                windDirectionDegrees = hour.windDirectionDegrees,
                humidityPercent = hour.humidityPercent,
            )
        }

        /**
         * A daily-only card has no point temperature, so the mean of max and min is used for both
         * values. For example 28 and 18 give 23, a single value is used as it is, and neither
         * gives 0.0.
         */
        return day?.let {
            RaceWeatherCard(
                source = RaceWeatherSource.Daily,
                weatherCode = it.weatherCode,
                condition = it.condition,
                temperatureCelsius = listOfNotNull(it.temperatureMaxCelsius, it.temperatureMinCelsius)
                    .takeIf { values -> values.isNotEmpty() }
                    ?.average()
                    ?: 0.0,
                apparentTemperatureCelsius = listOfNotNull(it.temperatureMaxCelsius, it.temperatureMinCelsius)
                    .takeIf { values -> values.isNotEmpty() }
                    ?.average()
                    ?: 0.0,
                temperatureMinCelsius = it.temperatureMinCelsius,
                temperatureMaxCelsius = it.temperatureMaxCelsius,
                precipitationProbability = it.precipitationProbability,
                precipitationMm = it.precipitationMm,
                windSpeedKmh = it.windSpeedKmh,
                windDirectionDegrees = it.windDirectionDegrees,
                humidityPercent = null,
            )
        }
    }

    // A null current block gives null, which leaves raceCard with only the hourly and daily
    // branches.
    private fun currentSample(current: OpenMeteoCurrent?, zoneId: ZoneId, localeKey: String): CurrentSample? {
        val value = current ?: return null
        return CurrentSample(
            instant = value.time?.let { runCatching { LocalDateTime.parse(it).atZone(zoneId).toInstant() }.getOrNull() },
            weatherCode = value.weatherCode,
            condition = weatherCondition(value.weatherCode, localeKey),
            temperatureCelsius = value.temperatureCelsius,
            apparentTemperatureCelsius = value.apparentTemperatureCelsius,
            precipitationMm = value.precipitationMm,
            humidityPercent = value.humidityPercent,
            windSpeedKmh = value.windSpeedKmh,
            windDirectionDegrees = value.windDirectionDegrees,
        )
    }

    // Open-Meteo sends parallel arrays indexed by the time array. getOrNull lets a shorter array
    // give nulls instead of throwing, and a time entry that cannot be parsed drops that whole
    // slot.
    private fun hourlySamples(hourly: OpenMeteoHourly?, zoneId: ZoneId, localeKey: String): List<HourlySample> {
        val value = hourly ?: return emptyList()
        return value.time.mapIndexedNotNull { index, iso ->
            val instant = runCatching { LocalDateTime.parse(iso).atZone(zoneId).toInstant() }.getOrNull() ?: return@mapIndexedNotNull null
            val code = value.weatherCode.getOrNull(index)
            HourlySample(
                instant = instant,
                weatherCode = code,
                condition = weatherCondition(code, localeKey),
                temperatureCelsius = value.temperatureCelsius.getOrNull(index),
                apparentTemperatureCelsius = value.apparentTemperatureCelsius.getOrNull(index),
                precipitationProbability = value.precipitationProbability.getOrNull(index),
                precipitationMm = value.precipitationMm.getOrNull(index),
                humidityPercent = value.humidityPercent.getOrNull(index),
                windSpeedKmh = value.windSpeedKmh.getOrNull(index),
                windDirectionDegrees = value.windDirectionDegrees.getOrNull(index),
            )
        }
    }

    // Same parallel-array walk as the hourly one, keyed by ISO dates. An unparsable date drops
    // that entry.
    private fun dailySamples(daily: OpenMeteoDaily?, localeKey: String): List<DailySample> {
        val value = daily ?: return emptyList()
        return value.time.mapIndexedNotNull { index, iso ->
            val date = runCatching { LocalDate.parse(iso) }.getOrNull() ?: return@mapIndexedNotNull null
            val code = value.weatherCode.getOrNull(index)
            DailySample(
                date = date,
                weatherCode = code,
                condition = weatherCondition(code, localeKey),
                temperatureMinCelsius = value.temperatureMinCelsius.getOrNull(index),
                temperatureMaxCelsius = value.temperatureMaxCelsius.getOrNull(index),
                precipitationProbability = value.precipitationProbabilityMax.getOrNull(index),
                precipitationMm = value.precipitationMm.getOrNull(index),
                windSpeedKmh = value.windSpeedKmh.getOrNull(index),
                windDirectionDegrees = value.windDirectionDegrees.getOrNull(index),
            )
        }
    }

    // Prefers the closest sample on the same local day, then any sample, both within six hours.
    private fun nearestHourWeather(hourly: List<HourlySample>, target: Instant, zoneId: ZoneId): HourlySample? {
        // The six-hour limit applies to both passes. Example: a target at 00:30 whose samples end
        // at 23:00 the day before finds nothing on its own date, so the overall pass picks 23:00,
        // which is 90 minutes away and accepted.
        val date = target.atZone(zoneId).toLocalDate()
        return hourly
            .filter { it.instant.atZone(zoneId).toLocalDate() == date }
            .minByOrNull { abs(Duration.between(it.instant, target).toMinutes()) }
            ?.takeIf { Duration.between(it.instant, target).abs() <= Duration.ofHours(6) }
            ?: hourly
                .minByOrNull { abs(Duration.between(it.instant, target).toMinutes()) }
                ?.takeIf { Duration.between(it.instant, target).abs() <= Duration.ofHours(6) }
    }

    // An exact local-date match wins. Otherwise the entry whose start of day is nearest, in
    // truncated whole days, is used if it is at most one day off. Example: a target at 15:00 with
    // only the next day listed is 9 hours from that day's start, toDays gives 0, and the entry is
    // accepted.
    private fun weatherFor(daily: List<DailySample>, target: Instant, zoneId: ZoneId): DailySample? {
        val targetDate = target.atZone(zoneId).toLocalDate()
        return daily.firstOrNull { it.date == targetDate }
            ?: daily
                .minByOrNull { abs(Duration.between(it.date.atStartOfDay(zoneId).toInstant(), target).toDays()) }
                ?.takeIf { abs(Duration.between(it.date.atStartOfDay(zoneId).toInstant(), target).toDays()) <= 1 }
    }

    // Point values come from the hour and min/max from the matching day, if there is one.
    // isHourlyForecast tells the consumer that the figures describe a single slot.
    private fun HourlySample.toRaceSessionWeather(sessionId: Int, day: DailySample?): RaceSessionWeather =
        RaceSessionWeather(
            sessionId = sessionId,
            weatherCode = weatherCode,
            condition = condition,
            temperatureCelsius = temperatureCelsius,
            apparentTemperatureCelsius = apparentTemperatureCelsius,
            temperatureMinCelsius = day?.temperatureMinCelsius,
            temperatureMaxCelsius = day?.temperatureMaxCelsius,
            precipitationProbability = precipitationProbability,
            precipitationMm = precipitationMm,
            humidityPercent = humidityPercent,
            windSpeedKmh = windSpeedKmh,
            windDirectionDegrees = windDirectionDegrees,
            isHourlyForecast = true,
        )

    // A daily entry has no point temperature or humidity, so those stay null and isHourlyForecast
    // is false.
    private fun DailySample.toRaceSessionWeather(sessionId: Int): RaceSessionWeather =
        RaceSessionWeather(
            sessionId = sessionId,
            weatherCode = weatherCode,
            condition = condition,
            temperatureCelsius = null,
            apparentTemperatureCelsius = null,
            temperatureMinCelsius = temperatureMinCelsius,
            temperatureMaxCelsius = temperatureMaxCelsius,
            precipitationProbability = precipitationProbability,
            precipitationMm = precipitationMm,
            humidityPercent = null,
            windSpeedKmh = windSpeedKmh,
            windDirectionDegrees = windDirectionDegrees,
            isHourlyForecast = false,
        )

    companion object {
        private const val CACHE_PREFS = "gridone_race_weather_cache"
        // The schema number is part of every cache key, so changing it leaves older entries
        // unreachable instead of decoding them.
        private const val CACHE_SCHEMA = 1
        // Lives in the companion object, so every repository instance in the process shares it. It
        // holds encoded JSON, not decoded objects.
        private val memoryWeatherCache = ConcurrentHashMap<String, String>()
    }
}
