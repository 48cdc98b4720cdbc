/*
 * Names the two widget categories, DESKTOP and LIVE_TIMING.
 */
package com.daltavan.f1.feature.widgets

enum class AndroidWidgetCategory {
    DESKTOP,
    LIVE_TIMING
}
