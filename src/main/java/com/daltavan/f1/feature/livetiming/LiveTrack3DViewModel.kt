package com.daltavan.f1.feature.livetiming

import com.daltavan.f1.data.remote.LiveTimingDriver

internal fun liveTrack3DStateKind(
    nowEpoch: Long,
    startEpoch: Long,
    status: String,
    qualifying: Boolean,
    sessionPart: Int?,
): LiveTrack3DStateKind {
    val normalized = status.trim().lowercase()
    return when {
        normalized == "finalised" || normalized == "finalized" -> {
            // A finalised qualifying part before 3 stays Live because more parts follow; a null
            // part counts as 3.
            if (qualifying && (sessionPart ?: 3) < 3) LiveTrack3DStateKind.Live else LiveTrack3DStateKind.Result
        }
        // An empty status counts as not started.
        normalized in setOf("inactive", "", "ends") -> {
            if (startEpoch > nowEpoch) LiveTrack3DStateKind.Countdown else LiveTrack3DStateKind.Waiting
        }
        else -> LiveTrack3DStateKind.Live
    }
}

internal fun isLiveTrackQualifyingSession(sessionType: String, sessionName: String): Boolean {
    val value = "$sessionType $sessionName".trim().lowercase()
    // The regex matches q, q1-q3, sq and sq1-sq3 only as whole words.
    return "qual" in value ||
        "sprint shootout" in value ||
        "排位" in value ||
        "予選" in value ||
        Regex("\\b(?:sq|q)(?:[1-3])?\\b").containsMatchIn(value)
}

internal fun resolveLiveTrackCutoffPosition(
    drivers: List<LiveTimingDriver>,
    boardCutoffPosition: Int?,
    summaryCutoffPosition: Int?,
): Int? {
    // The highest position among drivers not knocked out, or null if none are ranked.
    val rankedCount = drivers
        .asSequence()
        .filter { it.position > 0 && !it.knockedOut }
        .maxOfOrNull { it.position }
        ?: return null
    // The first positive cutoff below rankedCount wins. Otherwise, with 20 ranked the cutoff is
    // 14, and with 10 or fewer it is null.
    return listOf(boardCutoffPosition, summaryCutoffPosition)
        .firstOrNull { value -> value != null && value > 0 && value < rankedCount }
        ?: rankedCount.takeIf { count -> count > 10 }?.minus(6)
}

internal fun shouldShowLiveTrackDisconnectError(state: LiveTrack3DUiState): Boolean =
    state is LiveTrack3DUiState.Loading
