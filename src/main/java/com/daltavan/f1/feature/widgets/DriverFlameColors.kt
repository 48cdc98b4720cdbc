/*
 * Holds the two ARGB ints that tint the left and right flames.
 */
package com.daltavan.f1.feature.widgets

data class DriverFlameColors(
    val leftColor: Int,
    val rightColor: Int
)
