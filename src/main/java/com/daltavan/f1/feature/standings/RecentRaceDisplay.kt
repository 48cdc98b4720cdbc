/*
 * Display text for a recent race plus a flag marking status text.
 */
package com.daltavan.f1.feature.standings

data class RecentRaceDisplay(
    val text: String,
    val isStatus: Boolean,
)
