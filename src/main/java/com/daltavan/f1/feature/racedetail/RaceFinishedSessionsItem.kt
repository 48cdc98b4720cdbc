/*
 * Renders finished weekend sessions as a padded column of rows inside one lazy list item; a tap on
 * a row sends its session and the detail summary to onViewResults, but only when the session id is
 * in resultSessionIds.
 */
package com.daltavan.f1.feature.racedetail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.SessionSummary

/**
 * Finished weekend sessions; a row only opens the results when its session has results.
 * Row body is [RaceFinishedSessionRow].
 */
internal class RaceFinishedSessionsItem(
    private val displayedSessions: List<SessionSummary>,
    private val resultSessionIds: Set<Int>,
    private val onViewResults: (SessionSummary, RaceDetailSummary) -> Unit,
    private val detail: RaceDetailSummary,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The two padding calls stack, giving 16dp on both sides and then 32dp on top.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 32.dp),
        ) {
            // Rows follow the order of displayedSessions, and an empty list gives an empty column.
            for (session in displayedSessions) {
                val hasResults = session.id in resultSessionIds
                // When sessionName is null, the label falls back to a string resource chosen by
                // normalizedType.
                RaceFinishedSessionRow(
                    label = session.sessionName ?: stringResource(raceSessionLabelRes(session.normalizedType)),
                    hasResults = hasResults,
                    onClick = {
                        if (hasResults) {
                            onViewResults(session, detail)
                        }
                    },
                )
            }
        }
    }
}
