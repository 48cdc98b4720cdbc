/*
 * Serializable news entry for a widget; source and image are optional.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.serialization.Serializable

@Serializable
data class NewsWidgetItem(
    val id: Int,
    val title: String,
    val sourceName: String? = null,
    val imageUrl: String? = null,
)
