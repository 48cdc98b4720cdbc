/*
 * Two live-timing viewing modes, each paired with its stored string.
 */
package com.daltavan.f1.util

enum class LiveTimingViewingMode(val storageValue: String) {
    Overlay("overlay"),
    InApp("in_app"),
}
