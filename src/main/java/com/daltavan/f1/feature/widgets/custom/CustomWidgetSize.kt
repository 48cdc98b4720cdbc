/*
 * Lists the two custom widget sizes with their display names, aspect ratio, export pixel size and
 * placeholder drawable, and is serializable. fromId maps a stored id string back to one of these
 * entries.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.annotation.DrawableRes

import com.daltavan.f1.R

import kotlinx.serialization.Serializable

/**
 * 自定义桌面组件尺寸系统。
 */
@Serializable
enum class CustomWidgetSize(
    val id: String,
    val defaultNameZh: String,
    val defaultNameEn: String,
    val aspectRatio: Float,
    val exportWidth: Int,
    val exportHeight: Int,
    @DrawableRes val placeholderRes: Int,
) {
    /**
     * 420f / 420f gives a square ratio of 1.0, matching the 420 by 420 export.
     */
    SMALL(
        id = "small",
        defaultNameZh = "小号组件",
        defaultNameEn = "Small Widget",
        aspectRatio = 420f / 420f,
        exportWidth = 420,
        exportHeight = 420,
        placeholderRes = R.drawable.widget_custom_placeholder_small,
    ),
    MEDIUM(
        id = "medium",
        defaultNameZh = "中号组件",
        defaultNameEn = "Medium Widget",
        aspectRatio = 2.0924857f,
        exportWidth = 720,
        exportHeight = 344,
        placeholderRes = R.drawable.widget_custom_placeholder_medium,
    );

    companion object {
        /**
         * Matching ignores case, and a null or unmatched id falls back to SMALL; for example,
         * "Medium" gives MEDIUM, while "large" and null give SMALL.
         */
        fun fromId(id: String?): CustomWidgetSize {
            return entries.firstOrNull { it.id.equals(id, ignoreCase = true) } ?: SMALL
        }
    }
}
