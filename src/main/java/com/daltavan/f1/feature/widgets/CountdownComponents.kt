/*
 * Carries a countdown split into days, hours and minutes, each kept as a string.
 */
package com.daltavan.f1.feature.widgets

data class CountdownComponents(
    val days: String,
    val hours: String,
    val minutes: String,
)
