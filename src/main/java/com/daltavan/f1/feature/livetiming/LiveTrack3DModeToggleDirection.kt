/*
 * Two directions, left and right, for the mode toggle.
 */
package com.daltavan.f1.feature.livetiming

internal enum class LiveTrack3DModeToggleDirection {
    Left,
    Right,
}
