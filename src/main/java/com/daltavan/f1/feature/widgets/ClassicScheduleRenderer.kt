/*
 * Turns race-weekend data into the layout model for the classic schedule widget and draws each
 * piece of that widget as a Bitmap. buildClassicScheduleLayout resolves display names, converts
 * each session into an item with live/past flags, groups items by their English date header and
 * works out the countdown fields. The render functions are independent of one another: each sizes
 * a Canvas from the screen density and returns a fresh bitmap, so callers can invoke them in any
 * order. Typefaces and trimmed track images are cached in object-level fields that persist for the
 * life of the process and are shared across every caller.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.max
import kotlin.math.roundToInt

// ============================================================================
//  ClassicScheduleRenderer — 赛程小组件「经典」版式渲染器
// 用途：把赛程数据整理成 ClassicScheduleWidgetLayout，并把各文本块 / 背景用 Canvas 绘制成 Bitmap。
// ============================================================================
object ClassicScheduleRenderer {

    // ── 字体缓存：Canvas 渲染用 Typeface ──
    @Volatile
    private var cachedMontserrat: Typeface? = null
    @Volatile
    private var cachedBebasNeue: Typeface? = null
    private var cachedMisansBold: Typeface? = null

    /** Montserrat Bold；加载失败时回退到 DEFAULT_BOLD */
    fun getMontserrat(context: Context): Typeface {
        // Fast path. Two threads racing past this check can both load the font; the later
        // assignment replaces the earlier one, and either value is a usable Typeface.
        cachedMontserrat?.let { return it }
        // runCatching absorbs an exception thrown while loading the resource, and the elvis
        // operator covers a null result, so the function always returns a non-null Typeface.
        val typeface = runCatching { ResourcesCompat.getFont(context, R.font.montserrat_bold) }.getOrNull()
            ?: Typeface.DEFAULT_BOLD
        // The DEFAULT_BOLD fallback is cached as well, so a failed load is not retried for the
        // rest of the process.
        cachedMontserrat = typeface
        return typeface
    }

    /** Bebas Neue —— 数字与英文全大写文本；加载失败时回退到 DEFAULT_BOLD */
    fun getBebasNeue(context: Context): Typeface {
        cachedBebasNeue?.let { return it }
        val typeface = runCatching { ResourcesCompat.getFont(context, R.font.bebas_neue_regular) }.getOrNull()
            ?: Typeface.DEFAULT_BOLD
        cachedBebasNeue = typeface
        return typeface
    }

    /** MiSans Bold —— 含中日文的文本；加载失败时回退到 DEFAULT_BOLD */
    fun getCjkBold(context: Context): Typeface {
        // This face is chosen by the date-header, countdown-title and status renderers whenever
        // their text contains a code point in 0x3000..0x9FFF.
        cachedMisansBold?.let { return it }
        val typeface = runCatching { ResourcesCompat.getFont(context, R.font.misans_bold) }.getOrNull()
            ?: Typeface.DEFAULT_BOLD
        cachedMisansBold = typeface
        return typeface
    }

    /** 会话类型 → 字符串资源；null 按正赛处理。 */
    internal fun sessionLabelRes(type: com.daltavan.f1.data.repository.SessionType?): Int = when (type) {
        // The when is an expression with no else branch, so the compiler requires every
        // SessionType value to be listed here; null shares the race label.
        com.daltavan.f1.data.repository.SessionType.Practice1 -> R.string.session_practice1
        com.daltavan.f1.data.repository.SessionType.Practice2 -> R.string.session_practice2
        com.daltavan.f1.data.repository.SessionType.Practice3 -> R.string.session_practice3
        com.daltavan.f1.data.repository.SessionType.Qualifying -> R.string.session_qualifying
        com.daltavan.f1.data.repository.SessionType.Sprint -> R.string.session_sprint
        com.daltavan.f1.data.repository.SessionType.SprintShootout -> R.string.session_sprint_shootout
        com.daltavan.f1.data.repository.SessionType.Race, null -> R.string.session_race
    }

    /** 英文 / 中文 / 日文三语文本 */
    private data class LocalizedItem(
        val en: String,
        val zh: String,
        val ja: String,
    )

    /** 大奖赛关键字 → (英文/中文/日文) */
    private val GRAND_PRIX_NAMES = mapOf(
        "bahrain" to LocalizedItem("Bahrain Grand Prix", "巴林大奖赛", "バーレーングランプリ"),
        "saudiarabia" to LocalizedItem("Saudi Arabian Grand Prix", "沙特阿拉伯大奖赛", "サウジアラビアグランプリ"),
        "jeddah" to LocalizedItem("Saudi Arabian Grand Prix", "沙特阿拉伯大奖赛", "サウジアラビアグランプリ"),
        "australia" to LocalizedItem("Australian Grand Prix", "澳大利亚大奖赛", "オーストラリアグランプリ"),
        "albertpark" to LocalizedItem("Australian Grand Prix", "澳大利亚大奖赛", "オーストラリアグランプリ"),
        "melbourne" to LocalizedItem("Australian Grand Prix", "澳大利亚大奖赛", "オーストラリアグランプリ"),
        "japan" to LocalizedItem("Japanese Grand Prix", "日本大奖赛", "日本グランプリ"),
        "suzuka" to LocalizedItem("Japanese Grand Prix", "日本大奖赛", "日本グランプリ"),
        "china" to LocalizedItem("Chinese Grand Prix", "中国大奖赛", "中国グランプリ"),
        "shanghai" to LocalizedItem("Chinese Grand Prix", "中国大奖赛", "中国グランプリ"),
        "miami" to LocalizedItem("Miami Grand Prix", "迈阿密大奖赛", "マイアミグランプリ"),
        "emiliaromagna" to LocalizedItem("Emilia Romagna Grand Prix", "艾米利亚-罗马涅大奖赛", "エミリア・ロマーニャグランプリ"),
        "imola" to LocalizedItem("Emilia Romagna Grand Prix", "艾米利亚-罗马涅大奖赛", "エミリア・ロマーニャグランプリ"),
        "monaco" to LocalizedItem("Monaco Grand Prix", "摩纳哥大奖赛", "モナコグランプリ"),
        "canada" to LocalizedItem("Canadian Grand Prix", "加拿大大奖赛", "カナダグランプリ"),
        "montreal" to LocalizedItem("Canadian Grand Prix", "加拿大大奖赛", "カナダグランプリ"),
        "villeneuve" to LocalizedItem("Canadian Grand Prix", "加拿大大奖赛", "カナダグランプリ"),
        "spain" to LocalizedItem("Spanish Grand Prix", "西班牙大奖赛", "スペイングランプリ"),
        "barcelona" to LocalizedItem("Spanish Grand Prix", "西班牙大奖赛", "スペイングランプリ"),
        "catalunya" to LocalizedItem("Spanish Grand Prix", "西班牙大奖赛", "スペイングランプリ"),
        "madrid" to LocalizedItem("Madrid Grand Prix", "马德里大奖赛", "マドリードグランプリ"),
        "madring" to LocalizedItem("Madrid Grand Prix", "马德里大奖赛", "マドリードグランプリ"),
        "austria" to LocalizedItem("Austrian Grand Prix", "奥地利大奖赛", "オーストリアグランプリ"),
        "redbullring" to LocalizedItem("Austrian Grand Prix", "奥地利大奖赛", "オーストリアグランプリ"),
        "greatbritain" to LocalizedItem("British Grand Prix", "英国大奖赛", "イギリスグランプリ"),
        "silverstone" to LocalizedItem("British Grand Prix", "英国大奖赛", "イギリスグランプリ"),
        "hungary" to LocalizedItem("Hungarian Grand Prix", "匈牙利大奖赛", "ハンガリーグランプリ"),
        "hungaroring" to LocalizedItem("Hungarian Grand Prix", "匈牙利大奖赛", "ハンガリーグランプリ"),
        "belgium" to LocalizedItem("Belgian Grand Prix", "比利时大奖赛", "ベルギーグランプリ"),
        "spa" to LocalizedItem("Belgian Grand Prix", "比利时大奖赛", "ベルギーグランプリ"),
        "netherlands" to LocalizedItem("Dutch Grand Prix", "荷兰大奖赛", "オランダグランプリ"),
        "zandvoort" to LocalizedItem("Dutch Grand Prix", "荷兰大奖赛", "オランダグランプリ"),
        "italy" to LocalizedItem("Italian Grand Prix", "意大利大奖赛", "イタリアグランプリ"),
        "monza" to LocalizedItem("Italian Grand Prix", "意大利大奖赛", "イタリアグランプリ"),
        "azerbaijan" to LocalizedItem("Azerbaijan Grand Prix", "阿塞拜疆大奖赛", "アゼルバイジャングランプリ"),
        "baku" to LocalizedItem("Azerbaijan Grand Prix", "阿塞拜疆大奖赛", "アゼルバイジャングランプリ"),
        "singapore" to LocalizedItem("Singapore Grand Prix", "新加坡大奖赛", "シンガポールグランプリ"),
        "unitedstates" to LocalizedItem("United States Grand Prix", "美国大奖赛", "アメリカグランプリ"),
        "cota" to LocalizedItem("United States Grand Prix", "美国大奖赛", "アメリカグランプリ"),
        "austin" to LocalizedItem("United States Grand Prix", "美国大奖赛", "アメリカグランプリ"),
        "mexico" to LocalizedItem("Mexico City Grand Prix", "墨西哥城大奖赛", "メキシコシティグランプリ"),
        "mexicocity" to LocalizedItem("Mexico City Grand Prix", "墨西哥城大奖赛", "メキシコシティグランプリ"),
        "brazil" to LocalizedItem("S\u00e3o Paulo Grand Prix", "圣保罗大奖赛", "サンパウログランプリ"),
        "interlagos" to LocalizedItem("S\u00e3o Paulo Grand Prix", "圣保罗大奖赛", "サンパウログランプリ"),
        "lasvegas" to LocalizedItem("Las Vegas Grand Prix", "拉斯维加斯大奖赛", "ラスベガスグランプリ"),
        "vegas" to LocalizedItem("Las Vegas Grand Prix", "拉斯维加斯大奖赛", "ラスベガスグランプリ"),
        "qatar" to LocalizedItem("Qatar Grand Prix", "卡塔尔大奖赛", "カタールグランプリ"),
        "losail" to LocalizedItem("Qatar Grand Prix", "卡塔尔大奖赛", "カタールグランプリ"),
        "abudhabi" to LocalizedItem("Abu Dhabi Grand Prix", "阿布扎比大奖赛", "アブダビグランプリ"),
        "yasmarina" to LocalizedItem("Abu Dhabi Grand Prix", "阿布扎比大奖赛", "アブダビグランプリ"),
        "sepang" to LocalizedItem("Bahrain Grand Prix", "巴林大奖赛", "バーレーングランプリ")
    )

    /** 赛道关键字 → (英文/中文/日文) */
    private val CIRCUIT_NAMES = mapOf(
        "bahrain" to LocalizedItem("Bahrain International Circuit", "巴林国际赛道", "バーレーン・インターナショナル・サーキット"),
        "jeddah" to LocalizedItem("Jeddah Corniche Circuit", "吉达滨海赛道", "ジェッダ市街地コース"),
        "albertpark" to LocalizedItem("Albert Park Circuit", "阿尔伯特公园赛道", "アルバート・パーク・サーキット"),
        "melbourne" to LocalizedItem("Albert Park Circuit", "阿尔伯特公园赛道", "アルバート・パーク・サーキット"),
        "suzuka" to LocalizedItem("Suzuka Circuit", "铃鹿赛道", "鈴鹿サーキット"),
        "shanghai" to LocalizedItem("Shanghai International Circuit", "上海国际赛车场", "上海インターナショナル・サーキット"),
        "miami" to LocalizedItem("Miami International Autodrome", "迈阿密国际赛道", "マイアミ・インターナショナル・オートドローム"),
        "monaco" to LocalizedItem("Circuit de Monaco", "摩纳哥赛道", "モンテカルロ市街地コース"),
        "monaca" to LocalizedItem("Circuit de Monaco", "摩纳哥赛道", "モンテカルロ市街地コース"),
        "montreal" to LocalizedItem("Circuit Gilles Villeneuve", "吉尔\u00b7维伦纽夫赛道", "ジル・ヴィルヌーヴ・サーキット"),
        "barcelona" to LocalizedItem("Circuit de Barcelona-Catalunya", "加泰罗尼亚赛道", "カタロニア・サーキット"),
        "madrid" to LocalizedItem("Madring Circuit", "马德里赛道", "マドリード・サーキット"),
        "redbullring" to LocalizedItem("Red Bull Ring", "红牛环赛道", "レッドブル・リンク"),
        "silverstone" to LocalizedItem("Silverstone Circuit", "银石赛道", "シルバーストン・サーキット"),
        "hungaroring" to LocalizedItem("Hungaroring", "匈牙利赛道", "ハンガロリンク"),
        "spa" to LocalizedItem("Circuit de Spa-Francorchamps", "斯帕-弗朗科尔尚赛道", "スパ・フランコルシャン"),
        "zandvoort" to LocalizedItem("Circuit Zandvoort", "赞德沃特赛道", "ザントフォールト・サーキット"),
        "monza" to LocalizedItem("Monza Circuit", "蒙扎国家赛道", "モンツァ・サーキット"),
        "baku" to LocalizedItem("Baku City Circuit", "巴库城市赛道", "バクー市街地コース"),
        "singapore" to LocalizedItem("Marina Bay Street Circuit", "滨海湾街道赛道", "マリーナベイ市街地コース"),
        "cota" to LocalizedItem("Circuit of the Americas", "美洲赛道", "サーキット・オブ・ジ・アメリカズ"),
        "austin" to LocalizedItem("Circuit of the Americas", "美洲赛道", "サーキット・オブ・ジ・アメリカズ"),
        "mexicocity" to LocalizedItem("Autodromo Hermanos Rodriguez", "罗德里格斯兄弟赛道", "エルマノス・ロドリゲス・サーキット"),
        "interlagos" to LocalizedItem("Interlagos Circuit", "若泽\u00b7卡洛斯\u00b7帕塞赛道", "インテルラゴス・サーキット"),
        "lasvegas" to LocalizedItem("Las Vegas Strip Circuit", "拉斯维加斯街道赛道", "ラスベガス・ストリップ・サーキット"),
        "losail" to LocalizedItem("Lusail International Circuit", "卢赛尔国际赛道", "ルサイル・インターナショナル・サーキット"),
        "yasmarina" to LocalizedItem("Yas Marina Circuit", "亚斯湾赛道", "ヤス・マリーナ・サーキット")
    )

    private val WEEKDAYS_ZH = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
    private val WEEKDAYS_JA = listOf("日", "月", "火", "水", "木", "金", "土")
    private val WEEKDAYS_EN = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")
    private val FULL_WEEKDAYS_ZH = listOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
    private val FULL_WEEKDAYS_EN = listOf("SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY")
    private val MONTHS_EN = listOf("JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY",
        "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER")

    /** 规范化 key（用于大奖赛/赛道名匹配）：小写并只保留字母与数字。 */
    private fun normalizeCompact(value: String): String =
        value.lowercase(Locale.US).filter { it.isLetterOrDigit() }

    /** 字符串「含任一关键字」判定。 */
    private fun CharSequence.hasAny(vararg keys: String): Boolean = keys.any { this.contains(it) }

    /** 按语言 key 分发三语文本（zh → zh；ja → ja；其余 → en）。 */
    private fun pickLocalized(lang: String, en: String, zh: String, ja: String): String = when {
        lang.startsWith("zh") -> zh
        lang.startsWith("ja") -> ja
        else -> en
    }

    /** 语言 key 以 zh 开头则取 zh，否则取 en。 */
    private fun pickZhOrEn(lang: String, en: String, zh: String): String =
        if (lang.startsWith("zh")) zh else en

    /**
     * 根据比赛名 / 赛道 ID / 赛道名推断大奖赛显示名。
     *
     * @param localeKey 为 "en" 时改用 [lang] 决定输出语言。
     */
    internal fun resolveGrandPrixName(
        raceName: String,
        circuitId: String = "",
        circuitName: String = "",
        lang: String = "en",
        localeKey: String = lang,
    ): String {
        // Picks the output language. For example, lang="zh-Hans" with localeKey="en" gives
        // "zh-Hans" (Chinese), while localeKey="ja" gives Japanese whatever lang is; only the
        // prefixes zh and ja matter downstream.
        val uiLang = if (localeKey == "en") lang else localeKey
        // Blank inputs are dropped so they cannot match anything. If all three are blank, every
        // pass is skipped and the fallback returns "Grand Prix".
        val src = listOf(raceName, circuitId, circuitName).filter { it.isNotBlank() }

        // 路径 1：关键字主表（中文 / 日文名、英文名或 key 命中）
        for (s in src) {
            val lc = s.lowercase()
            for ((key, values) in GRAND_PRIX_NAMES) {
                // The zh and ja names are compared in their original case, while the English name
                // and the key are compared against the lowercased source.
                if (s.contains(values.zh) ||
                    s.contains(values.ja) ||
                    lc.contains(values.en.lowercase()) ||
                    lc.contains(key)
                ) {
                    return pickLocalized(uiLang, values.en, values.zh, values.ja)
                }
            }
        }

        // 路径 2：中文关键字匹配
        for (s in src) {
            // Pass 2 handles Chinese spellings that are not stored verbatim in the table, such as
            // "墨尔本" for Australia. Branches are tested top to bottom and the first hit returns. A
            // string that hits no branch falls out of the when, and the next source is tried.
            when {
                s.hasAny("巴林") -> return pickLocalized(uiLang, "Bahrain Grand Prix", "巴林大奖赛", "バーレーングランプリ")
                s.hasAny("沙特", "吉达") -> return pickLocalized(uiLang, "Saudi Arabian Grand Prix", "沙特阿拉伯大奖赛", "サウジアラビアグランプリ")
                s.hasAny("澳大利亚", "墨尔本", "阿尔伯特") -> return pickLocalized(uiLang, "Australian Grand Prix", "澳大利亚大奖赛", "オーストラリアグランプリ")
                s.hasAny("日本", "铃鹿") -> return pickLocalized(uiLang, "Japanese Grand Prix", "日本大奖赛", "日本グランプリ")
                s.hasAny("中国", "上海") -> return pickLocalized(uiLang, "Chinese Grand Prix", "中国大奖赛", "中国グランプリ")
                s.hasAny("迈阿密") -> return pickLocalized(uiLang, "Miami Grand Prix", "迈阿密大奖赛", "マイアミグランプリ")
                s.hasAny("艾米利亚", "伊莫拉") -> return pickLocalized(uiLang, "Emilia Romagna Grand Prix", "艾米利亚-罗马涅大奖赛", "エミリア・ロマーニャグランプリ")
                s.hasAny("摩纳哥", "蒙特卡洛") -> return pickLocalized(uiLang, "Monaco Grand Prix", "摩纳哥大奖赛", "モナコグランプリ")
                s.hasAny("加拿大", "蒙特利尔", "维伦纽夫") -> return pickLocalized(uiLang, "Canadian Grand Prix", "加拿大大奖赛", "カナダグランプリ")
                s.hasAny("西班牙", "加泰罗尼亚", "巴塞罗那") -> return pickLocalized(uiLang, "Spanish Grand Prix", "西班牙大奖赛", "スペイングランプリ")
                s.hasAny("马德里") -> return pickLocalized(uiLang, "Madrid Grand Prix", "马德里大奖赛", "マドリードグランプリ")
                s.hasAny("奥地利", "红牛环", "施皮尔贝格") -> return pickLocalized(uiLang, "Austrian Grand Prix", "奥地利大奖赛", "オーストリアグランプリ")
                s.hasAny("英国", "银石") -> return pickLocalized(uiLang, "British Grand Prix", "英国大奖赛", "イギリスグランプリ")
                s.hasAny("匈牙利", "亨格罗宁", "匈牙利赛道") -> return pickLocalized(uiLang, "Hungarian Grand Prix", "匈牙利大奖赛", "ハンガリーグランプリ")
                s.hasAny("比利时", "斯帕") -> return pickLocalized(uiLang, "Belgian Grand Prix", "比利时大奖赛", "ベルギーグランプリ")
                s.hasAny("荷兰", "赞德沃特") -> return pickLocalized(uiLang, "Dutch Grand Prix", "荷兰大奖赛", "オランダグランプリ")
                s.hasAny("意大利", "蒙扎") -> return pickLocalized(uiLang, "Italian Grand Prix", "意大利大奖赛", "イタリアグランプリ")
                s.hasAny("阿塞拜疆", "巴库") -> return pickLocalized(uiLang, "Azerbaijan Grand Prix", "阿塞拜疆大奖赛", "アゼルバイジャングランプリ")
                s.hasAny("新加坡", "滨海湾") -> return pickLocalized(uiLang, "Singapore Grand Prix", "新加坡大奖赛", "シンガポールグランプリ")
                s.hasAny("美国", "奥斯汀", "美洲赛道") -> return pickLocalized(uiLang, "United States Grand Prix", "美国大奖赛", "アメリカグランプリ")
                s.hasAny("墨西哥", "罗德里格斯") -> return pickLocalized(uiLang, "Mexico City Grand Prix", "墨西哥城大奖赛", "メキシコシティグランプリ")
                s.hasAny("巴西", "英特拉格斯", "圣保罗") -> return pickLocalized(uiLang, "S\u00e3o Paulo Grand Prix", "圣保罗大奖赛", "サンパウログランプリ")
                s.hasAny("拉斯维加斯") -> return pickLocalized(uiLang, "Las Vegas Grand Prix", "拉斯维加斯大奖赛", "ラスベガスグランプリ")
                s.hasAny("卡塔尔", "卢赛尔") -> return pickLocalized(uiLang, "Qatar Grand Prix", "卡塔尔大奖赛", "カタールグランプリ")
                s.hasAny("阿布扎比", "亚斯码头", "亚斯湾") -> return pickLocalized(uiLang, "Abu Dhabi Grand Prix", "阿布扎比大奖赛", "アブダビグランプリ")
            }
        }

        // 路径 3：normalize compact 后按 key 查找
        val normalized = src.map { normalizeCompact(it) }
        // Pass 3 strips spaces and punctuation first. "Abu Dhabi" becomes "abudhabi" and "Red Bull
        // Ring" becomes "redbullring", which the plain lowercase checks in pass 1 cannot match
        // against those keys. If nothing matches, the function returns the original race name, or
        // "Grand Prix" when that name is blank.
        for (s in normalized) {
            for ((key, values) in GRAND_PRIX_NAMES) {
                if (s.contains(key)) return pickLocalized(uiLang, values.en, values.zh, values.ja)
            }
        }

        // 兜底：原比赛名，空白时用 "Grand Prix"
        return raceName.ifBlank { "Grand Prix" }
    }

    /**
     * 根据赛道 ID / 赛道名推断赛道显示名。
     *
     * @param localeKey 为 "en" 时改用 [lang] 决定输出语言。
     */
    internal fun resolveCircuitDisplayName(
        circuitId: String = "",
        circuitName: String = "",
        lang: String = "en",
        localeKey: String = lang,
    ): String {
        // Uses the same language rule as resolveGrandPrixName. Note that the callers in this
        // object pass localeKey="en" and leave lang at its default, so they receive English.
        val uiLang = if (localeKey == "en") lang else localeKey
        val src = listOf(circuitId, circuitName).filter { it.isNotBlank() }

        // 路径 1：关键字主表（中文名、英文名或 key 命中）
        for (s in src) {
            // Unlike the grand prix lookup, this pass does not test the Japanese names. A Japanese
            // circuit string only matches here through its key or its English name.
            val lc = s.lowercase()
            for ((key, values) in CIRCUIT_NAMES) {
                if (s.contains(values.zh) ||
                    lc.contains(values.en.lowercase()) ||
                    lc.contains(key)
                ) {
                    return pickLocalized(uiLang, values.en, values.zh, values.ja)
                }
            }
        }

        // 路径 2：中文关键字匹配（只有中 / 英两种输出）
        for (s in src) {
            // This chain can only produce Chinese or English text, so a ja UI language receives
            // the English circuit name from this pass.
            when {
                s.hasAny("巴林") -> return pickZhOrEn(uiLang, "Bahrain International Circuit", "巴林国际赛道")
                s.hasAny("沙特", "吉达") -> return pickZhOrEn(uiLang, "Jeddah Corniche Circuit", "吉达滨海赛道")
                s.hasAny("澳大利亚", "墨尔本", "阿尔伯特") -> return pickZhOrEn(uiLang, "Albert Park Circuit", "阿尔伯特公园赛道")
                s.hasAny("日本", "铃鹿") -> return pickZhOrEn(uiLang, "Suzuka Circuit", "铃鹿赛道")
                s.hasAny("中国", "上海") -> return pickZhOrEn(uiLang, "Shanghai International Circuit", "上海国际赛车场")
                s.hasAny("迈阿密") -> return pickZhOrEn(uiLang, "Miami International Autodrome", "迈阿密国际赛道")
                s.hasAny("摩纳哥", "蒙特卡洛") -> return pickZhOrEn(uiLang, "Circuit de Monaco", "摩纳哥赛道")
                s.hasAny("加拿大", "蒙特利尔", "维伦纽夫") -> return pickZhOrEn(uiLang, "Circuit Gilles Villeneuve", "吉尔\u00b7维伦纽夫赛道")
                s.hasAny("西班牙", "加泰罗尼亚", "巴塞罗那") -> return pickZhOrEn(uiLang, "Circuit de Barcelona-Catalunya", "加泰罗尼亚赛道")
                s.hasAny("马德里") -> return pickZhOrEn(uiLang, "Madrid Circuit", "马德里赛道")
                s.hasAny("奥地利", "红牛环", "施皮尔贝格") -> return pickZhOrEn(uiLang, "Red Bull Ring", "红牛环赛道")
                s.hasAny("英国", "银石") -> return pickZhOrEn(uiLang, "Silverstone Circuit", "银石赛道")
                s.hasAny("匈牙利", "亨格罗宁", "匈牙利赛道") -> return pickZhOrEn(uiLang, "Hungaroring", "匈牙利赛道")
                s.hasAny("比利时", "斯帕") -> return pickZhOrEn(uiLang, "Circuit de Spa-Francorchamps", "斯帕-弗朗科尔尚赛道")
                s.hasAny("荷兰", "赞德沃特") -> return pickZhOrEn(uiLang, "Circuit Zandvoort", "赞德沃特赛道")
                s.hasAny("意大利", "蒙扎") -> return pickZhOrEn(uiLang, "Monza Circuit", "蒙扎国家赛道")
                s.hasAny("阿塞拜疆", "巴库") -> return pickZhOrEn(uiLang, "Baku City Circuit", "巴库城市赛道")
                s.hasAny("新加坡", "滨海湾") -> return pickZhOrEn(uiLang, "Marina Bay Street Circuit", "滨海湾街道赛道")
                s.hasAny("美国", "奥斯汀", "美洲赛道", "cota") -> return pickZhOrEn(uiLang, "Circuit of the Americas", "美洲赛道")
                s.hasAny("墨西哥", "罗德里格斯") -> return pickZhOrEn(uiLang, "Autodromo Hermanos Rodriguez", "罗德里格斯兄弟赛道")
                s.hasAny("巴西", "英特拉格斯", "圣保罗", "帕塞") -> return pickZhOrEn(uiLang, "Interlagos Circuit", "若泽\u00b7卡洛斯\u00b7帕塞赛道")
                s.hasAny("拉斯维加斯") -> return pickZhOrEn(uiLang, "Las Vegas Strip Circuit", "拉斯维加斯街道赛道")
                s.hasAny("卡塔尔", "卢赛尔") -> return pickZhOrEn(uiLang, "Lusail International Circuit", "卢赛尔国际赛道")
                s.hasAny("阿布扎比", "亚斯码头", "亚斯湾") -> return pickZhOrEn(uiLang, "Yas Marina Circuit", "亚斯湾赛道")
            }
        }

        // 路径 3：normalize compact 兜底
        val normalized = src.map { normalizeCompact(it) }
        // After compacting, an id such as "red_bull_ring" becomes "redbullring" and matches its
        // key. The final fallback uses circuitName only: a circuitId that matched nothing is not
        // shown, and "Circuit" is returned when the name is blank.
        for (s in normalized) {
            for ((key, values) in CIRCUIT_NAMES) {
                if (s.contains(key)) return pickLocalized(uiLang, values.en, values.zh, values.ja)
            }
        }

        return circuitName.ifBlank { "Circuit" }
    }

    /** 天气代码 → emoji；未知或为空时返回空串。 */
    internal fun weatherEmojiFor(code: Int?): String = when (code) {
        // Missing codes, and codes that fall between the listed ranges (for example 4..44 or
        // 68..70), both yield an empty string, so the caller cannot tell them apart. The 71..77
        // and 85..86 ranges return the same emoji.
        null -> ""
        0, 1 -> "\u2600\uFE0F"
        2, 3 -> "\u26C5"
        in 45..48 -> "\uD83C\uDF2B\uFE0F"
        in 51..67 -> "\uD83C\uDF27\uFE0F"
        in 71..77 -> "\uD83C\uDF28\uFE0F"
        in 80..82 -> "\uD83C\uDF26\uFE0F"
        in 85..86 -> "\uD83C\uDF28\uFE0F"
        in 95..99 -> "\u26C8\uFE0F"
        else -> ""
    }

    /**
     * RaceWidgetContent + 当前时间 → ClassicScheduleWidgetLayout。
     * 没有会话数据时生成一组占位会话。
     */
    fun buildClassicScheduleLayout(
        context: Context,
        content: RaceWidgetContent?,
        now: Date = Date(),
    ): ClassicScheduleWidgetLayout {
        // The localized context is used only for the string-resource fallback of session labels
        // below.
        val localizedContext = GridOneLocale.localizedContext(context)
        // One language key drives everything: zh or ja labels keep their case, and every other
        // language is uppercased with Locale.US.
        val lang = GridOneLocale.currentBackendLocaleKey(context)
        val zh = lang.startsWith("zh")
        val ja = lang.startsWith("ja")

        val raceName = content?.raceName ?: ""
        val circuitId = content?.circuitId ?: ""
        val circuitName = content?.circuitName ?: ""
        // lang is passed without a localeKey, so localeKey defaults to lang and the grand prix
        // name follows the backend language.
        val grandPrixName = resolveGrandPrixName(raceName, circuitId, circuitName, lang)
        // 赛道显示名固定按英文解析
        val displayCircuitName = resolveCircuitDisplayName(circuitId, circuitName, "en")

        // When no track drawable is found for this race, the Shanghai track image is used.
        val imageRes = DesignAssets.classicTrackResourceId(
            context,
            circuitId,
            circuitName,
            raceName,
            content?.countryName,
        ) ?: R.drawable.track_shanghai
        // OR-ing in 0xFF000000 forces full alpha before narrowing to Int. For example, a mid of
        // 0x00E10600 becomes 0xFFE10600, which is a negative Int but a valid opaque colour.
        val trackAccentColor = (F1EntityCatalog.circuitTheme(
            circuitId,
            circuitName,
            raceName,
            content?.countryName,
        ).mid or 0xFF000000L).toInt()
        val rawSessions = content?.sessions ?: emptyList()

        val sessionItems: MutableList<ClassicScheduleSessionItem> = mutableListOf()
        // One Calendar is reused for every session. It and the HH:mm formatter use the device's
        // default time zone, so day numbers, weekdays and times are local to the device.
        val cal = Calendar.getInstance()
        if (rawSessions.isNotEmpty()) {
            for (s in rawSessions) {
                val start = Date(s.start.toEpochMilli())
                // 没有结束时间时按 1 小时计
                val end = s.end?.let { Date(it.toEpochMilli()) } ?: Date(start.time + 3_600_000L)
                // The interval is half-open: at exactly the start the session is live, and at
                // exactly the end it is past. Because isPast requires !isLive, at most one of the
                // two flags is true.
                val isLive = now.time in start.time until end.time
                val isPast = !isLive && now.time >= end.time
                cal.time = start
                val dayNum = cal.get(Calendar.DAY_OF_MONTH).toString()
                // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Subtracting one gives 0..6,
                // which indexes the Sunday-first weekday lists.
                val wdIdx = cal.get(Calendar.DAY_OF_WEEK) - 1 // 0=Sun..6=Sat
                val wdEn = WEEKDAYS_EN.getOrElse(wdIdx) { "SUN" }
                val sfmt = SimpleDateFormat("HH:mm", Locale.US)
                // Example: "14:00-15:00". A session that crosses midnight shows as "23:30-00:30"
                // under the start date's day and header.
                val timeRange = "${sfmt.format(start)}-${sfmt.format(end)}"
                // Calendar.MONTH is zero-based, so it indexes MONTHS_EN directly.
                val month = MONTHS_EN.getOrElse(cal.get(Calendar.MONTH)) { "" }
                val dayOfMonth = cal.get(Calendar.DAY_OF_MONTH)
                val wdFull = FULL_WEEKDAYS_EN.getOrElse(wdIdx) { "" }
                // Produces a string such as "MARCH 16, SUNDAY". It is always English whatever the
                // language, and it doubles as the grouping key below.
                val dateHeader = "$month $dayOfMonth, $wdFull"
                // 会话名：先查表，再退回字符串资源，最后用英文常量；非 zh/ja 时转大写
                val sessionRaw = s.sessionName ?: ""
                // The label is resolved in three steps. First the catalog lookup, with the raw
                // name as its fallback; a blank result moves on. Next the string resource for the
                // session type, which yields null when the type is null or the lookup throws. Last
                // an English constant. For example, a null name with type Qualifying in English
                // ends as the resource text, uppercased.
                val label = F1EntityCatalog.sessionDisplayName(
                    sessionRaw,
                    s.sessionType?.name,
                    lang,
                    sessionRaw,
                ).takeUnless { it.isBlank() }
                    ?.let { if (zh || ja) it else it.uppercase(Locale.US) }
                    ?: s.sessionType?.let { type -> runCatching { localizedContext.getString(sessionLabelRes(type)) }.getOrNull() }
                        ?.takeUnless { it.isBlank() }
                        ?.let { if (zh || ja) it else it.uppercase(Locale.US) }
                    ?: when (s.sessionType) {
                        SessionType.Race, null -> "RACE"
                        SessionType.Practice1 -> "PRACTICE 1"
                        SessionType.Practice2 -> "PRACTICE 2"
                        SessionType.Practice3 -> "PRACTICE 3"
                        SessionType.Qualifying -> "QUALIFYING"
                        SessionType.Sprint -> "SPRINT"
                        SessionType.SprintShootout -> "SPRINT SHOOTOUT"
                    }
                // Arguments are positional and must match the constructor order. The English
                // weekday abbreviation fills both weekday slots, so these items carry no zh or ja
                // weekday.
                sessionItems += ClassicScheduleSessionItem(
                    s.id.toString(),
                    label,
                    start, end,
                    dayNum, wdEn, wdEn,
                    timeRange, dateHeader,
                    weatherEmojiFor(s.weatherCode),
                    isPast, isLive,
                )
            }
        } else {
            // —— 没有真实数据时的占位会话 ——
            val labelsEn = listOf("Practice 1", "Practice 2", "Practice 3", "Qualifying", "Race")
            // Must stay index-aligned with labelsEn, because both lists are read with the same
            // index i.
            val types = listOf(
                SessionType.Practice1,
                SessionType.Practice2,
                SessionType.Practice3,
                SessionType.Qualifying,
                SessionType.Race)
            val daysNumPh = listOf("1", "1", "2", "2", "3")
            val wdZhPh = listOf("周五", "周五", "周六", "周六", "周日"); val wdJaPh = listOf("金", "金", "土", "土", "日"); val wdEnPh = listOf("FRI", "FRI", "SAT", "SAT", "SUN")
            // These display times are fixed strings. The item Dates are hourly slots counted from
            // now: placeholder i starts i hours after now and ends an hour later.
            val timesPh = listOf("10:30-11:30", "14:00-15:00", "11:30-12:30", "15:00-16:00", "14:00-16:00")
            for (i in labelsEn.indices) {
                var localizedLabel = F1EntityCatalog.sessionDisplayName(labelsEn[i], types[i].name, lang, labelsEn[i])
                if (!zh && !ja) {
                    localizedLabel = localizedLabel.uppercase(Locale.US)
                }
                // Index into FULL_WEEKDAYS_EN: 5 is FRIDAY, 6 is SATURDAY and 0 is SUNDAY. The
                // placeholders therefore produce three headers ("MAY 1, FRIDAY", "MAY 2,
                // SATURDAY", "MAY 3, SUNDAY") and three groups.
                val wdIdx = when (i) { 0, 1 -> 5 /* FRI */; 2, 3 -> 6 /* SAT */; else -> 0 /* SUN */ }
                val wdEn = wdEnPh[i]; val wdFull = FULL_WEEKDAYS_EN.getOrElse(wdIdx) { "FRIDAY" }
                val dateHeader = "MAY ${daysNumPh[i]}, $wdFull"
                // The first three placeholders are flagged past and none is flagged live. The
                // countdown below relies on these flags and on the start times, not on the
                // displayed time strings.
                sessionItems += ClassicScheduleSessionItem(
                    i.toString(), localizedLabel,
                    Date(now.time + i * 3600_000L), Date(now.time + (i + 1) * 3600_000L),
                    daysNumPh[i], wdEn, wdEn,
                    timesPh[i], dateHeader,
                    "\u2600\uFE0F",
                    i < 3, false,
                )
            }
        }

        // —— 按日期分组（保持首次出现的顺序） ——
        val dateGroups: List<ClassicScheduleDayGroup> = sessionItems
            .groupBy { it.dateHeader }
            .map { (header, group) -> ClassicScheduleDayGroup(header, group) }

        // —— 进行中 / 下一场 / 倒计时 ——
        val active = sessionItems.firstOrNull { it.isLive }
        // next is the live session if there is one. Otherwise it is the first item in list order
        // that starts after now, which is the earliest only if the input is sorted. Failing that,
        // it is the last item, and it is null when the list is empty. With placeholders, item 0
        // starts exactly at now, so next is item 1.
        val next = active ?: sessionItems.firstOrNull { it.start.time > now.time } ?: sessionItems.lastOrNull()
        // The content's own live flag also counts. In that case next can be a future session, and
        // the live branch then counts down to that session's end rather than its start.
        val isLiveAny = (content?.isLive == true) || (active != null)
        var days = "00"; var hours = "00"; var mins = "00"
        when {
            isLiveAny && next != null -> {
                // 进行中：距结束的时、分
                val left = maxOf(0L, (next.end.time - now.time) / 1000L)
                hours = String.format(Locale.US, "%02d", left / 3600L)
                mins = String.format(Locale.US, "%02d", (left % 3600L) / 60L)
            }
            next != null -> {
                // Example: a start 1 day, 2 hours, 5 minutes and 30 seconds away gives left=93930
                // seconds, which shows as days "01", hours "02" and mins "05". A next that has
                // already started is clamped to 0, so all three fields read "00". Counts of 100
                // days or more print three digits.
                val left = maxOf(0L, (next.start.time - now.time) / 1000L)
                days = String.format(Locale.US, "%02d", left / 86400L)
                hours = String.format(Locale.US, "%02d", (left % 86400L) / 3600L)
                mins = String.format(Locale.US, "%02d", (left % 3600L) / 60L)
            }
        }

        // The constructor arguments are positional, so this order must match
        // ClassicScheduleWidgetLayout's parameter list.
        return ClassicScheduleWidgetLayout(
            raceName,
            circuitName,
            grandPrixName,
            displayCircuitName,
            imageRes,
            trackAccentColor,
            sessionItems,
            dateGroups,
            next,
            isLiveAny,
            days, hours, mins,
        )
    }

    // ─── 各文本单元 Canvas → Bitmap ───

    private val trimmedTrackCache = ConcurrentHashMap<Int, Bitmap>()

    /**
     * 标题块：上行赛道名（英文大写），下行大奖赛名（白色渐变）。
     *
     *   · 字号按 maxWidthDp 可用宽度自动缩小，保证单行放下
     *   · centerHorizontal=true 时两行水平居中，否则左对齐
     */
    fun renderHeaderBitmap(
        context: Context,
        circuitName: String,
        grandPrixName: String,
        titleSizeSp: Float = 15f,
        subtitleSizeSp: Float = 9f,
        centerHorizontal: Boolean = false,
        maxWidthDp: Float = 148f,
    ): Bitmap {
        // The density is clamped to 1.5..3.5. Lower-density screens get a bitmap rendered at 1.5×,
        // and screens above 3.5× get one rendered at 3.5×, so the pixel size does not follow those
        // devices exactly.
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val targetWidthPx = (maxWidthDp * density)
        val lang = GridOneLocale.currentBackendLocaleKey(context)
        // 赛道名固定按英文解析
        val subtitleRaw = resolveCircuitDisplayName(circuitName = circuitName, localeKey = "en")
        val subtitle = subtitleRaw.uppercase(Locale.US)
        // localeKey is lang and lang keeps its default of "en", so the resolved title follows the
        // backend language.
        val titleRaw = resolveGrandPrixName(grandPrixName, circuitName = circuitName, localeKey = lang).takeIf { it.isNotBlank() } ?: "Grand Prix"
        val titleIsCjk = GridOneTypography.isCjk(titleRaw)
        // CJK 标题保持原文，其余转大写
        val title = if (titleIsCjk) titleRaw else titleRaw.uppercase(Locale.US)

        val subtitleTextSizePx = subtitleSizeSp * density
        val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = subtitleTextSizePx
            color = 0xFFFFFFFF.toInt()
            isDither = true
        }
        // CJK 字号缩小一档
        val titleTextSizePx = (if (titleIsCjk) titleSizeSp * 0.9f else titleSizeSp) * density
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = if (titleIsCjk)
                RaceScheduleRenderer.getSourceHanSerifScHeavy(context)
            else
                getBebasNeue(context)
            textSize = titleTextSizePx
            isDither = true
        }

        // ─ 按可用宽度缩小字号（参数均为 px） ─
        val maxTextWidthPx = (targetWidthPx - 2 * density).coerceAtLeast(10f * density)
        // The fitting call receives the paint, the text, the starting size, the width limit and a
        // lower bound, and it leaves its chosen size on the paint. measureText must therefore run
        // after the call so that the width matches the size that is drawn.
        RaceScheduleRenderer.fitTextSizeToWidth(
            titlePaint, title, titleTextSizePx, maxTextWidthPx, 6f * density,
        )
        val titleW = titlePaint.measureText(title)
        RaceScheduleRenderer.fitTextSizeToWidth(
            subtitlePaint, subtitle, subtitleTextSizePx, maxTextWidthPx, 5f * density,
        )

        val subtitleFm = subtitlePaint.fontMetrics
        val subtitleH = subtitleFm.descent - subtitleFm.ascent
        val subtitleW = subtitlePaint.measureText(subtitle)
        val titleFm = titlePaint.fontMetrics
        val titleH = titleFm.descent - titleFm.ascent
        // The bitmap width follows the wider of the two measured lines plus 4dp, not maxWidthDp.
        // At least 1px is kept so that createBitmap never receives zero.
        val outputW = (max(subtitleW, titleW) + 4 * density).roundToInt().coerceAtLeast(1)
        // 副标题下留 1dp，底部留 2dp
        val topPadPx = 1f * density
        val titleTop = subtitleH + topPadPx
        // The height is the subtitle line, 1dp, the title line and 2dp. At least 1px is kept so
        // createBitmap never gets a zero height.
        val outputH = (titleTop + titleH + 2 * density).roundToInt().coerceAtLeast(1)

        // 标题从白色渐变到 20% 白，覆盖标题所在区域
        titlePaint.shader = LinearGradient(
            0f, titleTop, 0f, outputH.toFloat(),
            intArrayOf(0xFFFFFFFF.toInt(), 0x33FFFFFF),
            floatArrayOf(0.2f, 1.0f),
            Shader.TileMode.CLAMP,
        )

        val bmp = Bitmap.createBitmap(outputW, outputH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // Centring uses each line's own measured width. In left-aligned mode both lines start at
        // x=0 and the spare 4dp falls on the right.
        val subX = if (centerHorizontal) (outputW - subtitleW) / 2f else 0f
        // 两行都下移 0.5dp 防裁
        val subtitleY = -subtitleFm.ascent + 0.5f * density
        canvas.drawText(subtitle, subX, subtitleY, subtitlePaint)
        val titleX = if (centerHorizontal) (outputW - titleW) / 2f else 0f
        val titleY = titleTop - titleFm.ascent + 0.5f * density
        canvas.drawText(title, titleX, titleY, titlePaint)
        return bmp
    }

    /**
     * 单行大奖赛名标题（白色渐变）。
     */
    fun renderHeaderBitmap(
        context: Context,
        text: String,
        textSizeSp: Float = 15f,
    ): Bitmap {
        // Unlike the two-line variant, this version does no width fitting, so the bitmap grows
        // with the text.
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val lang = GridOneLocale.currentBackendLocaleKey(context)
        // The grand prix name is resolved from the text alone, using the backend language, before
        // any casing or font choice is made.
        val raw = resolveGrandPrixName(text, localeKey = lang).takeIf { it.isNotBlank() } ?: "Grand Prix"
        // CJK 用原文 + Source Han Serif，其余转大写 + Bebas Neue
        val isCjk = GridOneTypography.isCjk(raw)
        val resolved = if (isCjk) raw else raw.uppercase(Locale.US)
        val font = if (isCjk)
            RaceScheduleRenderer.getSourceHanSerifScHeavy(context)
        else
            getBebasNeue(context)
        // CJK 字号缩小一档
        val effectiveSp = if (isCjk) textSizeSp * 0.9f else textSizeSp
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = font
            textSize = effectiveSp * density
            isDither = true
        }
        val textW = paint.measureText(resolved)
        val fm = paint.fontMetrics
        val textH = fm.descent - fm.ascent
        val outputW = (textW + 4 * density).roundToInt().coerceAtLeast(1)
        val outputH = (textH + 2 * density).roundToInt().coerceAtLeast(1)
        // 白色 → 20% 白 竖向渐变
        paint.shader = LinearGradient(
            0f, 0f, 0f, outputH.toFloat(),
            intArrayOf(0xFFFFFFFF.toInt(), 0x33FFFFFF),
            floatArrayOf(0.2f, 1.0f),
            Shader.TileMode.CLAMP,
        )
        val bmp = Bitmap.createBitmap(outputW, outputH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // The text is left-aligned, so the extra 4dp of width sits entirely to its right.
        val x = 0f
        // 下移 1dp 防裁
        val y = -fm.ascent + 1f * density
        canvas.drawText(resolved, x, y, paint)
        return bmp
    }

    /**
     * 日期分隔标题：白色，默认 13sp。
     */
    fun renderDateHeaderBitmap(
        context: Context,
        text: String,
        textSizeSp: Float = 13f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        // 0x3000..0x9FFF covers CJK punctuation, kana and the main ideograph block. Hangul and
        // fullwidth forms lie outside this range and are drawn with Bebas Neue.
        val containsCjk = text.any { it.code in 0x3000..0x9FFF }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // 含中日文用 MiSans，否则用 Bebas
            typeface = if (containsCjk) getCjkBold(context) else getBebasNeue(context)
            textSize = textSizeSp * density
            color = 0xFFFFFFFF.toInt()
            isDither = true
        }
        val textW = paint.measureText(text)
        val fm = paint.fontMetrics
        val textH = fm.descent - fm.ascent
        // As in the header renderers, the width is the text width plus 4dp and the height is the
        // line height plus 2dp, with at least 1px each.
        val outputW = (textW + 4 * density).roundToInt().coerceAtLeast(1)
        val outputH = (textH + 2 * density).roundToInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(outputW, outputH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // 下移 1dp 防裁
        val y = -fm.ascent + 1f * density
        canvas.drawText(text, 0f, y, paint)
        return bmp
    }

    /**
     * 日期块：上方日数、下方英文星期缩写，24dp 见方；已结束时文字半透明。
     */
    fun renderDateBlockBitmap(
        context: Context,
        dayNumber: String,
        weekday: String,
        isCompleted: Boolean = false,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        // The block is a fixed 24dp square and its text is never measured, so anything wider than
        // 24dp is cut off at the bitmap edge.
        val sizePx = (24f * density).roundToInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        // 0x4D alpha is about 30% opacity for past sessions.
        val textColor = if (isCompleted) 0x4DFFFFFF.toInt() else 0xFFFFFFFF.toInt()
        val dayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = 10f * density
            color = textColor
            textAlign = Paint.Align.CENTER
        }
        // 中英文星期统一成英文缩写
        val enDow = when {
            weekday.contains("sun", true) || weekday.contains("日") -> "SUN"
            weekday.contains("mon", true) || weekday.contains("一") -> "MON"
            weekday.contains("tue", true) || weekday.contains("二") -> "TUE"
            weekday.contains("wed", true) || weekday.contains("三") -> "WED"
            weekday.contains("thu", true) || weekday.contains("四") -> "THU"
            weekday.contains("fri", true) || weekday.contains("五") -> "FRI"
            weekday.contains("sat", true) || weekday.contains("六") -> "SAT"
            else -> weekday.uppercase(Locale.US)
        }
        val weekdayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = 9f * density
            color = textColor
            textAlign = Paint.Align.CENTER
        }
        val xCenter = sizePx / 2f
        val dayFm = dayPaint.fontMetrics
        // The day number hangs from the top edge plus 1dp.
        val dayY = -dayFm.ascent + 1f * density
        canvas.drawText(dayNumber, xCenter, dayY, dayPaint)
        val weekdayFm = weekdayPaint.fontMetrics
        // The weekday baseline sits so that its descent reaches the bottom edge exactly, pinning
        // the abbreviation to the bottom of the square.
        val weekdayY = sizePx - weekdayFm.descent
        canvas.drawText(enDow, xCenter, weekdayY, weekdayPaint)
        return bmp
    }

    /**
     * 赛道图 bitmap：裁掉透明边（alpha > 15 视为有内容），四周按内容宽高各留 2% 边距，结果按资源 ID 缓存。
     * 资源解码失败时返回 1x1 空图（不缓存）。
     */
    fun getTrimmedTrackBitmap(context: Context, trackRes: Int): Bitmap {
        // The cache is keyed by drawable id. The check and the later put are not atomic, so
        // concurrent first calls can both decode, and the last put wins.
        val cached = trimmedTrackCache[trackRes]
        if (cached != null) return cached
        // A failed decode returns a new 1×1 bitmap that is not cached, so the next call tries to
        // decode again.
        val src = BitmapFactory.decodeResource(context.resources, trackRes) ?: run {
            return Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }
        val w = src.width; val h = src.height
        // 按行扫描，求有内容像素的包围盒
        var minX = w; var maxX = 0; var minY = h; var maxY = 0
        // A single row buffer is reused for every scanline, so only one row of pixels is copied
        // out at a time.
        val row = IntArray(w)
        for (y in 0 until h) {
            src.getPixels(row, 0, w, 0, y, w, 1)
            for (x in 0 until w) {
                // Bits 24..31 are the alpha channel. Pixels with alpha 0..15 count as empty, which
                // also drops faint anti-aliasing noise near the edges.
                if (((row[x] ushr 24) and 0xFF) > 15) {
                    if (x < minX) minX = x
                    if (x > maxX) maxX = x
                    if (y < minY) minY = y
                    if (y > maxY) maxY = y
                }
            }
        }
        // If no pixel passes, minX stays at w and maxX at 0. Content that spans only one column or
        // one row also lands here, and in both cases the untrimmed image is cached and returned.
        if (minX >= maxX || minY >= maxY) {
            // 没有有效包围盒：使用原图
            trimmedTrackCache[trackRes] = src
            return src
        }
        // Example: content in x 100..900 gives an 800px span, so padX is 16. The crop then starts
        // at 84 and is min(w, 916) - 84 = 832px wide.
        val padX = ((maxX - minX) * 0.02f).roundToInt()
        val padY = ((maxY - minY) * 0.02f).roundToInt()
        val actualMinX = max(0, minX - padX)
        val actualMinY = max(0, minY - padY)
        val actualW = minOf(w, maxX + padX) - actualMinX
        val actualH = minOf(h, maxY + padY) - actualMinY
        // The crop rectangle stays inside the source: the left and top are floored at 0, and the
        // right and bottom are capped at the image size.
        val trimmed = Bitmap.createBitmap(src, actualMinX, actualMinY, actualW, actualH)
        trimmedTrackCache[trackRes] = trimmed
        return trimmed
    }

    /**
     * 倒计时块：会话名、状态文字，以及 DAYS / HOURS / MINS 数值行（进行中时不画 DAYS）。宽 145dp。
     */
    fun renderCountdownBlockBitmap(
        context: Context,
        sessionTitle: String,
        statusText: String,
        isLive: Boolean,
        days: String,
        hours: String,
        mins: String,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        // The width is fixed at 145dp and no text is fitted, so a long session name or status is
        // cut off at the right edge.
        val wPx = (145f * density).roundToInt().coerceAtLeast(1)

        // 会话名：zh/ja 语言或文本含 CJK 时用 MiSans 并保持原文，否则用 Bebas 并转大写
        val (sessionTitleText, sessionPaint) = run {
            val lang = GridOneLocale.currentBackendLocaleKey(context)
            // The CJK path is taken if either the UI language is zh or ja or the title itself
            // contains CJK characters. The case is then kept and MiSans is used.
            val isCjkTitle = lang.startsWith("zh") || lang.startsWith("ja") ||
                sessionTitle.any { it.code in 0x3000..0x9FFF }
            // No session type is passed, and the title serves as both the raw name and the
            // fallback, so an unrecognised title comes back unchanged.
            val displayTitle = F1EntityCatalog.sessionDisplayName(sessionTitle, null, lang, sessionTitle)
            val themed = if (isCjkTitle) displayTitle else displayTitle.uppercase(Locale.US)
            val font = if (isCjkTitle) getCjkBold(context) else getBebasNeue(context)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = font; textSize = 14f * density; color = 0xFFFFFFFF.toInt()
            }
            themed to paint
        }

        // 状态文字：含 CJK 用 MiSans，否则用 Bebas
        val statusBadgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            val containsCjk = statusText.any { it.code in 0x3000..0x9FFF }
            typeface = if (containsCjk) getCjkBold(context) else getBebasNeue(context)
            // An alpha of 217 is about 85% opacity.
            textSize = 11f * density; color = Color.argb(217, 255, 255, 255)
        }

        // 数值 24sp，标签 9.5sp
        val heroPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context); textSize = 24f * density
            color = 0xFFFFFFFF.toInt()
        }
        val labPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context); textSize = 9.5f * density
            // 0x4DFFFFFF fits in Int because its top byte is below 0x80, so unlike 0xFFFFFFFF it
            // needs no toInt().
            color = 0x4DFFFFFF
        }

        // —— 高度测量 ——
        val sessionTitleH = sessionPaint.fontMetrics.let { it.descent - it.ascent }
        val statusBadgeHeight = statusBadgePaint.fontMetrics.let { it.descent - it.ascent }
        val heroMeasureH = heroPaint.fontMetrics.let { it.descent - it.ascent }

        // Live mode drops the DAYS row, so the block is one row shorter.
        val numRows = if (isLive) 2 else 3
        val metricRowsH = heroMeasureH * numRows + (numRows - 1) * 2 * density  // 数据行间距 2dp
        // The total height is the title, 2dp, the status line, 3dp, the metric rows and their 2dp
        // gaps, and 6dp at the bottom. This sum must stay in step with the cy advances below, or
        // the last row is clipped.
        val totalH = (sessionTitleH + 2 * density + statusBadgeHeight + 3 * density + metricRowsH + 6 * density).roundToInt().coerceAtLeast(1)

        val bmp = Bitmap.createBitmap(wPx, totalH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // 会话名
        val sessionFm = sessionPaint.fontMetrics
        var cy = -sessionFm.ascent
        canvas.drawText(sessionTitleText, 0f, cy, sessionPaint)
        // cy tracks the top of the next line. Each step adds -ascent to reach a baseline and then
        // descent plus a gap to reach the next top.
        cy += sessionFm.descent + 2 * density

        // 状态文字，下方留 3dp
        val statusBadgeFm = statusBadgePaint.fontMetrics
        cy += -statusBadgeFm.ascent
        canvas.drawText(statusText, 0f, cy, statusBadgePaint)
        cy += statusBadgeFm.descent + 3 * density

        // 数值行：数值与标签共用同一 baseline
        fun drawMetricRow(numText: String, labelText: String) {
            val fm = heroPaint.fontMetrics
            val y = cy - fm.ascent
            canvas.drawText(numText, 0f, y, heroPaint)
            val numW = heroPaint.measureText(numText)
            // Labels start at least 28dp from the left. Example: a 20dp-wide "05" still puts MINS
            // at 28dp, so the labels line up in one column for short numbers.
            val labelX = max(numW, 24f * density) + 4 * density
            canvas.drawText(labelText, labelX, y, labPaint)
            // Updating the captured cy lets each call place its row below the previous one. The
            // calls must run top to bottom.
            cy = y + fm.descent + 2 * density
        }

        // The rows are drawn in the order DAYS, HOURS, MINS. When live, HOURS becomes the first
        // metric row.
        if (!isLive) {
            drawMetricRow(days, "DAYS")
        }
        drawMetricRow(hours, "HOURS")
        drawMetricRow(mins, "MINS")

        return bmp
    }

    /**
     * 背景图：#0A0A0A 底色 + 19dp 网格线 + 以 glowColor 为主色的椭圆径向光晕。
     * 密度最多按 1.5 计算以控制图片大小。
     */
    fun renderBackgroundBitmap(
        context: Context,
        widthDp: Float,
        heightDp: Float,
        glowWidthDp: Float,
        glowHeightDp: Float,
        offsetXDp: Float,
        offsetYDp: Float,
        glowColor: Int,
        gridOpacity: Double = 0.012,
    ): Bitmap {
        // Only an upper cap is applied. A 300×150dp background is therefore 450×225px on any
        // screen of 1.5× or denser, and smaller on lower-density screens.
        val density = context.resources.displayMetrics.density.coerceAtMost(1.5f)
        val outputW = (widthDp * density).roundToInt().coerceAtLeast(1)
        val outputH = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(outputW, outputH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)

        // ① 底色 #0A0A0A
        canvas.drawColor(0xFF0A0A0A.toInt())

        // ② 白色网格线，间距 19dp，透明度 gridOpacity
        run {
            // Example: the default 0.012 × 255 = 3.06, which rounds to an alpha of 3, so the grid
            // lines are barely visible.
            val alpha = (0xFF * gridOpacity).roundToInt().coerceIn(0, 255)
            val gc = (alpha shl 24) or 0x00FFFFFF
            val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = gc; strokeWidth = 1f * density }
            val stepPx = 19f * density
            // Lines start one step in from the edges, so none are drawn along the left or top
            // border.
            var x = stepPx
            while (x < outputW) { canvas.drawLine(x, 0f, x, outputH.toFloat(), p); x += stepPx }
            var y = stepPx
            while (y < outputH) { canvas.drawLine(0f, y, outputW.toFloat(), y, p); y += stepPx }
        }

        val baseRxPx = (glowWidthDp / 2f) * density
        val baseRyPx = (glowHeightDp / 2f) * density
        val cx = outputW * 0.5f + offsetXDp * density
        val cy = outputH * 0.5f + offsetYDp * density
        // The gradient is built as a circle on the larger semi-axis and is squashed into an
        // ellipse below. The floor of 1px keeps the radius positive when both glow sizes are zero.
        val radiusPx = max(baseRxPx, baseRyPx).coerceAtLeast(1f)

        // ③ 径向渐变：中心向白色提亮 28%，第二档提亮 12%，向外逐渐透明
        val red = Color.red(glowColor)
        val green = Color.green(glowColor)
        val blue = Color.blue(glowColor)
        // Each tone is the channel's distance to 255, so adding a fraction of it moves the colour
        // that far toward white.
        val toneR = 255 - red
        val toneG = 255 - green
        val toneB = 255 - blue
        val liftHeaderToneHeroMid = 0.28f
        // Example: a glow of R225, G6, B0 lifts to 233, 76 and 71 at 28%, and to 229, 36 and 31 at
        // 12%.
        val toneRLift = (red + toneR * liftHeaderToneHeroMid).roundToInt().coerceIn(0, 255)
        val toneGLift = (green + toneG * liftHeaderToneHeroMid).roundToInt().coerceIn(0, 255)
        val toneBLift = (blue + toneB * liftHeaderToneHeroMid).roundToInt().coerceIn(0, 255)
        val fallbackHeroMidLift = 0.12f
        val fallbackHeroMidR = (red + toneR * fallbackHeroMidLift).roundToInt().coerceIn(0, 255)
        val fallbackHeroMidG = (green + toneG * fallbackHeroMidLift).roundToInt().coerceIn(0, 255)
        val fallbackHeroMidB = (blue + toneB * fallbackHeroMidLift).roundToInt().coerceIn(0, 255)

        // The stop alphas work out to 242, 217, 153, 51 and 0, fading from a whitened core to the
        // fully transparent base colour at the rim.
        val h1 = Color.argb((255 * 0.95f).roundToInt(), toneRLift, toneGLift, toneBLift)
        val h2 = Color.argb((255 * 0.85f).roundToInt(), fallbackHeroMidR, fallbackHeroMidG, fallbackHeroMidB)
        val h3 = Color.argb((255 * 0.6f).roundToInt(), red, green, blue)
        val h4 = Color.argb((255 * 0.2f).roundToInt(), red, green, blue)
        val h5 = Color.argb(0, red, green, blue)
        val gradient = RadialGradient(
            cx, cy, radiusPx,
            intArrayOf(h1, h2, h3, h4, h5),
            floatArrayOf(0f, 0.25f, 0.55f, 0.85f, 1f),
            Shader.TileMode.CLAMP,
        )
        // 把圆形渐变缩放成 rx × ry 的椭圆
        val matrix = Matrix().apply {
            // One scale factor is always 1 and the other shrinks, pivoting on the centre. Example:
            // a 200×100dp glow at density 1.5 gives rx=150 and ry=75, so the scale is (1, 0.5).
            postScale(baseRxPx / radiusPx, baseRyPx / radiusPx, cx, cy)
        }
        gradient.setLocalMatrix(matrix)

        val gp = Paint(Paint.ANTI_ALIAS_FLAG).apply { shader = gradient; isDither = true }
        // The oval's bounds equal the scaled gradient's extent, so the transparent last stop lands
        // exactly on the oval's edge.
        canvas.drawOval(
            cx - baseRxPx, cy - baseRyPx, cx + baseRxPx, cy + baseRyPx, gp,
        )

        return bmp
    }
}
