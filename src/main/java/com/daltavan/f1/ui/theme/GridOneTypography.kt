/*
 * Supplies the Material3 type scale used by GridOneTheme, plus stateless font pickers for
 * different text contexts. Every picker runs isCjk over the whole string. If it passes, the picker
 * returns a CJK-capable family; otherwise it returns the Latin family chosen for that context.
 */
package com.daltavan.f1.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

// GridOne Typography —— Material3 预设字号 + CJK/拉丁自动路由
object GridOneTypography {

    /**
     * Only these five styles get MiSans and a size, with weight left unset; all other slots, such
     * as bodySmall, keep the Material3 defaults.
     */
    val materialTypography: Typography = Typography(
        bodyLarge = androidx.compose.ui.text.TextStyle(
            fontFamily = GridOneFonts.miSans,
            fontSize = 16.sp,
        ),
        bodyMedium = androidx.compose.ui.text.TextStyle(
            fontFamily = GridOneFonts.miSans,
            fontSize = 14.sp,
        ),
        labelLarge = androidx.compose.ui.text.TextStyle(
            fontFamily = GridOneFonts.miSans,
            fontSize = 14.sp,
        ),
        titleMedium = androidx.compose.ui.text.TextStyle(
            fontFamily = GridOneFonts.miSans,
            fontSize = 16.sp,
        ),
        titleLarge = androidx.compose.ui.text.TextStyle(
            fontFamily = GridOneFonts.miSans,
            fontSize = 22.sp,
        ),
    )

    // 自动字体路由 —— CJK 中文用 MiSans, 其他用 Celebes
    fun isCjk(text: String): Boolean = text.any { c ->
        c.code in 0x4E00..0x9FFF || c.code in 0x3400..0x4DBF ||
        c.code in 0x3040..0x309F || c.code in 0x30A0..0x30FF ||
        c.code in 0x31F0..0x31FF
    }

    /**
     * One CJK character anywhere flips the whole string: "Monaco 摩纳哥" gets miSans, "Monaco" gets
     * celebes, and an empty string gets celebes.
     */
    fun familyFor(text: String): FontFamily =
        if (isCjk(text)) GridOneFonts.miSans else GridOneFonts.celebes

    // 车手名规则
    fun driverNameFamily(text: String): FontFamily =
        if (isCjk(text)) GridOneFonts.miSans else GridOneFonts.montserrat

    // 车队名规则
    fun teamNameFamily(text: String): FontFamily =
        if (isCjk(text)) GridOneFonts.miSans else GridOneFonts.montserrat

    // 经典刷车规则
    fun classicBestMatch(text: String): FontFamily =
        if (isCjk(text)) GridOneFonts.miSans else GridOneFonts.bebasNeue

    // GP 大标题规则
    fun grandPrixTitleFamily(text: String): FontFamily =
        if (isCjk(text)) GridOneFonts.sourceHanSerifScHeavy else GridOneFonts.bebasNeue

    // 资讯分享标题
    fun newsShareTitleFamily(text: String): FontFamily =
        if (isCjk(text)) GridOneFonts.sourceHanSerifScHeavy else GridOneFonts.bebasNeue

    /**
     * Same routing as driverNameFamily and teamNameFamily.
     */
    fun montserratOrMiSans(text: String): FontFamily =
        if (isCjk(text)) GridOneFonts.miSans else GridOneFonts.montserrat

    /**
     * isCjk tests single UTF-16 units, so a string whose only ideographs lie outside the Basic
     * Multilingual Plane is treated as Latin and gets Oswald.
     */
    fun abstractFamily(text: String): FontFamily =
        if (isCjk(text)) GridOneFonts.miSans else GridOneFonts.oswald
}
