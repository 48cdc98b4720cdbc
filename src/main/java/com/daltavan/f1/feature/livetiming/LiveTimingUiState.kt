/*
 * Closed set of live timing screen states, covering connection progress, waiting, ended and error
 * cases; LiveTimingViewModel mirrors these values from the service's state flow.
 */
package com.daltavan.f1.feature.livetiming

import com.daltavan.f1.data.remote.LiveTimingData

sealed class LiveTimingUiState {
    object Disconnected : LiveTimingUiState()
    object Negotiating : LiveTimingUiState()
    object Connecting : LiveTimingUiState()
    object WaitingForData : LiveTimingUiState()
    /**
     * circuitId is the only nullable field here, so the UI must handle a missing id.
     */
    data class WaitingForSession(val raceName: String, val circuitId: String?, val circuitName: String, val countryName: String, val sessionName: String, val startEpoch: Long) : LiveTimingUiState()
    object SessionEnded : LiveTimingUiState()
    data class Connected(val state: LiveTimingData) : LiveTimingUiState()
    data class Error(val message: String) : LiveTimingUiState()
}
