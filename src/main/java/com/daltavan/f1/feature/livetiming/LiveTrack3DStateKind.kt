/*
 * Phase picked by liveTrack3DStateKind, then mapped one-to-one onto a LiveTrack3DUiState.
 */
package com.daltavan.f1.feature.livetiming

enum class LiveTrack3DStateKind {
    Countdown,
    Waiting,
    Live,
    Result,
}
