package com.daltavan.f1.data.weather

import kotlinx.serialization.Serializable

/** Race card plus per-session forecasts keyed by session id. */
@Serializable
data class RaceWeatherDetail(
    val raceCard: RaceWeatherCard?,
    val sessions: Map<Int, RaceSessionWeather>,
) {
    val sessionForecasts: Map<Int, RaceSessionWeather>
        get() = sessions
}
