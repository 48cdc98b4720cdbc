/*
 * Builds a race summary by hand, with qualifying a day ahead and the race a day after that.
 * WeatherRepository, given no context and the local cache off, is asked for its weather from the
 * test server. The race card must come from hourly data, with a condition matching
 * weatherCondition for its weather code. Each of the two sessions must get an hourly forecast with
 * a temperature, keyed by session id.
 */
package com.daltavan.f1.data

import android.app.Application
import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.data.repository.SessionSummary
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.data.weather.RaceWeatherSource
import com.daltavan.f1.data.weather.WeatherRepository
import com.daltavan.f1.data.weather.weatherCondition
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class WeatherRepositoryServerTest {
    init { ServerTestSupport.start() }

    @Test
    fun upcomingRaceGetsHourlyForecastsForItsSessions() = runBlocking {
        // Truncating to the hour lines the session starts up with whole hours, and starting a day
        // ahead keeps both sessions in the future whenever the test runs.
        val qualifyingStart = Instant.now().plus(1, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS)
        val raceStart = qualifyingStart.plus(1, ChronoUnit.DAYS)
        val sessions = listOf(
            SessionSummary(1, "Qualifying", "Qualifying", SessionType.Qualifying, qualifyingStart, qualifyingStart.plus(1, ChronoUnit.HOURS)),
            SessionSummary(2, "Race", "Race", SessionType.Race, raceStart, raceStart.plus(2, ChronoUnit.HOURS)),
        )
        val race = RaceSummary(
            id = "9-2", meetingId = 9, round = 4, sessionId = 2, raceName = "Japanese Grand Prix",
            circuitName = "Suzuka", circuitId = "suzuka", countryName = "Japan", start = raceStart, end = null,
            sessions = sessions, totalLaps = 53, circuitLengthKm = null, numberOfCorners = null, lapRecord = null,
            lapRecordYear = null, lapRecordDriverName = null, latitude = 34.84, longitude = 136.54,
        )

        val weather = WeatherRepository(context = null, enableLocalCache = false)
            .loadRaceWeather(RaceDetailSummary(race, sessions), "en")

        // Both !! operators fail the test if the repository returns no weather or no race card.
        val card = weather!!.raceCard!!
        assertEquals(RaceWeatherSource.Hourly, card.source)
        assertEquals(weatherCondition(card.weatherCode, "en"), card.condition)
        // The keys must be exactly the SessionSummary ids 1 and 2 given above, so every session
        // got its own forecast.
        assertEquals(setOf(1, 2), weather.sessionForecasts.keys)
        assertTrue(weather.sessionForecasts.values.all { it.isHourlyForecast && it.temperatureCelsius != null })
    }
}
