/*
 * Screen state for session results; it starts in loading, with empty lists and no error.
 */
package com.daltavan.f1.feature.sessionresults

import com.daltavan.f1.data.repository.SessionResult

data class SessionResultsUiState(
    val isLoading: Boolean = true,
    val results: List<SessionResult> = emptyList(),
    val contexts: List<SessionResultsContext> = emptyList(),
    val startingGridResults: List<SessionResult> = emptyList(),
    val errorMessage: String? = null,
)
