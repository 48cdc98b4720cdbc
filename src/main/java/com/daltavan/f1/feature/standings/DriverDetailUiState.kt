/*
 * Defaults to loading, with null season and career detail, an empty weekend timeline list and a
 * null error message.
 */
package com.daltavan.f1.feature.standings

import com.daltavan.f1.data.repository.DriverStandingDetail
import com.daltavan.f1.data.repository.DriverWeekendTimelineEntry

data class DriverDetailUiState(
    val isLoading: Boolean = true,
    val seasonDetail: DriverStandingDetail? = null,
    val careerDetail: DriverStandingDetail? = null,
    val timelineEntries: List<DriverWeekendTimelineEntry> = emptyList(),
    val errorMessage: String? = null,
)
