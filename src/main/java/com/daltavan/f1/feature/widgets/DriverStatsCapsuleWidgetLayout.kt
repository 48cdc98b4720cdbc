/*
 * Carries an icon resource and display text for a driver-stats capsule widget.
 */
package com.daltavan.f1.feature.widgets

internal data class DriverStatsCapsuleWidgetLayout(
    val iconRes: Int,
    val value: String,
)
