/*
 * Exposes the race detail hero as a lazy-list item by passing the summary, fallback race name,
 * track outline and its load state to RaceDetailHero.
 */
package com.daltavan.f1.feature.racedetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.daltavan.f1.data.remote.TrackOutlineRow
import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.util.TrackOutlineLoadState

@Composable
internal fun LazyItemScope.RaceDetailHeroItem(
    detail: RaceDetailSummary,
    fallbackRaceName: String,
    trackOutline: TrackOutlineRow?,
    trackOutlineLoadState: TrackOutlineLoadState,
) {
    // Nothing is remembered or transformed here; each argument reaches RaceDetailHero unchanged.
    RaceDetailHero(
        detail = detail,
        fallbackRaceName = fallbackRaceName,
        trackOutline = trackOutline,
        trackOutlineLoadState = trackOutlineLoadState,
    )
}
