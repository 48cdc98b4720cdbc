/*
 * Pairs one countdown value, already as text, with an integer label reference.
 */
package com.daltavan.f1.feature.schedule

internal data class CountdownUnit(
    val value: String,
    val labelRes: Int,
)
