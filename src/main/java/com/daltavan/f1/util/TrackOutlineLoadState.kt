package com.daltavan.f1.util

internal enum class TrackOutlineLoadState {
    Idle,
    Loading,
    Available,
    Unavailable,
}
