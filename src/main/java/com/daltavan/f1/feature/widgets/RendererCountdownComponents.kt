/*
 * Holds a countdown already split into day, hour and minute strings.
 */
package com.daltavan.f1.feature.widgets

internal data class RendererCountdownComponents(
    val days: String,
    val hours: String,
    val minutes: String,
)
