/*
 * Four states for loading a track outline: idle, loading, and two outcomes.
 */
package com.daltavan.f1.util

enum class TrackOutlineLoadState {
    Idle,
    Loading,
    Available,
    Unavailable,
}
