/*
 * Holds a podium preview together with the race session, the detail summary and a results
 * callback, and renders them as a lazy list row through RacePodiumPreviewSection.
 */
package com.daltavan.f1.feature.racedetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.SessionResult
import com.daltavan.f1.data.repository.SessionSummary

/** Weekend podium preview; tapping opens the results of the race session.
 *  Row body is [RacePodiumPreviewSection]. */
private class PodiumPreviewItem(
    private val podiumPreview: List<SessionResult>,
    private val onViewResults: (SessionSummary, RaceDetailSummary) -> Unit,
    private val raceSession: SessionSummary,
    private val detail: RaceDetailSummary,
) {
    @Composable
    private fun LazyItemScope.Content() {
        // The tap lambda captures raceSession and detail, so viewing the full results always
        // reports the session and summary this item was built with.
        RacePodiumPreviewSection(
            results = podiumPreview,
            onViewFullResults = { onViewResults(raceSession, detail) },
        )
    }
}
