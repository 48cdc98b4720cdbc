/*
 * Loading lasts until connect sets Countdown or Waiting; timing data then picks Countdown,
 * Waiting, Live or Result; Error carries a message.
 */
package com.daltavan.f1.feature.livetiming

sealed class LiveTrack3DUiState {
    data object Loading : LiveTrack3DUiState()
    data class Countdown(val info: LiveTrack3DSessionInfo) : LiveTrack3DUiState()
    data class Waiting(val info: LiveTrack3DSessionInfo) : LiveTrack3DUiState()
    data class Live(val info: LiveTrack3DSessionInfo) : LiveTrack3DUiState()
    data class Result(val info: LiveTrack3DSessionInfo) : LiveTrack3DUiState()
    data class Error(val message: String) : LiveTrack3DUiState()
}
