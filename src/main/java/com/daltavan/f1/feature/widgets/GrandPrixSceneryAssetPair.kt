/*
 * Carries one scenery's key, title resource, two drawables and optional foreground aspect ratio.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.DrawableRes

data class GrandPrixSceneryAssetPair(
    val key: String,
    val titleRes: Int,
    @DrawableRes val backgroundRes: Int,
    @DrawableRes val foregroundRes: Int,
    val foregroundAspectRatio: Float? = null
)
