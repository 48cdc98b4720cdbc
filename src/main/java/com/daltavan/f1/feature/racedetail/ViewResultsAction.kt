package com.daltavan.f1.feature.racedetail

import com.daltavan.f1.data.repository.RaceDetailSummary
import com.daltavan.f1.data.repository.SessionSummary

/** Row-results action bound to one session and the detail summary. */
private class ViewResultsAction(
    private val onViewResults: (SessionSummary, RaceDetailSummary) -> Unit,
    private val session: SessionSummary,
    private val detail: RaceDetailSummary,
) : () -> Unit {
    /**
     * Session and detail are fixed at construction, so every call passes the same pair.
     */
    override fun invoke(): Unit = onViewResults(session, detail)
}
