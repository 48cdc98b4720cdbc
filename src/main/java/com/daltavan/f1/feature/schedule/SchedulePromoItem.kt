package com.daltavan.f1.feature.schedule

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * 赛程页底部轮播卡片：文案 + 图片。
 *
 * [backgroundOffset] 以 dp 偏移背景。
 */
internal data class SchedulePromoItem(
    val imageRes: Int,
    val title: String,
    val subtitle: String,
    val foreground: Color,
    val backgroundOffset: Dp,
    val isCommunity: Boolean,
)
