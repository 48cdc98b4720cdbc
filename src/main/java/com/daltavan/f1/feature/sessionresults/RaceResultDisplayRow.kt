/*
 * Pairs a session result with its previous and leader gap text for display.
 */
package com.daltavan.f1.feature.sessionresults

import com.daltavan.f1.data.repository.SessionResult

internal data class RaceResultDisplayRow(
    val result: SessionResult,
    val previousGap: String,
    val leaderGap: String,
)
