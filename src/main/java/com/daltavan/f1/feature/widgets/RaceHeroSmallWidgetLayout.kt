/*
 * Holds the small race widget's header layout, track image and background colour.
 */
package com.daltavan.f1.feature.widgets

data class RaceHeroSmallWidgetLayout(
    val header: RaceHeaderWidgetLayout,
    val trackImageRes: Int,
    val backgroundColor: Int,
)
