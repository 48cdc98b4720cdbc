/*
 * Pairs a tab drawable id with unselected and selected alpha.
 */
package com.daltavan.f1.design

data class DriverTabIcon(
    val resourceId: Int,
    val normalAlpha: Float,
    val selectedAlpha: Float
)
