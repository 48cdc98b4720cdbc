package com.daltavan.f1.feature.widgets

/**
 * [FavoriteDriverHeroSmallWidget] 레이아웃 결과
 */
internal data class FavoriteDriverHeroSmallWidgetLayout(
    val accentColor: Int,
    val position: String,
    val positionLabel: String,
    val driverName: String,
    val displayName: String,
    /** 짧은 표시 코드(예: VER) */
    val driverCode: String = "",
    val teamName: String,
    val driverImageRes: Int?,
    val backgroundImageRes: Int?
)
