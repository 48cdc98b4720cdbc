/*
 * Carries a race widget header's title, subtitle and optional flag drawable.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.DrawableRes

data class RaceHeaderWidgetLayout(
    val title: String,
    val subtitle: String,
    @param:DrawableRes val flagImageRes: Int?
)
