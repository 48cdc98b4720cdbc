/*
 * Carries one constructor detail row's optional driver, asset, flag and icon values and its
 * display text.
 */
package com.daltavan.f1.feature.standings

import androidx.annotation.DrawableRes
import com.daltavan.f1.data.repository.ConstructorDriverSummary

/**
 * Only title, subtitle and fallbackSymbol have no defaults; every other field starts as null, an
 * empty shortCode or false.
 */
internal data class ConstructorDetailRowData(
    val driver: ConstructorDriverSummary? = null,
    val assetName: String? = null,
    @param:DrawableRes val assetResourceId: Int? = null,
    @param:DrawableRes val flagResourceId: Int? = null,
    val iconKind: ConstructorIconKind? = null,
    val shortCode: String = "",
    val title: String,
    val subtitle: String,
    val fallbackSymbol: String,
    val isNumericTitle: Boolean = false
)
