/*
 * Holds the display data for one widget preview card; optional text, resource and flag fields
 * default to null and requiresMembership to false.
 */
package com.daltavan.f1.feature.widgets

data class WidgetPreviewItem(
    val id: String,
    val kindLabelRes: Int,
    val size: WidgetPreviewSize,
    val imageRes: Int,
    val accentColor: Long,
    val primaryText: String,
    val secondaryText: String,
    val tertiaryText: String? = null,
    val primaryRes: Int? = null,
    val secondaryRes: Int? = null,
    val flagRes: Int? = null,
    val requiresMembership: Boolean = false
)
