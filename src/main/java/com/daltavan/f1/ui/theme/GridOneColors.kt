package com.daltavan.f1.ui.theme

import androidx.compose.ui.graphics.Color

// 全局色彩 Token
object GridOneColors {
    // 主色 (红)
    val primary = Color(0xFFFF1801)
    val primaryDark = Color(0xFFCC1401)

    // 背景层级
    val background = Color(0xFF15151E)
    /**
     * surface and surfaceElevated also back the Material surface and surfaceVariant roles in
     * GridOneTheme, so editing them restyles Material components.
     */
    val surface = Color(0xFF1E1E2D)              // 卡片容器
    val floatingTabBar = Color(0xFF161616)       // 悬浮 Tab Bar 填充色
    val surfaceElevated = Color(0xFF272738)      // 浮层

    // 文字
    val textSecondary = Color(0xFFA0A0B0)
    val textTertiary = Color(0xFF6B6B7B)

    // F1 赛程语义色
    val sprint = Color(0xFFFF8C00)               // 冲刺赛
    val practice = Color(0xFF4A90D9)             // 练习赛
    val qualifying = Color(0xFF9B59B6)           // 排位赛
}
