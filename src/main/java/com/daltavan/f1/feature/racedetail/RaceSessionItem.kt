/*
 * Renders the session at a list index as a RaceSessionRow, pairing it with its results flag, its
 * weather forecast and the shared current time.
 */
package com.daltavan.f1.feature.racedetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.SessionSummary
import com.daltavan.f1.data.weather.RaceSessionWeather
import com.daltavan.f1.data.weather.RaceWeatherDetail
import java.time.Instant

// Row content for one session in the race detail list.
internal class RaceSessionItem(
    private val items: List<SessionSummary>,
    private val resultSessionIds: Set<Int>,
    private val weatherDetail: RaceWeatherDetail?,
    private val onViewResults: (SessionSummary, RaceDetailSummary) -> Unit,
    private val detail: RaceDetailSummary,
    private val now: MutableState<Instant>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list and must lie within items.
        val session: SessionSummary = items[index]
        val hasResults: Boolean = resultSessionIds.contains(session.id)
        // Reading the state value here makes the row recompose whenever the shared clock changes.
        val currentNow: Instant = now.value
        // Null when there is no weather detail or no forecast keyed by this session id.
        val forecast: RaceSessionWeather? = weatherDetail?.sessionForecasts?.get(session.id)
        // Remembered so the row keeps the same lambda until the callback, session or detail
        // changes.
        val onClick: () -> Unit = remember(onViewResults, session, detail) {
            { onViewResults(session, detail) }
        }

        RaceSessionRow(
            session = session,
            now = currentNow,
            weatherForecast = forecast,
            hasResults = hasResults,
            onClick = onClick
        )
    }
}
