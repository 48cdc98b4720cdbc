/*
 * Maps the presentation setting, outline loading state and bundled-model availability to a single
 * display kind.
 */
package com.daltavan.f1.util

enum class TrackArtworkDisplay {
    Blank,
    StaticMap,
    BundledModel,
    ThreeD,
}

/**
 * With StaticMap chosen, a bundled model takes precedence over the flat map. With ThreeD, a
 * renderable outline wins, Idle or Loading shows Blank, and any other load state falls back as
 * StaticMap does.
 */
internal fun resolvedTrackArtworkDisplay(
    presentation: RaceTrackPresentation,
    hasRenderableOutline: Boolean,
    loadState: TrackOutlineLoadState,
    hasBundledModel: Boolean = false,
): TrackArtworkDisplay {
    if (presentation == RaceTrackPresentation.StaticMap) {
        return if (hasBundledModel) TrackArtworkDisplay.BundledModel else TrackArtworkDisplay.StaticMap
    }
    return when {
        hasRenderableOutline -> TrackArtworkDisplay.ThreeD
        loadState == TrackOutlineLoadState.Idle || loadState == TrackOutlineLoadState.Loading -> {
            TrackArtworkDisplay.Blank
        }
        else -> if (hasBundledModel) TrackArtworkDisplay.BundledModel else TrackArtworkDisplay.StaticMap
    }
}
