/*
 * Serializable widget news snapshot; the timestamp defaults to when the instance is constructed.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.serialization.Serializable

@Serializable
data class NewsWidgetContent(
    val items: List<NewsWidgetItem> = emptyList(),
    val updatedAtMillis: Long = System.currentTimeMillis()
)
