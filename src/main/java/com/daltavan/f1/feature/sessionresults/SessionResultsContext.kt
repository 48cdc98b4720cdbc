/*
 * Bundles one session's summary with its result list so they travel together.
 */
package com.daltavan.f1.feature.sessionresults

import com.daltavan.f1.data.repository.SessionResult
import com.daltavan.f1.data.repository.SessionSummary

data class SessionResultsContext(
    val session: SessionSummary,
    val results: List<SessionResult>,
)
