/*
 * Builds the hero item of the driver detail list by reading the selected range, the menu flag and
 * the UI state, then handing plain values and callbacks to DriverDetailHero. The range selector's
 * state lives in MutableStates owned by the caller. The toggle callback flips rangeMenuExpanded,
 * and the selection callback sets selectedRange and closes the menu, so the item recomposes with
 * the new values.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.DriverStandingDetail
import com.daltavan.f1.design.TeamLightingTheme

@Composable
internal fun LazyItemScope.DriverStandingDetailItem(
    driverName: String,
    driverCode: String,
    accentColor: androidx.compose.ui.graphics.Color,
    driverResourceId: Int?,
    rangeTitle: String,
    displayedStats: List<DriverDetailMetricData>,
    countryFlagResourceId: Int?,
    detail: DriverStandingDetail?,
    points: Double,
    lightingTheme: TeamLightingTheme,
    selectedRange: MutableState<StandingStatsRange>,
    rangeMenuExpanded: MutableState<Boolean>,
    uiState: State<DriverDetailUiState>,
    seasonYear: Int,
    careerStartYear: Int?
) {
    val range = selectedRange.value
    // Loading shows only while no season detail exists yet. Once seasonDetail is present, later
    // loads keep the current stats on screen instead of showing a loading state.
    val isLoading = uiState.value.isLoading && uiState.value.seasonDetail == null
    // Points from detail take priority. With detail.points 110.0 and points 98.0 the hero shows
    // 110.0, and a null detail falls back to 98.0.
    val resolvedPoints = detail?.points ?: points
    // Position stays null when there is no detail.
    val position = detail?.position

    DriverDetailHero(
        driverName = driverName,
        driverCode = driverCode,
        accentColor = accentColor,
        driverResourceId = driverResourceId,
        selectedRange = range,
        rangeTitle = rangeTitle,
        rangeMenuExpanded = rangeMenuExpanded.value,
        displayedStats = displayedStats,
        isLoading = isLoading,
        countryFlagResourceId = countryFlagResourceId,
        resolvedPoints = resolvedPoints,
        position = position,
        lightingTheme = lightingTheme,
        rangeTitleFor = { value ->
            when (value) {
                // The current season title is formatted with seasonYear. The career title uses
                // careerStartYear when it is known and the plain career label when it is null.
                StandingStatsRange.CurrentSeason -> stringResource(R.string.driver_detail_current_season_format, seasonYear)
                StandingStatsRange.Career -> careerStartYear?.let { year ->
                    stringResource(R.string.driver_detail_career_since_format, year)
                } ?: stringResource(R.string.standings_career)
            }
        },
        onToggleRangeMenu = remember { { rangeMenuExpanded.value = !rangeMenuExpanded.value } },
        onRangeSelected = remember {
            { newRange: StandingStatsRange ->
                selectedRange.value = newRange
                // Choosing a range also closes the menu in the same step, so the menu is not left
                // open over the new stats.
                rangeMenuExpanded.value = false
            }
        }
    )
}
