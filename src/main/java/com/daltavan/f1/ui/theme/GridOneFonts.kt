package com.daltavan.f1.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import com.daltavan.f1.R

// 字体配置
object GridOneFonts {

    // MiSans — CJK 字体
    val miSans = FontFamily(
        Font(R.font.misans_regular, FontWeight.Normal),
        Font(R.font.misans_medium, FontWeight.Medium),
        Font(R.font.misans_semibold, FontWeight.SemiBold),
        Font(R.font.misans_bold, FontWeight.Bold),
    )

    // Celebes — 默认拉丁字体（14 个字体文件）
    val celebes = FontFamily(
        // Normal
        Font(R.font.celebes_thin, FontWeight.Thin),
        Font(R.font.celebes_light, FontWeight.Light),
        Font(R.font.celebes_regular, FontWeight.Normal),
        Font(R.font.celebes_semibold, FontWeight.SemiBold),
        Font(R.font.celebes_bold, FontWeight.Bold),
        Font(R.font.celebes_extrabold, FontWeight.ExtraBold),
        Font(R.font.celebes_black, FontWeight.Black),
        // Italic
        Font(R.font.celebes_italic, FontWeight.Normal, FontStyle.Italic),
        Font(R.font.celebes_semibold_italic, FontWeight.SemiBold, FontStyle.Italic),
        Font(R.font.celebes_bold_italic, FontWeight.Bold, FontStyle.Italic),
        Font(R.font.celebes_extrabold_italic, FontWeight.ExtraBold, FontStyle.Italic),
        Font(R.font.celebes_black_italic, FontWeight.Black, FontStyle.Italic),
        // Italic thin/light
        Font(R.font.celebes_light_italic, FontWeight.Light, FontStyle.Italic),
        Font(R.font.celebes_thin_italic, FontWeight.Thin, FontStyle.Italic),
    )

    // Poppin
    val poppin = FontFamily(
        Font(R.font.poppin_regular, FontWeight.Normal),
    )

    // Bebas Neue — 经典刷车/GrandPrix 标题
    val bebasNeue = FontFamily(
        Font(R.font.bebas_neue_regular, FontWeight.Normal),
    )

    // Edosz
    val edosz = FontFamily(
        Font(R.font.edosz, FontWeight.Normal),
    )

    // 思源宋体 Heavy — GP/资讯分享中文标题
    val sourceHanSerifScHeavy = FontFamily(
        Font(R.font.source_han_serif_sc_heavy, FontWeight.Normal),
        Font(R.font.source_han_serif_sc_heavy, FontWeight.Bold),
        Font(R.font.source_han_serif_sc_heavy, FontWeight.Black),
    )

    // Montserrat — 车手/车队名
    val montserrat = FontFamily(
        Font(R.font.montserrat_regular, FontWeight.Normal),
        Font(R.font.montserrat_medium, FontWeight.Medium),
        Font(R.font.montserrat_bold, FontWeight.Bold),
        Font(R.font.montserrat_extrabold, FontWeight.ExtraBold),
        Font(R.font.montserrat_italic, FontWeight.Normal, FontStyle.Italic),
        Font(R.font.montserrat_extrabold_italic, FontWeight.ExtraBold, FontStyle.Italic),
    )

    // Oswald
    val oswald = FontFamily(
        Font(R.font.oswald_regular, FontWeight.Normal),
        Font(R.font.oswald_medium, FontWeight.Medium),
        Font(R.font.oswald_semibold, FontWeight.SemiBold),
        Font(R.font.oswald_bold, FontWeight.Bold),
    )
}
