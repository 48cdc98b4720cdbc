package com.daltavan.f1.util

/**
 * Has no storage value, so reordering entries changes their ordinals.
 */
enum class TrackArtworkDisplay {
    Blank,
    StaticMap,
    BundledModel,
    ThreeD,
}
