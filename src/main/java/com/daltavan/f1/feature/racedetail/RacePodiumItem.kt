/*
 * Shows the podium preview in a lazy list only when preview results exist and a race session is
 * known, wiring "view full results" to that session and detail.
 */
package com.daltavan.f1.feature.racedetail

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.SessionResult
import com.daltavan.f1.data.repository.SessionSummary

@Composable
internal fun LazyItemScope.RacePodiumItem(
    podiumPreview: List<SessionResult>,
    raceSession: SessionSummary?,
    onViewResults: (SessionSummary, RaceDetailSummary) -> Unit,
    detail: RaceDetailSummary,
) {
    if (!podiumPreview.isEmpty()) {
        // The local copy lets the null check smart-cast the session for the lambda below.
        val sess = raceSession
        if (sess != null) {
            // The callback is rebuilt only when the handler, session or detail changes.
            RacePodiumPreviewSection(
                results = podiumPreview,
                onViewFullResults = remember(
                    onViewResults,
                    sess,
                    detail,
                ) { { onViewResults(sess, detail) } },
            )
        }
    }
}
