/*
 * Pairs an icon resource with a text resource for one tutorial step.
 */
package com.daltavan.f1.feature.widgets

data class TutorialStepItem(
    val iconRes: Int,
    val textRes: Int
)
