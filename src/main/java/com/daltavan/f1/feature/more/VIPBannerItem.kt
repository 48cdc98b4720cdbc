/*
 * Immutable value type grouping a banner's id, one title string and five more integer fields.
 */
package com.daltavan.f1.feature.more

internal data class VIPBannerItem(
    val id: Int,
    val imageRes: Int,
    val title: String,
    val bannerTitleRes: Int,
    val benefitTitleRes: Int,
    val featureIconRes: Int,
    val subtitleRes: Int
)
