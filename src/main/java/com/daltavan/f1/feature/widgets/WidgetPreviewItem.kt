package com.daltavan.f1.feature.widgets

/**
 * Optional fields default to null or false, so callers set only what applies.
 */
data class WidgetPreviewItem(
    val id: String,
    val titleRes: Int,
    val size: WidgetPreviewSize,
    val accentImageRes: Int,
    val accentColor: Long,
    val primary: String,
    val secondary: String,
    val tertiary: String? = null,
    val primaryRes: Int? = null,
    val secondaryRes: Int? = null,
    val flagImageRes: Int? = null,
    val requiresMembership: Boolean = false
)
