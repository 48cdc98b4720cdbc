/*
 * Holds this distribution's feature switches and service addresses, most of them compile-time
 * constants that callers check to turn membership, login, payment, review, redeem-code and
 * update-link features on or off. The tutorial brand list is a runtime value whose first entry is
 * the default, and the two resource getters read from that first entry only.
 */
package com.daltavan.f1.config

import com.daltavan.f1.R
import com.daltavan.f1.feature.widgets.TutorialDeviceBrand

/**
 * 分发构建特性开关。
 */
object DistributionFeatures {
    /** 是否支持支付与会员 */
    const val supportsMembership = true

    /** 横幅需要登录后才展示 */
    const val requiresLoginForBanner = true

    /** 首次启动需同意用户协议 */
    const val supportsFirstLaunchAgreement = true

    /** 更新检查的版本信息接口地址 */
    const val versionCheckUrl = "https://api.widgetapp.example/api/v1/system/app-version?type=android"

    /** 是否提供更新跳转链接 */
    const val supportsVersionStoreLink = true

    /** 应用内更新跳转打开的网址 */
    const val versionStoreUrl = "https://widgetapp.example/"

    /** 应用内更新跳转的应用市场 deep link 及其目标包名 */
    const val versionStoreDeepLink: String = ""
    const val versionStoreDeepLinkPackage: String = ""

    /** 是否支持账号登录 */
    const val supportsLogin = true

    /** 是否使用 Google 登录 */
    const val isGoogleLogin = false

    /** 是否支持兑换码输入 */
    const val supportsCdkRedeemSheet = true

    /** 是否显示"恢复购买"入口 */
    const val showsRestorePurchase = false

    /** 是否展示划线原价 */
    const val showsStrikethroughPrice = true

    /** 是否展示应用评价入口 */
    const val showsStoreReview = false

    /** 是否显示会员管理入口 */
    const val showsMembershipManagement = false

    /** 教程是否展示设备品牌分段控件 */
    val showsTutorialBrandSegment = true

    /** 教程支持的设备品牌（首项为默认） */
    val supportedTutorialBrands: List<TutorialDeviceBrand> = listOf(
        TutorialDeviceBrand("xiaomi", null, "小米", R.raw.tutorial_add_home_xiaomi,
            R.raw.tutorial_switch_home_xiaomi, 0.5625f),
    )

    /** 是否显示支付方式选择 */
    const val supportsPaymentMethodSelection = true

    /** 新闻是否使用系统分享 */
    const val usesNewsSystemShare = true

    // 首个支持品牌的教程动图资源；无品牌时为 null。
    fun getTutorialAddHomeRawRes(): Int? = supportedTutorialBrands.firstOrNull()?.addHomeRawRes
    /**
     * Uses the same first-entry rule as the add-home getter. With the single xiaomi entry it
     * returns that brand's switch-home resource, and it returns null only if the list is empty.
     */
    fun getTutorialSwitchHomeRawRes(): Int? = supportedTutorialBrands.firstOrNull()?.switchHomeRawRes
}
