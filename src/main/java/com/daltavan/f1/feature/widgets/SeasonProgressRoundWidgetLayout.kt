/*
 * Serializable value describing one season round for a widget: its id, an optional flag image
 * resource and its status.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.serialization.Serializable

@Serializable
data class SeasonProgressRoundWidgetLayout(
    val id: String,
    val flagImageRes: Int?,
    val status: SeasonProgressRoundStatus,
)
