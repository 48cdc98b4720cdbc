/*
 * Lists the stats ranges, each tied to a string resource for its title.
 */
package com.daltavan.f1.feature.standings

import com.daltavan.f1.R

internal enum class StandingStatsRange(
    val titleRes: Int,
) {
    CurrentSeason(R.string.standings_current_season),
    Career(R.string.standings_career),
}
