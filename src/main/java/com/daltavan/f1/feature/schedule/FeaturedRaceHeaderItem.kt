/*
 * Renders the top item of the schedule list: either a spacer sized like the sticky schedule header
 * or the featured-race hero. Which one is drawn is fixed by the constructor values. The clock and
 * track presentation are read from State objects during composition, so changes to them recompose
 * this item. Content needs a LazyItemScope receiver.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.daltavan.f1.data.remote.TrackOutlineRow
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.util.RaceTrackPresentation
import com.daltavan.f1.util.TrackOutlineLoadState
import java.time.Instant

internal class FeaturedRaceHeaderItem(
    private val featuredRace: RaceSummary?,
    private val showsSeasonPreview: Boolean,
    private val density: Density,
    private val featuredTrackOutline: TrackOutlineRow?,
    private val featuredTrackLoadState: TrackOutlineLoadState,
    private val onRaceClick: (RaceSummary) -> Unit,
    private val now: MutableState<Instant>,
    private val trackPresentation: State<RaceTrackPresentation>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // With no featured race and the season preview shown, only space is reserved; in every
        // other case the hero is drawn, even when featuredRace is null.
        if (featuredRace == null && showsSeasonPreview) {
            // The status-bar top inset, converted from pixels to dp, plus 54dp: a 24dp status bar
            // gives 78dp.
            val stickyScheduleHeaderHeight = with(density) {
                WindowInsets.statusBars.getTop(this).toDp()
            } + 54.dp
            Spacer(modifier = Modifier.height(stickyScheduleHeaderHeight))
        } else {
            ScheduleHero(
                featuredRace = featuredRace,
                now = now.value,
                trackPresentation = trackPresentation.value,
                featuredTrackOutline = featuredTrackOutline,
                featuredTrackLoadState = featuredTrackLoadState,
                onRaceClick = onRaceClick,
            )
        }
    }
}
