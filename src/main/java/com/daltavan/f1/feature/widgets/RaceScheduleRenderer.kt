/*
 * Draws the race-schedule widgets as Android bitmaps on a Canvas: a black or transparent grid
 * backdrop, an elliptical radial glow tinted from the circuit theme, header text, session rows and
 * a track image. buildRaceScheduleLayout turns a RaceWidgetContent, or nothing, into a
 * RaceScheduleWidgetLayout, deciding against an injected instant which session is highlighted,
 * live or completed. The renderRace* functions then paint that layout into a single bitmap per
 * widget size, through private primitives that take pixel coordinates scaled from a design size in
 * dp. The other public renderers produce standalone pieces (headers, date blocks, countdown
 * columns, flags, hero backgrounds) sized by screen density clamped to 1.5–3.5. Typefaces are
 * loaded once into volatile fields with system fallbacks, and text that does not fit is shrunk
 * and/or cut with "…" by fitTextSizeToWidth, prepareGpTitlePaintAndFit and ellipsize.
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
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.daltavan.f1.R
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneDateFormatter
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

/**
 * 赛程小组件的 Canvas 位图渲染器：网格背景、径向光晕、文字与赛道图直接绘制到位图上。
 */
object RaceScheduleRenderer {

    /**
     * Weekday tables start at Sunday so they can be indexed with Calendar.DAY_OF_WEEK - 1;
     * buildRaceScheduleLayout reads the English table for session weekdays.
     */
    private val WEEKDAYS_ZH = listOf("周日", "周一", "周二", "周三", "周四", "周五", "周六")
    private val WEEKDAYS_JA = listOf("日", "月", "火", "水", "木", "金", "土")
    private val WEEKDAYS_EN = listOf("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT")

    // -----------------------------------------------------------------------
    // typeface 缓存
    // -----------------------------------------------------------------------

    @Volatile private var cachedSourceHanSerifScHeavy: Typeface? = null
    @Volatile private var cachedMisansBold: Typeface? = null
    @Volatile private var cachedMisansMedium: Typeface? = null
    @Volatile private var cachedBebasNeue: Typeface? = null
    @Volatile private var cachedMontserratBold: Typeface? = null

    /** 思源宋 Heavy，加载失败时回退到 Misans Bold。 */
    fun getSourceHanSerifScHeavy(context: Context): Typeface {
        // Fast path: once a typeface is cached, the font resource is not read again.
        cachedSourceHanSerifScHeavy?.let { return it }
        // runCatching turns an exception from getFont into null, and getFont can also return null;
        // either way the result falls back to getCjkBold, which itself falls back to DEFAULT_BOLD,
        // so this getter never returns null.
        val tf = runCatching {
            ResourcesCompat.getFont(context, R.font.source_han_serif_sc_heavy)
        }.getOrNull() ?: getCjkBold(context)
        // The fallback is cached as well, so a failed load is not retried for as long as this
        // object lives.
        cachedSourceHanSerifScHeavy = tf
        return tf
    }

    /** Montserrat Bold，加载失败时回退到系统粗体。 */
    fun getMontserratBold(context: Context): Typeface {
        // Same cache-then-load pattern as the other getters; the fallback here is the platform
        // bold default.
        cachedMontserratBold?.let { return it }
        // Any failure while loading the font resource becomes null and selects
        // Typeface.DEFAULT_BOLD.
        val tf = runCatching {
            ResourcesCompat.getFont(context, R.font.montserrat_bold)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD
        cachedMontserratBold = tf
        return tf
    }

    /** Bebas Neue，西文标题字体。 */
    fun getBebasNeue(context: Context): Typeface {
        // Bebas Neue is the Latin display face used for circuit names, dates, times, countdown
        // digits and Latin GP titles throughout the renderers.
        cachedBebasNeue?.let { return it }
        // Load failure falls back to DEFAULT_BOLD, so callers can rely on a non-null typeface.
        val tf = runCatching {
            ResourcesCompat.getFont(context, R.font.bebas_neue_regular)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD
        cachedBebasNeue = tf
        return tf
    }

    /** Misans Bold，CJK 粗体。 */
    fun getCjkBold(context: Context): Typeface {
        // Misans Bold is chosen for session names when the locale is CJK or the name holds CJK
        // characters, and is the fallback for the serif heavy face.
        cachedMisansBold?.let { return it }
        // Load failure falls back to DEFAULT_BOLD.
        val tf = runCatching {
            ResourcesCompat.getFont(context, R.font.misans_bold)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD
        cachedMisansBold = tf
        return tf
    }

    /** Misans Medium，CJK 常规字重。 */
    fun getCjkMedium(context: Context): Typeface {
        // Medium weight cached separately from the bold one.
        cachedMisansMedium?.let { return it }
        // Unlike the bold getters, this one falls back to the regular Typeface.DEFAULT.
        val tf = runCatching {
            ResourcesCompat.getFont(context, R.font.misans_medium)
        }.getOrNull() ?: Typeface.DEFAULT
        cachedMisansMedium = tf
        return tf
    }

    // -----------------------------------------------------------------------
    // 布局构造
    // -----------------------------------------------------------------------

    fun buildRaceScheduleLayout(
        context: Context,
        content: RaceWidgetContent?,
        now: Instant = Instant.now(),
    ): RaceScheduleWidgetLayout {
        // The backend locale key drives localization of the GP name and session names below; the
        // circuit name and date strings are forced to English regardless.
        val languageTag = GridOneLocale.currentBackendLocaleKey(context)
        val isZh = languageTag.startsWith("zh")
        val isJa = languageTag.startsWith("ja")

        // A null content yields empty strings here, and those empty values are what the name
        // resolvers, the asset lookup and the theme lookup receive.
        val raceName = content?.raceName ?: ""
        val circuitId = content?.circuitId ?: ""
        val circuitName = content?.circuitName ?: ""
        val countryName = content?.countryName
        // The GP name is resolved in the current language, while the circuit display name below is
        // resolved with "en", so the two lines of a header can be in different languages.
        val grandPrixName = ClassicScheduleRenderer.resolveGrandPrixName(
            raceName = raceName,
            circuitId = circuitId,
            circuitName = circuitName,
            lang = languageTag,
        )
        // 赛道名始终用英文。
        val circuitDisplayName = ClassicScheduleRenderer.resolveCircuitDisplayName(
            circuitId = circuitId,
            circuitName = circuitName,
            lang = "en",
        )

        // "ROUND 04" 编号，统一英文大写。
        val roundText = formatRoundText(content?.roundNumber, isZh = false).uppercase(Locale.US)
            .ifBlank { "ROUND 01" }

        // 日期范围文本："FEB 20 - 22" 或 "FEB 20"。
        val dateRangeText = run {
            // Priority for the date range: real session starts, then a race start time, then the
            // preformatted dateText, and finally an empty string.
            val sessions = content?.sessions
            val raceStart = content?.raceStart
            when {
                sessions != null && sessions.isNotEmpty() -> {
                    // First and last come from session start instants only, so the range ends on
                    // the day the last session starts even if it runs past midnight.
                    val first = sessions.map { it.start }.sorted().first()
                    val last = sessions.map { it.start }.sorted().last()
                    GridOneDateFormatter.scheduleDateRange(first, last, "en").uppercase(Locale.US)
                }
                raceStart != null -> {
                    // With only a race start, the weekend is assumed to start two days earlier: a
                    // race on the 22nd yields a range from the 20th to the 22nd.
                    val weekendStart = raceStart.minus(2, ChronoUnit.DAYS)
                    GridOneDateFormatter.scheduleDateRange(weekendStart, raceStart, "en").uppercase(Locale.US)
                }
                else -> (content?.dateText ?: "").uppercase(Locale.US)
            }
        }

        // 赛道图：先按赛道/比赛/国家查资源，再用 content.trackImageRes，最后用上海赛道兜底。
        val trackRes = DesignAssets.widgetTrackResourceId(
            context = context,
            circuitId = circuitId,
            circuitName = circuitName,
            raceName = raceName,
            countryName = countryName,
        ) ?: content?.trackImageRes ?: R.drawable.widget_track_shanghai

        // 主题色：circuit 主题 mid 色作背景径向光晕。
        val theme = F1EntityCatalog.circuitTheme(
            circuitId = circuitId,
            circuitName = circuitName,
            raceName = raceName,
            countryName = countryName,
        )
        // theme.mid is a Long; OR-ing 0xFF000000 forces the alpha byte to opaque before toInt
        // keeps the low 32 bits as an ARGB int, e.g. 0x3366CC becomes 0xFF3366CC.
        val glowColor = ((theme.mid or 0xFF000000L).toInt())

        // orEmpty sends a null session list down the same placeholder path as an empty one.
        val sessions = content?.sessions.orEmpty()
        val sessionPresentations = mutableListOf<RaceScheduleSessionPresentation>()
        // Calendar.getInstance uses the device default time zone and locale, so the day number and
        // weekday of each session follow the device zone; the single instance is reused by
        // resetting its time per session.
        val calendar = Calendar.getInstance()
        // 高亮判定基于注入的 `now`。
        val nowDate = Date.from(now)
        // Real sessions produce one presentation each; otherwise five fixed placeholder rows are
        // produced.
        if (sessions.isNotEmpty()) {
            // Sorting by start makes the indices and the highlight follow chronological order
            // whatever order the content supplied.
            val sorted = sessions.sortedBy { it.start }
            // 当前高亮：若 now 落在某个 session 的 [start, end] 区间内则选它；否则选第一个未结束的；无则取最后
            val runningIdx = sorted.indexOfFirst { slot ->
                val startDate = Date.from(slot.start)
                // A session without an end is treated as lasting one hour (3,600,000 ms): a 14:00
                // start with no end covers 14:00–15:00. The same default is repeated in the two
                // checks below.
                val endDate = slot.end?.let { Date.from(it) } ?: Date(startDate.time + 3_600_000L)  // 缺 end 默认 +1h
                // This search counts both ends as inside, so at the exact end instant the session
                // still wins the highlight.
                startDate.time <= nowDate.time && nowDate.time <= endDate.time
            }
            // If nothing is running, the highlight goes to the first session whose end is still in
            // the future; if every session has ended it goes to the last one, e.g. three finished
            // sessions give index 2.
            val nextIdx = if (runningIdx >= 0) runningIdx else {
                sorted.indexOfFirst { slot ->
                    val endDate = slot.end?.let { Date.from(it) } ?: Date(Date.from(slot.start).time + 3_600_000L)
                    endDate.time > nowDate.time
                }.takeIf { it >= 0 } ?: (sorted.size - 1).coerceAtLeast(0)
            }
            // The loop builds display data for every sorted session, marking exactly one of them
            // as highlighted via nextIdx.
            sorted.forEachIndexed { idx, session ->
                val startDate = Date.from(session.start)
                val endDate = session.end?.let { Date.from(it) } ?: Date(startDate.time + 3_600_000L)
                // 进行中：startDate <= now < endDate；已结束：endDate <= now。
                val isRunning = startDate.time <= nowDate.time && nowDate.time < endDate.time
                // Live uses an end-exclusive window, so at the instant now equals the end the
                // session counts as completed, not live, even though the search above may still
                // pick it for the highlight.
                val isCompleted = !isRunning && endDate.time <= nowDate.time
                // The day number comes from DAY_OF_MONTH, unpadded, so the 5th renders as "5".
                calendar.time = startDate
                val dayNumber = calendar.get(Calendar.DAY_OF_MONTH).toString()
                // DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday), so subtracting one matches the
                // Sunday-first table; getOrNull guards the lookup and falls back to "SUN".
                val weekdayIdx = calendar.get(Calendar.DAY_OF_WEEK) - 1
                val weekdayLabel = WEEKDAYS_EN.getOrNull(weekdayIdx) ?: "SUN"
                // Times use 24-hour HH:mm in the device time zone, giving e.g. "13:30-14:30"; the
                // end is the real end or the one-hour default.
                val timeText = run {
                    val startText = SimpleDateFormat("HH:mm", Locale.US).format(startDate)
                    val endText = SimpleDateFormat("HH:mm", Locale.US).format(endDate)
                    "$startText-$endText"
                }
                // The session type is mapped to a string resource; a failing mapping or lookup
                // yields null rather than an exception.
                val sessionTypeLabel = session.sessionType?.let {
                    runCatching { context.getString(ClassicScheduleRenderer.sessionLabelRes(it)) }.getOrNull()
                }
                // Name precedence: a non-blank sessionName, then the type's string resource, then
                // "Session n" with a 1-based index, e.g. the third nameless, typeless session
                // becomes "Session 3".
                val sessionDisplay = session.sessionName?.takeIf { it.isNotBlank() }
                    ?: sessionTypeLabel
                    ?: "Session ${idx + 1}"
                // F1EntityCatalog produces the name actually shown, localized by the locale key,
                // with the type label or the fallback chain above as its fallback.
                val localizedName = F1EntityCatalog.sessionDisplayName(
                    name = session.sessionName,
                    type = session.sessionType?.name,
                    localeKey = languageTag,
                    fallback = sessionTypeLabel ?: sessionDisplay,
                )
                // The weather emoji is looked up from the session's weather code; an empty result
                // is stored as null so renderers can skip it.
                val emoji = ClassicScheduleRenderer.weatherEmojiFor(session.weatherCode)
                // The id is the session id as text; the highlight flag is true only for the index
                // chosen as nextIdx.
                sessionPresentations += RaceScheduleSessionPresentation(
                    id = session.id.toString(),
                    sessionName = localizedName,
                    dayNumber = dayNumber,
                    weekday = weekdayLabel,
                    timeRange = timeText,
                    weatherEmoji = emoji.takeIf { it.isNotEmpty() },
                    isHighlighted = idx == nextIdx,
                    isCompleted = isCompleted,
                    isLive = isRunning,
                )
            }
        } else {
            // placeholder（preview / 无数据）
            val placeholderNames = listOf("Practice 1", "Practice 2", "Practice 3", "Qualifying", "Race")
            // The four placeholder lists are parallel and indexed together, so they must all keep
            // five entries; the placeholder marks the three practice rows completed and Qualifying
            // (index 3) highlighted.
            val placeholderTimes = listOf("13:30-14:30", "17:00-18:00", "12:30-13:30", "16:00-17:00", "15:00-17:00")
            val placeholderDays = listOf("20", "20", "21", "21", "22")
            val placeholderWeekdays = listOf("FRI", "FRI", "SAT", "SAT", "SUN")
            // Each English placeholder name is passed as both name and type so the catalog can
            // localize it, with the raw name as fallback.
            placeholderNames.forEachIndexed { idx, name ->
                val localizedName = F1EntityCatalog.sessionDisplayName(
                    name = name,
                    type = name,
                    localeKey = languageTag,
                    fallback = name,
                )
                // Placeholder ids are just the list index as text and every row carries a sun
                // emoji.
                sessionPresentations += RaceScheduleSessionPresentation(
                    id = idx.toString(),
                    sessionName = localizedName,
                    dayNumber = placeholderDays[idx],
                    weekday = placeholderWeekdays[idx],
                    timeRange = placeholderTimes[idx],
                    weatherEmoji = "☀️",
                    isHighlighted = idx == 3,
                    isCompleted = idx < 3,
                    isLive = false,
                )
            }
        }

        // Both branches produce at least one presentation, so highlightedSession is never null
        // here; it is the highlighted row, or the first row if none is marked.
        return RaceScheduleWidgetLayout(
            grandPrixName = grandPrixName,
            circuitName = circuitDisplayName,
            roundText = roundText,
            dateRangeText = dateRangeText,
            trackImageRes = trackRes,
            glowColor = glowColor,
            sessions = sessionPresentations,
            highlightedSession = sessionPresentations.firstOrNull { it.isHighlighted } ?: sessionPresentations.firstOrNull(),
        )
    }

    // -----------------------------------------------------------------------
    // 背景位图：网格 + 可选径向光晕
    // -----------------------------------------------------------------------

    /**
     * 渲染网格背景，并可在其上叠加椭圆径向光晕。
     *
     * @param widthDp 位图宽，单位 dp
     * @param heightDp 位图高，单位 dp
     * @param glowWidthDp 光晕主体宽 dp
     * @param glowHeightDp 光晕主体高 dp
     * @param offsetXDp 光晕主体左缘距位图左缘 dp
     * @param offsetYDp 光晕主体上缘距位图上缘 dp
     * @param glowColor 光晕主色（alpha 通道由渲染器覆盖）
     * @param blurRadiusDp 光晕向外扩散的半径 dp
     * @param showsDarkBase true = 纯黑底；false = 透明底
     * @param showsGlow false 时只画网格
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
        blurRadiusDp: Float = 60f,
        showsDarkBase: Boolean = true,
        showsGlow: Boolean = true,
    ): Bitmap {
        // Density is clamped to 1.5–3.5 to bound bitmap size: on a density 4.0 screen a 100dp
        // width becomes 350px instead of 400px, and low-density screens still get 1.5x detail.
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        // Rounded sizes are kept at least 1px because Bitmap.createBitmap rejects zero or negative
        // dimensions.
        val w = (widthDp * density).roundToInt().coerceAtLeast(1)
        val h = (heightDp * density).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // A new ARGB_8888 bitmap starts fully transparent, so skipping the black fill leaves a
        // transparent base under the grid.
        if (showsDarkBase) {
            canvas.drawColor(0xFF000000.toInt())
        }
        // 网格
        val gridAlpha = ((0.045f) * 255f).roundToInt().coerceIn(0, 255)
        // Grid lines are white at alpha round(0.045 × 255) = 11 with a 0.6dp stroke, i.e. barely
        // visible.
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(gridAlpha, 255, 255, 255)
            strokeWidth = 0.6f * density
        }
        // Lines repeat every 19dp starting at 0; the loops use <=, so a line lands on the far edge
        // only when the size is an exact multiple of the spacing.
        val spacingPx = 19f * density
        var x = 0f
        while (x <= w) {
            canvas.drawLine(x, 0f, x, h.toFloat(), gridPaint)
            x += spacingPx
        }
        var y = 0f
        while (y <= h) {
            canvas.drawLine(0f, y, w.toFloat(), y, gridPaint)
            y += spacingPx
        }
        // Grid-only mode returns before any glow math runs.
        if (!showsGlow) {
            return out
        }

        // 光晕：圆形径向渐变按横纵半径缩放成椭圆。
        val halfGlowWidth = glowWidthDp / 2f
        // The glow's radii are half the body size plus the blur spread: a 200×120dp body with blur
        // 60 gives rx 160dp and ry 120dp.
        val glowRadiusX = halfGlowWidth + blurRadiusDp
        val halfGlowHeight = glowHeightDp / 2f
        val glowRadiusY = halfGlowHeight + blurRadiusDp
        // The gradient is defined on a circle with the larger radius; the canvas scale below
        // squashes the shorter axis to form the ellipse.
        val radiusPx = maxOf(glowRadiusX, glowRadiusY) * density
        val r = Color.red(glowColor)
        val g = Color.green(glowColor)
        val b = Color.blue(glowColor)
        // The glow is centred on the middle of the body rectangle described by the offsets and
        // size.
        val cy = (offsetYDp + halfGlowHeight) * density
        val cx = (offsetXDp + halfGlowWidth) * density
        // The centre colour is blended 30% toward white, e.g. a red channel of 200 becomes 200 +
        // 55 × 0.3 = 216.5, rounded to 217.
        val cR = (r + (255 - r) * 0.3f).roundToInt().coerceIn(0, 255)
        val cG = (g + (255 - g) * 0.3f).roundToInt().coerceIn(0, 255)
        val cB = (b + (255 - b) * 0.3f).roundToInt().coerceIn(0, 255)
        // Centre stop alpha is 242 (about 95%); the glowColor's own alpha is ignored because only
        // its RGB channels are read.
        val centerColor = Color.argb(242, cR, cG, cB)
        // The second stop is a 15% lighter tint at alpha 217.
        val centerToneColor = Color.argb(
            217,
            (r + (255 - r) * 0.15f).roundToInt().coerceIn(0, 255),
            (g + (255 - g) * 0.15f).roundToInt().coerceIn(0, 255),
            (b + (255 - b) * 0.15f).roundToInt().coerceIn(0, 255),
        )
        // Outer stops keep the raw RGB and fade alpha to 166, 64 and finally 0, so the glow blends
        // out at its radius.
        val middleColor = Color.argb(166, r, g, b)
        val faintColor = Color.argb(64, r, g, b)
        val edgeColor = Color.argb(0, r, g, b)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Stops at 0, 0.22, 0.50, 0.78 and 1 of the radius; CLAMP keeps the transparent edge
            // colour beyond it.
            shader = RadialGradient(
                cx, cy, radiusPx,
                intArrayOf(centerColor, centerToneColor, middleColor, faintColor, edgeColor),
                floatArrayOf(0f, 0.22f, 0.50f, 0.78f, 1f),
                Shader.TileMode.CLAMP,
            )
            // Dither reduces banding in the long, low-alpha gradient.
            isDither = true
        }
        // save/restore confines the scale to this circle so later drawing on the canvas is not
        // distorted.
        canvas.save()
        // Scaling about the centre turns the circle into the ellipse: with rx 160dp and ry 120dp
        // the radius is 160dp, so x scales by 1 and y by 0.75.
        canvas.scale(
            glowRadiusX * density / radiusPx,
            glowRadiusY * density / radiusPx,
            cx,
            cy,
        )
        // The circle is drawn at full gradient radius; under the scale it covers exactly the
        // elliptical glow.
        canvas.drawCircle(cx, cy, radiusPx, paint)
        canvas.restore()
        return out
    }

    // -----------------------------------------------------------------------
    // GP 名 fit
    // -----------------------------------------------------------------------

    /** GP 名 fit 结果：[widthPx] 是最终文本在 paint 下的测量宽度。 */
    private data class FittedHeaderTitle(val text: String, val widthPx: Float)

    /**
     * 准备 GP 名 Paint 与 fit 结果：CJK 标题用 [sourceHanSerif]，西文大写后用 [bebasNeue]；
     * 超宽时按比例缩小（不低于 [minScaleFactor]），仍超宽则省略。
     */
    private fun prepareGpTitlePaintAndFit(
        context: Context,
        grandPrixName: String,
        circuitName: String,
        baseLatinSizePx: Float,
        baseCjkSizePx: Float,
        minScaleFactor: Float,
        maxWidthPx: Float,
        bebasNeue: Typeface = getBebasNeue(context),
        sourceHanSerif: Typeface = getSourceHanSerifScHeavy(context),
        resolveWithLocale: Boolean = true,
    ): Pair<Paint, FittedHeaderTitle> {
        /**
         * With resolveWithLocale false the language tag is empty and the given name is used as is,
         * without resolving.
         */
        val languageTag = if (resolveWithLocale) GridOneLocale.currentBackendLocaleKey(context) else ""
        val resolved = if (resolveWithLocale) ClassicScheduleRenderer.resolveGrandPrixName(
            raceName = grandPrixName,
            circuitName = circuitName,
            lang = languageTag,
        ) else grandPrixName
        /**
         * A blank name falls back to "Grand Prix", so the title line is never empty.
         */
        val titleCandidateRaw = resolved.ifBlank { "Grand Prix" }
        /**
         * CJK titles keep their case and use the serif heavy face at the CJK base size; other
         * titles are uppercased with US rules and drawn in Bebas Neue.
         */
        val isCjkTitle = GridOneTypography.isCjk(titleCandidateRaw)
        val titleCandidate = if (isCjkTitle) titleCandidateRaw else titleCandidateRaw.uppercase(Locale.US)
        val baseSize = if (isCjkTitle) baseCjkSizePx else baseLatinSizePx
        val typeface = if (isCjkTitle) sourceHanSerif else bebasNeue
        /**
         * The returned paint carries the final text size, so callers must draw with it rather than
         * a paint of their own.
         */
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            this.typeface = typeface
            textSize = baseSize
            color = Color.WHITE
            isDither = true
        }
        /**
         * resultSize tracks the size the paint ends up with after any shrink.
         */
        var resultSize = baseSize
        var measured = paint.measureText(titleCandidate)
        /**
         * Fitting is a single proportional shrink, skipped when the width limit is not positive:
         * measuring 300px against a 240px limit at 96px gives a factor of 0.8 and a size of
         * 76.8px.
         */
        if (measured > maxWidthPx && maxWidthPx > 0f) {
            // The factor is bounded below by minScaleFactor, so a ratio of 0.3 with a minimum of
            // 0.4 still shrinks only to 40% of the base size.
            val fitted = (maxWidthPx / measured).coerceAtLeast(minScaleFactor)
            resultSize = baseSize * fitted
            paint.textSize = resultSize
            // The width is measured again at the new size; that result decides whether truncation
            // is needed and becomes widthPx, which callers use for bitmap sizing.
            measured = paint.measureText(titleCandidate)
            // Only when the minimum scale still overflows is the text cut with "…" at the shrunken
            // size.
            if (measured > maxWidthPx) {
                val ell = ellipsize(titleCandidate, paint, maxWidthPx)
                return paint to FittedHeaderTitle(text = ell, widthPx = paint.measureText(ell))
            }
        }
        /**
         * Titles that fit at base size are returned untouched with their measured width.
         */
        return paint to FittedHeaderTitle(text = titleCandidate, widthPx = measured)
    }

    // -----------------------------------------------------------------------
    // 静态位图：header (circuit/GP)
    // -----------------------------------------------------------------------

    /**
     * 渲染两行 header 位图：英文大写赛道名 + GP 名，白色文字。
     */
    fun renderHeaderBitmap(
        context: Context,
        circuitName: String,
        grandPrixName: String,
        titleSizeSp: Float = 28f,
        subtitleSizeSp: Float = 9f,
        maxWidthDp: Float = 148f,
        isZh: Boolean = false,
    ): Bitmap {
        // Same density clamp as the other standalone renderers, so sp/dp inputs map to 1.5–3.5
        // pixels each.
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        // 赛道名始终用英文，与 GP 名的本地化相互独立。
        val circuitDisplayName = ClassicScheduleRenderer.resolveCircuitDisplayName(
            circuitName = circuitName,
            lang = "en",
        )
        // The circuit line is uppercased with US rules, independent of the GP title's language.
        val circuitTxt = circuitDisplayName.uppercase(Locale.US)

        // The circuit subtitle uses Bebas Neue at subtitleSizeSp, 9sp by default.
        val circuitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = subtitleSizeSp * density
            color = Color.WHITE
            isDither = true
        }
        // One width limit applies to both lines.
        val maxWidthPx = maxWidthDp * density
        // The CJK base size is 75% of the Latin one: with 28sp at density 3 the Latin title starts
        // at 84px and a CJK title at 63px, shrinking no lower than 40%.
        val (titlePaint, fitted) = prepareGpTitlePaintAndFit(
            context = context,
            grandPrixName = grandPrixName,
            circuitName = circuitName,
            baseLatinSizePx = titleSizeSp * density,
            baseCjkSizePx = (titleSizeSp * 0.75f) * density,
            minScaleFactor = 0.40f,
            maxWidthPx = maxWidthPx,
        )
        // The circuit line is only truncated, never shrunk.
        val circuitFitted = ellipsize(circuitTxt, circuitPaint, maxWidthPx)
        val titleFitted = fitted.text
        val titleFittedWidth = fitted.widthPx
        // Line heights run from ascent (negative) to descent, so each equals the full vertical
        // extent of the font at that size.
        val circuitMetrics = circuitPaint.fontMetrics
        val circuitHeight = circuitMetrics.descent - circuitMetrics.ascent
        val circuitWidth = circuitPaint.measureText(circuitFitted)
        val titleMetrics = titlePaint.fontMetrics
        val titleHeight = titleMetrics.descent - titleMetrics.ascent
        val spacingVertical = 2f * density
        // The bitmap is as wide as the wider line, not the width limit, so short names produce
        // narrow bitmaps.
        val maxWidth = maxOf(circuitWidth, titleFittedWidth)
        // The 2dp spacing is added as horizontal slack on the right.
        val totalWidthPx = (maxWidth + spacingVertical).roundToInt().coerceAtLeast(1)
        // The title block starts below the circuit line plus a 2dp gap; another 2dp is added under
        // the title in the height.
        val titleTop = circuitHeight + spacingVertical
        val totalHeightPx = (titleHeight + titleTop + spacingVertical).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(totalWidthPx, totalHeightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Drawing at y = -ascent puts the top of the ascent exactly at the bitmap's top edge.
        canvas.drawText(circuitFitted, 0f, -circuitMetrics.ascent, circuitPaint)
        canvas.drawText(titleFitted, 0f, titleTop - titleMetrics.ascent, titlePaint)
        return out
    }

    // -----------------------------------------------------------------------
    // 静态位图：large header（4 行）
    // -----------------------------------------------------------------------

    /**
     * 渲染 large header 位图（四行堆叠：赛道名 / GP 名 / "ROUND 04" / "FEB 20-22"）。
     */
    fun renderLargeHeaderBitmap(
        context: Context,
        circuitName: String,
        grandPrixName: String,
        roundText: String,
        dateRangeText: String,
        maxWidthDp: Float = 210f,
        isZh: Boolean = false,
    ): Bitmap {
        // Density clamp and width limit as in the two-line header; the defaults allow 210dp.
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val maxWidthPx = maxWidthDp * density
        // 赛道名用英文，GP 名按 locale 解析。
        val circuitDisplayName = ClassicScheduleRenderer.resolveCircuitDisplayName(
            circuitName = circuitName,
            lang = "en",
        )
        // Circuit, round and date are uppercased with US rules; only the GP title can keep
        // non-Latin case.
        val circuitTxt = circuitDisplayName.uppercase(Locale.US)
        val roundTxt = roundText.uppercase(Locale.US)
        val dateTxt = dateRangeText.uppercase(Locale.US)

        // One Bebas Neue instance is reused for every Latin line and passed into the title fitter.
        val raceSans = getBebasNeue(context)
        val circuitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = raceSans
            textSize = 9f * density
            color = Color.WHITE
            isDither = true
        }
        // Title base sizes are 30dp Latin and 22dp CJK, shrinking no lower than 45% before
        // truncation.
        val (titlePaint, fittedStruct) = prepareGpTitlePaintAndFit(
            context = context,
            grandPrixName = grandPrixName,
            circuitName = circuitName,
            baseLatinSizePx = 30f * density,
            baseCjkSizePx = 22f * density,
            minScaleFactor = 0.45f,
            maxWidthPx = maxWidthPx,
            bebasNeue = raceSans,
        )
        // Round line at 12dp, date line at 16dp, both white Bebas Neue.
        val roundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = raceSans
            textSize = 12f * density
            color = Color.WHITE
            isDither = true
        }
        val datePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = raceSans
            textSize = 16f * density
            color = Color.WHITE
            isDither = true
        }
        // Only the circuit line is truncated here; round and date are drawn at full width and can
        // widen the bitmap.
        val circuitFitted = ellipsize(circuitTxt, circuitPaint, maxWidthPx)
        val titleFitted = fittedStruct.text
        val titleFittedWidth = fittedStruct.widthPx
        val circuitMetrics = circuitPaint.fontMetrics
        val circuitHeight = circuitMetrics.descent - circuitMetrics.ascent
        val titleMetrics = titlePaint.fontMetrics
        val titleHeight = titleMetrics.descent - titleMetrics.ascent
        val roundMetrics = roundPaint.fontMetrics
        val roundHeight = roundMetrics.descent - roundMetrics.ascent
        val dateMetrics = datePaint.fontMetrics
        val dateHeight = dateMetrics.descent - dateMetrics.ascent
        // Bitmap width follows the widest of the four lines.
        val maxWidth = maxOf(circuitPaint.measureText(circuitFitted), titleFittedWidth,
            roundPaint.measureText(roundTxt), datePaint.measureText(dateTxt))
        val spacingV = 2f * density
        val totalWidth = (maxWidth + spacingV).roundToInt().coerceAtLeast(1)
        val spacingS = 4f * density
        val spacingTiny = 1f * density
        // The height sums all four line heights and gaps (2dp, 4dp, 1dp, 2dp) whether or not the
        // round and date strings are empty.
        val totalHeight =
            (circuitHeight + spacingV + titleHeight + spacingS +
                roundHeight + spacingTiny + dateHeight + spacingV).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Each later baseline is the previous baseline plus the previous descent, the gap and the
        // next line's ascent magnitude.
        val circuitBaseline = -circuitMetrics.ascent
        canvas.drawText(circuitFitted, 0f, circuitBaseline, circuitPaint)
        // The title baseline sits the circuit descent, 2dp and the title ascent below the circuit
        // baseline.
        var y = circuitBaseline + (circuitMetrics.descent + spacingV - titleMetrics.ascent)
        canvas.drawText(titleFitted, 0f, y, titlePaint)
        // The round line is skipped when empty; y moves down only when it is drawn, and the date
        // position below is derived from y.
        if (roundTxt.isNotEmpty()) {
            y += titleMetrics.descent + spacingS - roundMetrics.ascent
            canvas.drawText(roundTxt, 0f, y, roundPaint)
        }
        if (dateTxt.isNotEmpty()) {
            canvas.drawText(dateTxt, 0f, y + (roundMetrics.descent + spacingTiny - dateMetrics.ascent), datePaint)
        }
        return out
    }

    // -----------------------------------------------------------------------
    // 静态位图：medium 日期块 + 信息块
    // -----------------------------------------------------------------------

    /**
     * 渲染 medium 日期块（日号 + 星期，居中对齐）。
     */
    fun renderDateBlockBitmap(
        context: Context,
        dayNumber: String,
        weekday: String,
        textColor: Int = Color.WHITE,
        isZh: Boolean = false,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        // The block is a 26dp square, e.g. 78×78px at density 3.
        val sizePx = 26f * density
        val widthPx = sizePx.roundToInt().coerceAtLeast(1)
        val heightPx = sizePx.roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)

        // Centre alignment makes the x passed to drawText the horizontal centre of the block.
        val dayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = 11f * density
            color = textColor
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        // 星期统一映射为英文三字母大写。
        val weekdayTxt = when {
            // Branches are tried in order and the first match wins, so a label holding "日" maps to
            // SUN before any later branch is checked; labels matching nothing are uppercased as
            // they are.
            weekday.contains("sun", ignoreCase = true) || weekday.contains("日") -> "SUN"
            weekday.contains("mon", ignoreCase = true) || weekday.contains("一") -> "MON"
            weekday.contains("tue", ignoreCase = true) || weekday.contains("二") -> "TUE"
            weekday.contains("wed", ignoreCase = true) || weekday.contains("三") -> "WED"
            weekday.contains("thu", ignoreCase = true) || weekday.contains("四") -> "THU"
            weekday.contains("fri", ignoreCase = true) || weekday.contains("五") -> "FRI"
            weekday.contains("sat", ignoreCase = true) || weekday.contains("六") -> "SAT"
            else -> weekday.uppercase(Locale.US)
        }
        // Weekday text is 9dp against an 11dp day number.
        val weekdayTextSize = 9f * density
        val dayBottomWeekPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = weekdayTextSize
            color = textColor
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        // 星期超出块宽时按比例缩小，最多缩到 60%。
        val dayMaxWidth = widthPx.toFloat()
        val weekdayWidth = dayBottomWeekPaint.measureText(weekdayTxt)
        // If the weekday is wider than the block it shrinks proportionally, but never below 60%:
        // 90px of text in a 78px block scales by about 0.87.
        if (weekdayWidth > dayMaxWidth) {
            dayBottomWeekPaint.textSize *= (dayMaxWidth / weekdayWidth).coerceAtLeast(0.60f)
        }
        // The day number's baseline puts its ascent half a dp below the top edge.
        val dayRowTop = -dayPaint.fontMetrics.ascent + density * 0.5f
        val dayCellCenterX = dayMaxWidth / 2f
        canvas.drawText(dayNumber, dayCellCenterX, dayRowTop, dayPaint)
        // 星期贴底绘制。
        val weekdayBaseline = heightPx - dayBottomWeekPaint.fontMetrics.descent
        canvas.drawText(weekdayTxt, dayCellCenterX, weekdayBaseline, dayBottomWeekPaint)
        return out
    }

    /**
     * 渲染 medium 单个会话信息块（会话名 + 时间范围，左对齐）。
     */
    fun renderSessionInfoBitmap(
        context: Context,
        sessionName: String,
        timeRange: String,
        textColor: Int = Color.WHITE,
        maxWidthDp: Float = 140f,
        isZh: Boolean = false,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        // Density-clamped width limit for the session name.
        val maxWidthPx = maxWidthDp * density
        // 含 CJK 字符或中文模式走 Misans Bold，否则走 Montserrat Bold。
        val hasCjk = sessionName.any { it in '\u3000'..'\u9FFF' }
        // Characters in U+3000–U+9FFF cover CJK punctuation, kana and unified ideographs; such
        // names, or isZh, get Misans Bold, others Montserrat Bold.
        val sessionTypeface = if (isZh || hasCjk) getCjkBold(context) else getMontserratBold(context)
        val sessionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = sessionTypeface
            textSize = 10f * density
            color = textColor
            isDither = true
        }
        val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = 10f * density
            color = textColor
            isDither = true
        }
        // Only the session name is truncated; the time range keeps its full width and can make the
        // bitmap wider than the limit.
        val sessionFitted = ellipsize(sessionName, sessionPaint, maxWidthPx)
        val sessionWidth = sessionPaint.measureText(sessionFitted)
        val timeWidth = timePaint.measureText(timeRange)
        val sessionMetrics = sessionPaint.fontMetrics
        val sessionHeight = sessionMetrics.descent - sessionMetrics.ascent
        val timeMetrics = timePaint.fontMetrics
        val timeHeight = timeMetrics.descent - timeMetrics.ascent
        val maxWidth = maxOf(sessionWidth, timeWidth)
        // Width is the wider line plus 2dp of slack.
        val totalWidth = (maxWidth + 2f * density).roundToInt().coerceAtLeast(1)
        val lineGap = density * 1f
        // The time line starts 1dp below the name; the height adds another 1dp below the time.
        val timeTop = sessionHeight + lineGap
        val totalHeight = (timeHeight + timeTop + lineGap).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Both lines are left-aligned at x 0, each placed so its ascent top sits at its line's
        // top.
        canvas.drawText(sessionFitted, 0f, -sessionMetrics.ascent, sessionPaint)
        canvas.drawText(timeRange, 0f, timeTop - timeMetrics.ascent, timePaint)
        return out
    }

    /**
     * 渲染圆形裁切的旗帜位图；资源解码失败时返回 null。
     */
    fun renderCircularFlagBitmap(context: Context, flagRes: Int, sizeDp: Float = 20f): Bitmap? {
        // A resource that cannot be decoded yields null rather than an empty bitmap.
        val source = BitmapFactory.decodeResource(context.resources, flagRes) ?: return null
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        // The output is a square of sizeDp, e.g. 60×60px for 20dp at density 3.
        val sizePx = (sizeDp * density).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Clipping to the inscribed oval before drawing makes everything outside the circle stay
        // transparent.
        val clip = Path().apply {
            addOval(RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()), Path.Direction.CW)
        }
        canvas.clipPath(clip)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // center-crop：保持纵横比填满
        val scale = maxOf(sizePx.toFloat() / source.width, sizePx.toFloat() / source.height)
        val dstW = source.width * scale
        val dstH = source.height * scale
        val dstRect = RectF(
            (sizePx - dstW) / 2f,
            (sizePx - dstH) / 2f,
            (sizePx + dstW) / 2f,
            (sizePx + dstH) / 2f,
        )
        // A null source rect draws the whole decoded image into the destination rect; bitmap
        // filtering smooths the scaling.
        canvas.drawBitmap(source, null, dstRect, paint)
        return out
    }

    // -----------------------------------------------------------------------
    // 字号 fit
    // -----------------------------------------------------------------------

    /**
     * 二分查找能让 [text] 放进 [maxWidthPx] 的最大字号（不低于 [minSizePx]），设置到 [paint] 并返回。
     */
    internal fun fitTextSizeToWidth(
        paint: Paint,
        text: String,
        baseSizePx: Float,
        maxWidthPx: Float,
        minSizePx: Float = 6f,
    ): Float {
        // Blank text or a non-positive limit skips fitting and leaves the paint at the base size.
        if (text.isBlank() || maxWidthPx <= 0f) {
            paint.textSize = baseSizePx
            return baseSizePx
        }
        // The paint is reset to the base size first because the caller's paint may carry a size
        // from earlier use.
        paint.textSize = baseSizePx
        // Text that fits at full size returns immediately without searching.
        if (paint.measureText(text) <= maxWidthPx) return baseSizePx
        // 保留最后一次测得宽度不超限的字号作为结果。
        var lo = minSizePx
        // The search range is [minSizePx, baseSizePx]; each step moves a bound 0.1px past the
        // tested midpoint, and answer remains minSizePx if no tested size fits, in which case the
        // text can still overflow.
        var hi = baseSizePx
        var answer = minSizePx
        // Fourteen halvings shrink a 42px range (63px base, 21px minimum) well below the 0.1px
        // step, so the result is the largest tested fitting size to within that step.
        repeat(14) {
            val mid = (lo + hi) / 2f
            paint.textSize = mid
            if (paint.measureText(text) <= maxWidthPx) {
                answer = mid
                lo = mid + 0.1f
            } else {
                hi = mid - 0.1f
            }
        }
        // The paint is left at the chosen size so the caller can measure and draw with it
        // directly.
        paint.textSize = answer
        return answer
    }

    // -----------------------------------------------------------------------
    // Countdown 位图
    // -----------------------------------------------------------------------

    /**
     * Countdown：上行 GP 名，下行 session 名，均水平居中。
     * CJK 语言或文本含 CJK 字符时走 CJK 字体，否则走 Bebas Neue 并转大写。
     */
    fun renderCountdownHeaderBitmap(
        context: Context,
        circuitName: String,
        sessionName: String,
        maxWidthDp: Float = 140f,
        titleSizeSp: Float = 21f,
        subtitleSizeSp: Float = 10f,
        isZh: Boolean = false,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        // Width limit in pixels for both centred lines.
        val maxWidthPx = maxWidthDp * density
        val languageTag = GridOneLocale.currentBackendLocaleKey(context)
        // The CJK path is taken for isZh, a zh or ja locale key, or any unified ideograph
        // (U+4E00–U+9FFF) or kana (U+3040–U+30FF) in either string; every other case is treated as
        // Latin.
        val isLatinLocale = !(
            isZh ||
                languageTag.startsWith("zh") ||
                languageTag.startsWith("ja") ||
                circuitName.any { it in '\u4E00'..'\u9FFF' || it in '\u3040'..'\u30FF' } ||
                sessionName.any { it in '\u4E00'..'\u9FFF' || it in '\u3040'..'\u30FF' }
            )
        val isCjk = !isLatinLocale
        // The circuitName argument is what gets resolved as the race name here, in the current
        // language.
        val gpNameRaw = ClassicScheduleRenderer.resolveGrandPrixName(
            raceName = circuitName,
            lang = languageTag,
        )
        // Latin titles are uppercased with US rules; CJK titles keep their case.
        val gpName = if (isLatinLocale) gpNameRaw.uppercase(Locale.US) else gpNameRaw
        // The session label is localized through the catalog with the raw name as fallback, then
        // uppercased only on the Latin path.
        val sessionLabel = F1EntityCatalog.sessionDisplayName(
            name = sessionName,
            type = null,
            localeKey = languageTag,
            fallback = sessionName,
        ).let { if (isLatinLocale) it.uppercase(Locale.US) else it }

        // CJK titles use the serif heavy face at 85% of the title size; Latin titles use Bebas
        // Neue at full size.
        val baseTypeface = if (isCjk) getSourceHanSerifScHeavy(context) else getBebasNeue(context)
        // CJK 字形比拉丁字母宽，基础字号略缩小。
        val gpSizePx = (if (isCjk) titleSizeSp * 0.85f else titleSizeSp) * density
        // Both paints are centre-aligned, so the x passed to drawText is the bitmap's centre.
        val gpPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = baseTypeface
            textSize = gpSizePx
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        // The session line is 90% of the subtitle size on the CJK path, drawn in Misans Bold.
        val sessionSizePx = (if (isCjk) subtitleSizeSp * 0.9f else subtitleSizeSp) * density
        val sessionPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = if (isCjk) getCjkBold(context) else getBebasNeue(context)
            textSize = sessionSizePx
            // Subtitle colour is white at alpha 0xB3 (179, about 70%).
            color = Color.argb(0xB3, 0xFF, 0xFF, 0xFF)
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        // 留出边距，避免水平 overflow。
        val vGap = 2f * density
        // The fit width is the limit minus 2dp but never below 10dp: 140dp at density 3 gives 420
        // − 6 = 414px.
        val textMaxPx = (maxWidthPx - vGap).coerceAtLeast(10f * density)
        // fitTextSizeToWidth changes gpPaint's textSize, which is why the width is measured only
        // after this call.
        fitTextSizeToWidth(
            paint = gpPaint,
            text = gpName,
            baseSizePx = gpSizePx,
            maxWidthPx = textMaxPx,
            minSizePx = 7f * density,
        )
        // Width at the fitted size; if even the 7dp minimum overflows, this can exceed the fit
        // width.
        val gpWidth = gpPaint.measureText(gpName)
        // The session line gets the same treatment with a 6dp floor.
        fitTextSizeToWidth(
            paint = sessionPaint,
            text = sessionLabel,
            baseSizePx = sessionSizePx,
            maxWidthPx = textMaxPx,
            minSizePx = 6f * density,
        )
        val sessionWidth = sessionPaint.measureText(sessionLabel)
        val gpMetrics = gpPaint.fontMetrics
        val gpHeight = gpMetrics.descent - gpMetrics.ascent
        val sessionMetrics = sessionPaint.fontMetrics
        val sessionHeight = sessionMetrics.descent - sessionMetrics.ascent
        // The bitmap is the wider line plus 4dp; both lines are centred on its midpoint.
        val bitmapW = (maxOf(gpWidth, sessionWidth) + density * 4f).roundToInt().coerceAtLeast(1)
        // The session line starts 2dp below the title, and 2dp more is added under it in the
        // height.
        val sessionTop = gpHeight + vGap
        val bitmapH = (sessionHeight + sessionTop + vGap).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val centerX = bitmapW / 2f
        canvas.drawText(gpName, centerX, -gpMetrics.ascent, gpPaint)
        canvas.drawText(sessionLabel, centerX, sessionTop - sessionMetrics.ascent, sessionPaint)
        return out
    }

    /**
     * Countdown：N 个数字列 + 下方英文单位 label，每列等宽、文字居中。
     *
     * @param columns 每列的（数字，单位 label）
     * @param digitSp 数字字号 sp
     * @param labelSp 单位字号 sp
     * @param columnWidthDp 每列宽度 dp
     * @param gapDp 列间距 dp
     */
    fun renderCountdownColumnsBitmap(
        context: Context,
        columns: List<Pair<String, String>>,
        digitSp: Float = 21f,
        labelSp: Float = 10f,
        columnWidthDp: Float = 38f,
        gapDp: Float = 12f,
        isZh: Boolean = false,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val columnWidthPx = columnWidthDp * density
        val gapPx = gapDp * density
        // An empty list still counts as one column, keeping the width positive and the gap count
        // non-negative.
        val columnCount = columns.size.coerceAtLeast(1)
        // Width is columns × column width plus the gaps between them: three 38dp columns with 12dp
        // gaps give 138dp, or 414px at density 3.
        val totalWidthPx = (columnCount * columnWidthPx + (columnCount - 1) * gapPx).roundToInt().coerceAtLeast(1)
        val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = digitSp * density
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = labelSp * density
            // Unit labels are white at alpha 0xB3, about 70%.
            color = Color.argb(0xB3, 0xFF, 0xFF, 0xFF)
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val numberMetrics = numberPaint.fontMetrics
        val numberHeight = numberMetrics.descent - numberMetrics.ascent
        val labelMetrics = labelPaint.fontMetrics
        val labelHeight = labelMetrics.descent - labelMetrics.ascent
        // Labels start 2dp below the digit line, and another 2dp is added under them.
        val vGap = 2f * density
        val labelTop = numberHeight + vGap
        val bitmapH = (labelHeight + labelTop + vGap).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(totalWidthPx, bitmapH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        columns.forEachIndexed { index, (value, label) ->
            // 中英文单位统一映射为英文缩写。
            val localizedLabel = when (label.uppercase(Locale.US)) {
                "DAY", "DAYS", "天" -> "DAYS"
                "HR", "HRS", "HOURS", "时", "小时" -> "HRS"
                "MIN", "MINS", "MINUTES", "分", "分钟" -> "MINS"
                "SEC", "SECS", "SECONDS", "秒" -> "SECS"
                else -> label.uppercase(Locale.US)
            }
            // Column centres step by column width plus gap: at density 3, index 1 sits at 150 + 57
            // = 207px.
            val centerX = index * (columnWidthPx + gapPx) + columnWidthPx / 2f
            // Digits and labels are centre-aligned on the same x; uppercase() leaves Chinese
            // labels unchanged, so they still match the mapping above, and unknown labels are
            // shown uppercased.
            canvas.drawText(value, centerX, -numberMetrics.ascent, numberPaint)
            canvas.drawText(localizedLabel, centerX, labelTop - labelMetrics.ascent, labelPaint)
        }
        return out
    }

    /**
     * Convenience overload that packs the three value/label pairs in days, hours, minutes order
     * and forwards every sizing argument.
     */
    fun renderCountdownColumnsBitmap(
        context: Context,
        days: String,
        hours: String,
        minutes: String,
        daysLabel: String,
        hoursLabel: String,
        minutesLabel: String,
        digitSp: Float = 21f,
        labelSp: Float = 10f,
        columnWidthDp: Float = 38f,
        gapDp: Float = 12f,
        isZh: Boolean = false,
    ): Bitmap = renderCountdownColumnsBitmap(
        context = context,
        columns = listOf(
            days to daysLabel,
            hours to hoursLabel,
            minutes to minutesLabel,
        ),
        digitSp = digitSp,
        labelSp = labelSp,
        columnWidthDp = columnWidthDp,
        gapDp = gapDp,
        isZh = isZh,
    )

    /**
     * 进行中卡片：上行红点 + "LIVE" 标签，下行大号计时文本，整体水平居中。
     */
    fun renderCountdownLiveTimerBitmap(
        context: Context,
        liveLabel: String = "LIVE",
        timerText: String = "00:00:00",
        digitSp: Float = 22f,
        labelSp: Float = 11f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val bebas = getBebasNeue(context)
        val labelPaint = Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            typeface = bebas
            textSize = labelSp * density
            // The label and the dot share the same colour, parsed from the same hex string.
            color = Color.parseColor("#FF3B30")
            isDither = true
        }
        val dotPaint = Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            color = Color.parseColor("#FF3B30")
            style = Paint.Style.FILL
            isDither = true
        }
        val digitPaint = Paint(
            Paint.ANTI_ALIAS_FLAG
        ).apply {
            typeface = bebas
            textSize = digitSp * density
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        // Dot radius 2.5dp with a 4dp gap before the label.
        val dotRadius = 2.5f * density
        val gapBetweenDotAndLabel = 4f * density

        val labelTxt = liveLabel.uppercase(Locale.US)
        val labelWidth = labelPaint.measureText(labelTxt)
        val dotDiameter = dotRadius * 2
        // Top-row width is the dot diameter plus the gap plus the label width: at density 3, 15 +
        // 12 + the label's pixels.
        val totalTopRowWidth = dotDiameter + gapBetweenDotAndLabel + labelWidth
        // The bitmap is the wider of the top row and the timer, plus 8dp of slack.
        val bitmapW = (maxOf(totalTopRowWidth, digitPaint.measureText(timerText)) + 8f * density)
            .roundToInt().coerceAtLeast(1)
        val labelMetrics = labelPaint.fontMetrics
        val labelHeight = labelMetrics.descent - labelMetrics.ascent
        val digitMetrics = digitPaint.fontMetrics
        val digitHeight = digitMetrics.descent - digitMetrics.ascent
        val vGap = density * 2f
        // The timer line starts 2dp below the label line; another 2dp is added under it.
        val digitTop = labelHeight + vGap
        val bitmapH = (digitTop + digitHeight + vGap).roundToInt().coerceAtLeast(1)

        val out = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val bitmapWidth = bitmapW.toFloat()
        // The dot-plus-label row is centred manually because the label paint is left-aligned; the
        // dot's centre sits a third of the label's line height above the label baseline.
        val rowStartX = (bitmapWidth - totalTopRowWidth) / 2f
        // 红点贴着 LIVE 左侧
        canvas.drawCircle(
            rowStartX + dotRadius,
            -labelMetrics.ascent - labelHeight / 3f,
            dotRadius,
            dotPaint,
        )
        // LIVE 标签从红点右侧 gap 开始
        canvas.drawText(
            labelTxt,
            rowStartX + dotDiameter + gapBetweenDotAndLabel,
            -labelMetrics.ascent,
            labelPaint,
        )
        // 大号时间居中显示，位于第二行
        canvas.drawText(timerText, bitmapWidth / 2f, digitTop - digitMetrics.ascent, digitPaint)
        return out
    }

    // -----------------------------------------------------------------------
    // 整张小组件位图：赛道图 + 文字绘制在同一张位图上
    // -----------------------------------------------------------------------

    /** 渲染 SMALL（164dp 方形基准）：左上 header + 当前 session 条 + 左下赛道图。 */
    fun renderRaceTrackSmallBitmap(
        context: Context,
        layout: RaceScheduleWidgetLayout,
        width: Int = 492,
        height: Int = 492,
        showsDarkBase: Boolean = true,
    ): Bitmap {
        val w = width.toFloat()
        val h = height.toFloat()
        // s converts design dp to output pixels; the smaller ratio keeps a 164dp square inside a
        // non-square bitmap, and the default 492px gives s = 3.
        val s = minOf(w / 164f, h / 164f)
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // 圆角 28dp clip
        val clip = Path().apply {
            // A 28dp rounded-rect clip is set before any drawing, so the backdrop, text and track
            // image are all cut to the widget's corners.
            addRoundRect(RectF(0f, 0f, w, h), 28f * s, 28f * s, Path.Direction.CW)
        }
        canvas.clipPath(clip)

        // Glow centred at (81.5, 152.5) design dp with radii 96.5 × 81.5, so it sits low in the
        // widget.
        drawBackgroundAndGlow(
            canvas, width, height, layout.glowColor, s,
            81.5f * s, 152.5f * s,
            96.5f * s, 81.5f * s,
            showsDarkBase,
        )

        // isCjkLocale covers both zh and ja, and it selects the CJK font for session names.
        val languageTag = GridOnePreferences.appLanguage(context)
        // zh and ja both count as CJK here; the value comes from the app language preference, not
        // the backend locale key that buildRaceScheduleLayout reads.
        val isCjkLocale = languageTag.startsWith("zh") || languageTag.startsWith("ja")
        // Typefaces are fetched once per render and passed down so the primitives do no lookups of
        // their own.
        val bebasNeue = getBebasNeue(context)
        val montserratBold = getMontserratBold(context)
        val cjkBold = getCjkBold(context)
        val sourceHanSerif = getSourceHanSerifScHeavy(context)

        // Content has 16dp margins, leaving 132dp of the 164dp width.
        val contentLeft = 16f * s
        val contentWidth = 132f * s
        drawHeader(
            context, canvas,
            layout.circuitName, layout.grandPrixName,
            contentLeft, 18f * s, contentWidth, s,
            bebasNeue, sourceHanSerif,
        )

        val highlighted = layout.highlightedSession
        // The session bar is drawn only when the layout has a highlighted session.
        if (highlighted != null) {
            drawSmallSessionBar(
                canvas, highlighted,
                contentLeft, 70f * s, contentWidth, 24f * s,
                s, isCjkLocale,
                bebasNeue, montserratBold, cjkBold,
            )
        }

        // The track image is fitted into a 72×48dp box starting 104dp down, bottom-left aligned,
        // so its bottom edge sits at 152dp.
        drawTrackMap(
            context, canvas, layout.trackImageRes,
            contentLeft, 104f * s, 72f * s, 48f * s,
            Alignment.START_BOTTOM,
        )
        return out
    }

    /** 渲染 MEDIUM（349×164dp 基准）：左侧 header + 赛道图，右侧最多 4 行 session。 */
    fun renderRaceTrackScheduleMediumBitmap(
        context: Context,
        layout: RaceScheduleWidgetLayout,
        width: Int = 1047,
        height: Int = 492,
        showsDarkBase: Boolean = true,
    ): Bitmap {
        val w = width.toFloat()
        val h = height.toFloat()
        // Design size is 349×164dp; the default 1047×492px gives s = 3.
        val s = minOf(w / 349f, h / 164f)
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // 圆角 28dp clip
        run {
            val clip = Path().apply {
                addRoundRect(RectF(0f, 0f, w, h), 28f * s, 28f * s, Path.Direction.CW)
            }
            canvas.clipPath(clip)
        }

        // Same glow placement as the small widget, in the left part of this wider canvas.
        drawBackgroundAndGlow(
            canvas, width, height, layout.glowColor, s,
            81.5f * s, 152.5f * s,
            96.5f * s, 81.5f * s,
            showsDarkBase,
        )

        val languageTag = GridOnePreferences.appLanguage(context)
        val isCjkLocale = languageTag.startsWith("zh") || languageTag.startsWith("ja")
        val bebasNeue = getBebasNeue(context)
        val montserratBold = getMontserratBold(context)
        val cjkBold = getCjkBold(context)
        val sourceHanSerif = getSourceHanSerifScHeavy(context)

        // The header here may use up to 148dp of width.
        val contentPaddingX = 16f * s
        drawHeader(
            context, canvas,
            layout.circuitName, layout.grandPrixName,
            contentPaddingX, 18f * s, 148f * s, s,
            bebasNeue, sourceHanSerif,
        )

        // Track box 96×64dp at (16, 88), bottom-left aligned, so its bottom edge is at 152dp.
        drawTrackMap(
            context, canvas, layout.trackImageRes,
            contentPaddingX, 88f * s, 96f * s, 64f * s,
            Alignment.START_BOTTOM,
        )

        // 右侧 session 行
        val visibleSessions = visibleMediumSessions(layout.sessions)
        // Rows are 36dp tall from 10dp down; four rows end at 154dp, inside the 164dp height.
        val rowH = 36f * s
        val rowsTop = 10f * s
        // Rows start at x 173dp and are 168dp wide, ending at 341dp, 8dp from the right edge.
        visibleSessions.forEachIndexed { index, row ->
            drawSessionRow(
                canvas, row,
                173f * s, rowsTop + index * rowH, 168f * s, rowH,
                8f * s, s,
                showsDarkBase, isCjkLocale,
                bebasNeue, montserratBold, cjkBold,
            )
        }
        return out
    }

    /** 渲染 LARGE（349×365dp 基准）：上方 4 行 header + 右上赛道图，下方最多 5 行 session。 */
    fun renderRaceLargeBitmap(
        context: Context,
        layout: RaceScheduleWidgetLayout,
        width: Int = 1047,
        height: Int = 1095,
        showsDarkBase: Boolean = true,
    ): Bitmap {
        val w = width.toFloat()
        val h = height.toFloat()
        // Design size is 349×365dp; the default 1047×1095px gives s = 3.
        val s = minOf(w / 349f, h / 365f)
        val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // 圆角 28dp clip
        run {
            val clip = Path().apply {
                addRoundRect(RectF(0f, 0f, w, h), 28f * s, 28f * s, Path.Direction.CW)
            }
            canvas.clipPath(clip)
        }

        // The glow moves to (86.5, 51.5), behind the four-line header.
        drawBackgroundAndGlow(
            canvas, width, height, layout.glowColor, s,
            86.5f * s, 51.5f * s,
            96.5f * s, 81.5f * s,
            showsDarkBase,
        )

        val languageTag = GridOnePreferences.appLanguage(context)
        val isCjkLocale = languageTag.startsWith("zh") || languageTag.startsWith("ja")
        val bebasNeue = getBebasNeue(context)
        val montserratBold = getMontserratBold(context)
        val cjkBold = getCjkBold(context)
        val sourceHanSerif = getSourceHanSerifScHeavy(context)

        // The large header gets 210dp of width starting at (16, 18).
        drawLargeHeader(
            context, canvas,
            layout.circuitName, layout.grandPrixName,
            layout.roundText, layout.dateRangeText,
            16f * s, 18f * s, 210f * s, s,
            bebasNeue, sourceHanSerif,
        )

        // Track box spans x 237–333dp and y 34–98dp, aligned to the box's top-right corner.
        drawTrackMap(
            context, canvas, layout.trackImageRes,
            237f * s, 34f * s, 96f * s, 64f * s,
            Alignment.END_TOP,
        )

        // The large widget shows the first five sessions with no windowing around the highlight.
        val visibleSessions = layout.sessions.take(5)
        val rowH = 40f * s
        // 40dp rows from 145dp down: five rows end at 345dp, inside the 365dp height.
        val rowsTop = 145f * s
        // Rows span x 8–341dp with 12dp inner padding.
        visibleSessions.forEachIndexed { index, row ->
            drawSessionRow(
                canvas, row,
                8f * s, index * rowH + rowsTop, 333f * s, rowH,
                12f * s, s,
                showsDarkBase, isCjkLocale,
                bebasNeue, montserratBold, cjkBold,
            )
        }
        return out
    }

    // ═══════════════════════════════════════════════════════════════════
    // Drawing primitives（按像素坐标工作）
    // ═══════════════════════════════════════════════════════════════════

    private fun drawBackgroundAndGlow(
        canvas: Canvas,
        width: Int, height: Int,
        glowColor: Int,
        scale: Float,
        cx: Float, cy: Float, rx: Float, ry: Float,
        showsDarkBase: Boolean,
    ) {
        val w = width.toFloat()
        val h = height.toFloat()
        // 1) 底色 + 网格
        if (showsDarkBase) canvas.drawColor(0xFF000000.toInt()) else canvas.drawColor(Color.TRANSPARENT)
        // Grid alpha 11 and 19dp spacing as in renderBackgroundBitmap, but stroke and spacing
        // scale by the layout's s instead of screen density.
        val gridAlpha = ((0.045f) * 255f).roundToInt().coerceIn(0, 255)
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(gridAlpha, 255, 255, 255)
            strokeWidth = 0.6f * scale
        }
        val spacing = 19f * scale
        var gx = 0f
        while (gx <= w) {
            canvas.drawLine(gx, 0f, gx, h, gridPaint)
            gx += spacing
        }
        var gy = 0f
        while (gy <= h) {
            canvas.drawLine(0f, gy, w, gy, gridPaint)
            gy += spacing
        }

        // 2) 光晕：主题色 alpha 递减，矩阵缩放成椭圆
        val radius = maxOf(rx, ry).coerceAtLeast(1f)
        val r = Color.red(glowColor)
        val g = Color.green(glowColor)
        val b = Color.blue(glowColor)
        // The centre colour is blended 28% toward white; stop alphas are round(216.75) = 217,
        // round(127.5) = 128, round(38.25) = 38 and 0, at positions 0, 0.40, 0.75 and 1.
        val cR = (r + (255 - r) * 0.28f).roundToInt().coerceIn(0, 255)
        val cG = (g + (255 - g) * 0.28f).roundToInt().coerceIn(0, 255)
        val cB = (b + (255 - b) * 0.28f).roundToInt().coerceIn(0, 255)
        val c100 = Color.argb((255 * 0.85f).roundToInt(), cR, cG, cB)
        val c70 = Color.argb((255 * 0.50f).roundToInt(), r, g, b)
        val c30 = Color.argb((255 * 0.15f).roundToInt(), r, g, b)
        val c0 = Color.argb(0, r, g, b)
        // The gradient is set up as a circle of the larger radius and its local matrix scales it
        // about the centre, so the ellipse is drawn directly without transforming the canvas: with
        // rx 96.5 and ry 81.5, y is scaled by about 0.845.
        val shader = RadialGradient(
            cx, cy, radius,
            intArrayOf(c100, c70, c30, c0),
            floatArrayOf(0f, 0.40f, 0.75f, 1f),
            Shader.TileMode.CLAMP,
        ).also { sh ->
            val mat = Matrix()
            mat.postScale(rx / radius, ry / radius, cx, cy)
            sh.setLocalMatrix(mat)
        }
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.shader = shader
            isDither = true
        }
        // The oval's bounds match the ellipse's radii, where the gradient has already faded to
        // alpha 0.
        canvas.drawOval(
            cx - rx,
            cy - ry,
            cx + rx,
            cy + ry,
            glowPaint,
        )
    }

    /**
     * START_TOP has no branch of its own below and lands in the else branches, i.e. left and top
     * edges.
     */
    private enum class Alignment { START_BOTTOM, START_TOP, END_TOP, END_BOTTOM, CENTER }

    /**
     * Draws a resource image inside a box without cropping, placed by the alignment; the resource
     * is decoded on each call.
     */
    private fun drawTrackMap(
        context: Context,
        canvas: Canvas,
        trackRes: Int,
        leftAligned: Float, topAligned: Float,
        widthAligned: Float, heightAligned: Float,
        alignment: Alignment,
    ) {
        // If decoding fails nothing is drawn and the call returns silently.
        val bmp = BitmapFactory.decodeResource(context.resources, trackRes) ?: return
        val srcW = bmp.width.toFloat()
        val srcH = bmp.height.toFloat()
        if (srcW <= 0f || srcH <= 0f) return
        // contain fit：让赛道图完整显示在目标区域内。
        val scale = minOf(widthAligned / srcW, heightAligned / srcH)
        val drawW = srcW * scale
        val drawH = srcH * scale
        // END_* align the image's right edge to the box's right edge, CENTER centres it,
        // everything else uses the left edge.
        val x = when (alignment) {
            Alignment.END_BOTTOM, Alignment.END_TOP -> leftAligned + widthAligned - drawW
            Alignment.CENTER -> leftAligned + (widthAligned - drawW) / 2f
            else -> leftAligned
        }
        // *_BOTTOM align the bottom edge, CENTER centres vertically, everything else uses the top
        // edge.
        val y = when (alignment) {
            Alignment.START_BOTTOM, Alignment.END_BOTTOM -> topAligned + heightAligned - drawH
            Alignment.CENTER -> topAligned + (heightAligned - drawH) / 2f
            else -> topAligned
        }
        val dst = RectF(x, y, x + drawW, y + drawH)
        val p = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(bmp, null, dst, p)
    }

    /**
     * Draws the two-line header straight onto the widget canvas using absolute baselines; unlike
     * the bitmap variants, nothing is measured to compute a height.
     */
    private fun drawHeader(
        context: Context, canvas: Canvas,
        circuitName: String, grandPrixName: String,
        left: Float, top: Float, maxWidth: Float,
        scale: Float,
        bebasNeue: Typeface, sourceHanSerif: Typeface,
    ) {
        // 赛道名始终英文大写。
        val circuitDisplayName = ClassicScheduleRenderer.resolveCircuitDisplayName(
            circuitName = circuitName,
            lang = "en",
        )
        // The circuit line is always the English name, uppercased.
        val circuitTxt = circuitDisplayName.uppercase(Locale.US)

        // 1) 赛道名 · Bebas Neue 9dp · white
        val circuitPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.WHITE
            textSize = 9f * scale
            typeface = bebasNeue
        }
        // The circuit baseline is one text size (9dp) below top, e.g. top 18dp gives a baseline at
        // 27dp.
        val circuitBaseline = top + 9f * scale
        // The circuit name is truncated to the header width but never shrunk.
        canvas.drawText(ellipsize(circuitTxt, circuitPaint, maxWidth), left, circuitBaseline, circuitPaint)

        // 2) GP 主标题，基线在赛道名下方 28dp。
        val (titlePaint, fitted) = prepareGpTitlePaintAndFit(
            context = context,
            grandPrixName = grandPrixName,
            circuitName = circuitName,
            baseLatinSizePx = scale * 32f,
            baseCjkSizePx = scale * 22f,
            minScaleFactor = 0.42f,
            maxWidthPx = maxWidth,
            bebasNeue = bebasNeue,
            sourceHanSerif = sourceHanSerif,
        )
        // The title baseline is a fixed 28dp below the circuit baseline (55dp for a top of 18dp),
        // whatever size the fitted title ends up with.
        canvas.drawText(fitted.text, left, circuitBaseline + 28f * scale, titlePaint)
    }

    private fun drawLargeHeader(
        context: Context, canvas: Canvas,
        circuitName: String, grandPrixName: String,
        roundText: String, dateRangeText: String,
        left: Float, top: Float, maxWidth: Float,
        scale: Float,
        bebasNeue: Typeface, sourceHanSerif: Typeface,
    ) {
        val circuitDisplayName = ClassicScheduleRenderer.resolveCircuitDisplayName(
            circuitName = circuitName,
            lang = "en",
        )
        val circuitTxt = circuitDisplayName.uppercase(Locale.US)
        val roundTxt = roundText.uppercase(Locale.US)
        val dateTxt = dateRangeText.uppercase(Locale.US)

        val circuitPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.WHITE
            textSize = 9f * scale
            typeface = bebasNeue
        }
        // Same circuit line as drawHeader: baseline 9dp below top.
        val circuitBaseline = top + 9f * scale
        canvas.drawText(ellipsize(circuitTxt, circuitPaint, maxWidth), left, circuitBaseline, circuitPaint)

        val titleBaseline = circuitBaseline + 28f * scale
        // Title fitting here starts from 32dp Latin or 23dp CJK and stops shrinking at 45%.
        val (titlePaint, fitted) = prepareGpTitlePaintAndFit(
            context = context,
            grandPrixName = grandPrixName,
            circuitName = circuitName,
            baseLatinSizePx = 32f * scale,
            baseCjkSizePx = 23f * scale,
            minScaleFactor = 0.45f,
            maxWidthPx = maxWidth,
            bebasNeue = bebasNeue,
            sourceHanSerif = sourceHanSerif,
        )
        canvas.drawText(fitted.text, left, titleBaseline, titlePaint)

        // The round baseline sits 16dp below the title baseline: 55dp gives 71dp.
        val dateSize = 16f * scale
        var y = titleBaseline + dateSize
        // Blank round text is skipped and y is not advanced, so the date then takes the round
        // line's position.
        if (roundTxt.isNotBlank()) {
            val roundPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                color = Color.WHITE
                textSize = 12f * scale
                typeface = bebasNeue
            }
            canvas.drawText(ellipsize(roundTxt, roundPaint, maxWidth), left, y, roundPaint)
            // After the round line, the date baseline moves 18dp further down, e.g. from 71dp to
            // 89dp.
            y += 18f * scale
        }
        if (dateTxt.isNotBlank()) {
            val datePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                color = Color.WHITE
                textSize = dateSize
                typeface = bebasNeue
            }
            canvas.drawText(ellipsize(dateTxt, datePaint, maxWidth), left, y, datePaint)
        }
    }

    private fun drawSmallSessionBar(
        canvas: Canvas,
        session: RaceScheduleSessionPresentation,
        left: Float, top: Float, width: Float, height: Float,
        scale: Float,
        isCjk: Boolean,
        bebasNeue: Typeface, montserratBold: Typeface, cjkBold: Typeface,
    ) {
        // The vertical centre of the bar is used only to centre the emoji.
        val centerY = top + height / 2f
        // 有天气 emoji 时画在最左侧，日期块右移。
        val emoji = session.weatherEmoji?.takeIf { it.isNotEmpty() }
        // When an emoji is present it is drawn at the left edge, vertically centred via (ascent +
        // descent) / 2, and the date block shifts right by 13dp.
        val dateLeft = if (emoji != null) {
            val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = 9f * scale
                color = Color.WHITE
            }
            canvas.drawText(emoji, left,
                centerY - (emojiPaint.fontMetrics.ascent + emojiPaint.fontMetrics.descent) / 2f, emojiPaint)
            13f * scale + left
        } else {
            left
        }

        // 日期块：日号 + 星期，在 22dp 宽内居中
        val blockW = 22f * scale
        val labelSize = 10f * scale
        val dayPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = bebasNeue
            textSize = labelSize
            color = Color.WHITE
        }
        val weekdayPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = bebasNeue
            textSize = labelSize
            color = Color.WHITE
        }
        // Baselines are fixed offsets from the bar's top: for a bar at 70dp, 80dp for day/name and
        // 92dp for weekday/time.
        val firstBaseline = top + labelSize
        val secondBaseline = top + blockW
        val dayWidth = dayPaint.measureText(session.dayNumber)
        var weekdayWidth = weekdayPaint.measureText(session.weekday)
        // Weekdays wider than the 22dp block shrink proportionally to no less than 60%, then are
        // re-measured so centring uses the new width.
        if (weekdayWidth > blockW) {
            weekdayPaint.textSize *= (blockW / weekdayWidth).coerceAtLeast(0.6f)
            weekdayWidth = weekdayPaint.measureText(session.weekday)
        }
        // Day and weekday are each centred inside the block by offsetting half the leftover width.
        canvas.drawText(session.dayNumber, (blockW - dayWidth) / 2f + dateLeft, firstBaseline, dayPaint)
        canvas.drawText(session.weekday, (blockW - weekdayWidth) / 2f + dateLeft, secondBaseline, weekdayPaint)

        // 会话名 + 时间范围
        val textLeft = dateLeft + (blockW + 6f * scale)
        // The text column runs from 6dp past the date block to the bar's right edge, clamped at
        // zero so ellipsize gets a non-negative width.
        val textMaxWidth = maxOf(0f, left + width - textLeft)
        // The CJK font is used for a CJK locale or when the name holds any character in
        // U+3000–U+9FFF.
        val useCjk = isCjk || session.sessionName.any { it in '\u3000'..'\u9FFF' }
        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = if (useCjk) cjkBold else montserratBold
            textSize = labelSize
            color = Color.WHITE
        }
        val rangePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = bebasNeue
            textSize = labelSize
            color = Color.WHITE
        }
        // Name and time range are each truncated to the same width, without shrinking.
        canvas.drawText(ellipsize(session.sessionName, namePaint, textMaxWidth), textLeft, firstBaseline, namePaint)
        canvas.drawText(ellipsize(session.timeRange, rangePaint, textMaxWidth), textLeft, secondBaseline, rangePaint)
    }

    /**
     * 绘制单行 session：左侧日期块，中间会话名 + 时间范围，右侧天气 emoji。
     * 高亮行在深色底上画白底黑字，否则画半透明白底；已结束的非高亮行文字降低透明度。
     */
    private fun drawSessionRow(
        canvas: Canvas,
        session: RaceScheduleSessionPresentation,
        left: Float, top: Float, width: Float, height: Float,
        paddingH: Float,
        scale: Float,
        showsDarkBase: Boolean,
        isCjk: Boolean,
        bebasNeue: Typeface, montserratBold: Typeface, cjkBold: Typeface,
    ) {
        val isHighlighted = session.isHighlighted
        // Only the highlighted row gets a 12dp-radius background, spanning the whole row
        // rectangle.
        if (isHighlighted) {
            val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // On the dark base the highlight is opaque white; on a transparent base it is
                // white at alpha 51 (20%).
                color = if (showsDarkBase) Color.WHITE else Color.argb(51, 255, 255, 255)
            }
            val corner = scale * 12f
            canvas.drawRoundRect(left, top, left + width, top + height, corner, corner, bg)
        }

        // Highlighted rows on the dark base use black text; completed non-highlighted rows use
        // white at alpha 153 (60%); everything else is opaque white.
        val textColor = if (isHighlighted && showsDarkBase) 0xFF000000.toInt()
                        else Color.argb(if (!isHighlighted && session.isCompleted) 153 else 255, 255, 255, 255)

        val centerY = top + height / 2f
        val dateLeft = left + paddingH
        val blockW = 24f * scale
        val labelSize = 10f * scale
        val dayPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = bebasNeue
            textSize = labelSize
            color = textColor
        }
        val weekdayPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = bebasNeue
            textSize = labelSize
            color = textColor
        }
        // Baselines are offset from the row centre: a 40dp row at 145dp has its centre at 165dp,
        // so lines sit at 163.5dp and 174.5dp.
        val firstBaseline = centerY - 1.5f * scale
        val lineOffset = 9.5f * scale
        val secondBaseline = centerY + lineOffset
        val dayWidth = dayPaint.measureText(session.dayNumber)
        var weekdayWidth = weekdayPaint.measureText(session.weekday)
        // Same 60% floor on weekday shrinking as the small bar, with a 24dp block here.
        if (weekdayWidth > blockW) {
            weekdayPaint.textSize *= (blockW / weekdayWidth).coerceAtLeast(0.6f)
            weekdayWidth = weekdayPaint.measureText(session.weekday)
        }
        canvas.drawText(session.dayNumber, (blockW - dayWidth) / 2f + dateLeft, firstBaseline, dayPaint)
        canvas.drawText(session.weekday, (blockW - weekdayWidth) / 2f + dateLeft, secondBaseline, weekdayPaint)

        // Text starts 6dp past the 24dp date block.
        val textLeft = dateLeft + (blockW + 6f * scale)
        val rowRight = left + width - paddingH
        val emoji = session.weatherEmoji?.takeIf { it.isNotEmpty() }
        // The emoji is right-aligned to the padded row edge at 9.5dp, vertically centred on the
        // row.
        if (emoji != null) {
            val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textSize = lineOffset
                color = textColor
            }
            canvas.drawText(emoji, rowRight - emojiPaint.measureText(emoji),
                centerY - (emojiPaint.fontMetrics.ascent + emojiPaint.fontMetrics.descent) / 2f, emojiPaint)
        }
        // When an emoji exists, 16dp is held back from the text width so names and times do not
        // run under it.
        val emojiReserve = if (!session.weatherEmoji.isNullOrEmpty()) 16f * scale else 0f
        val textMaxWidth = maxOf(0f, rowRight - textLeft - emojiReserve)

        // CJK font selection follows the same rule as the small bar.
        val useCjk = isCjk || session.sessionName.any { it in '\u3000'..'\u9FFF' }
        val namePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = if (useCjk) cjkBold else montserratBold
            textSize = labelSize
            color = textColor
        }
        val timePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = bebasNeue
            textSize = labelSize
            color = textColor
        }
        canvas.drawText(ellipsize(session.sessionName, namePaint, textMaxWidth), textLeft, firstBaseline, namePaint)
        canvas.drawText(ellipsize(session.timeRange, timePaint, textMaxWidth), textLeft, secondBaseline, timePaint)
    }

    /**
     * 按 [paint] 二分查找能放进 [maxWidth] 的最长前缀，并追加 "…"。
     */
    internal fun ellipsize(text: String, paint: Paint, maxWidth: Float): String {
        // Empty text is returned as is, and text that already fits is returned unchanged.
        if (text.isEmpty()) return text
        if (paint.measureText(text) <= maxWidth) return text
        // Room for the prefix is the limit minus the width of "…"; if even that is not positive
        // the result is just "…".
        val available = maxWidth - paint.measureText("…")
        if (available <= 0f) return "…"
        // Binary search over prefix lengths 0..length; prefix width grows with length, so best
        // ends at the longest prefix that fits in the available width.
        var lo = 0
        var hi = text.length
        var best = 0
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            if (paint.measureText(text.substring(0, mid)) <= available) {
                best = mid
                lo = mid + 1
            } else {
                hi = mid - 1
            }
        }
        // The ellipsis is appended to the kept prefix; a best of 0 yields "…" alone.
        return text.substring(0, best) + "…"
    }

    /** 轮次文本："第 04 轮" / "Round 04"；无有效轮次时返回空串。 */
    internal fun formatRoundText(roundNumber: Int?, isZh: Boolean, raceName: String? = null): String {
        // Positive rounds are zero-padded to two digits: 4 gives "Round 04", or "第 04 轮" with
        // isZh, while 123 stays "Round 123"; null or non-positive values give "", which
        // buildRaceScheduleLayout turns into "ROUND 01".
        if (roundNumber != null && roundNumber > 0) {
            if (isZh) {
                return String.format(Locale.CHINA, "第 %02d 轮", roundNumber)
            }
            return String.format(Locale.US, "Round %02d", roundNumber)
        }
        return ""
    }

    /** medium 最多显示 4 行：以高亮 session 为参照截取窗口。 */
    internal fun visibleMediumSessions(
        sessions: List<RaceScheduleSessionPresentation>,
    ): List<RaceScheduleSessionPresentation> {
        // Four or fewer sessions are shown as is.
        if (sessions.size <= 4) return sessions
        // Without a highlighted session the window is anchored at index 0.
        val highlightedIndex = sessions.indexOfFirst { it.isHighlighted }.takeIf { it >= 0 } ?: 0
        // Windows keep one row before the highlight where possible: a highlight at index 0 or 1
        // shows the first four rows.
        if (highlightedIndex <= 1) return sessions.take(4)
        // A highlight in the last two positions shows the last four rows: with six sessions and
        // index 4, rows 2–5.
        if (highlightedIndex >= sessions.size - 2) return sessions.takeLast(4)
        // Otherwise the window is one row before to two after: with six sessions and index 2, rows
        // 1–4.
        return sessions.subList(highlightedIndex - 1, highlightedIndex + 3)
    }

    // -----------------------------------------------------------------------
    // Hero 位图
    // -----------------------------------------------------------------------

    /** Hero 背景：深灰底 + 纵向渐变 + 网格 + 顶部居中的椭圆径向光晕。 */
    fun renderHeroBackgroundBitmap(context: Context, widthDp: Float, heightDp: Float, glowColor: Int): Bitmap {
        // Density clamp and at-least-1px sizing as in the other standalone renderers.
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val w = (widthDp * density).roundToInt().coerceAtLeast(1)
        val h = (heightDp * density).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Opaque dark grey base, then a vertical overlay at alpha 89 fading from black to a
        // slightly lighter grey.
        canvas.drawColor(Color.rgb(18, 18, 18))
        val width = w.toFloat()
        val height = h.toFloat()
        val shadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, 0f, height,
                Color.argb(89, 0, 0, 0),
                Color.argb(89, 31, 31, 31),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, width, height, shadePaint)

        // 网格
        val gridAlpha = (0.015f * 255f).roundToInt().coerceAtLeast(4)
        // Grid alpha is round(0.015 × 255) = 4, with 4 as a floor, drawn with a 0.75dp stroke
        // every 19dp.
        val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(gridAlpha, 255, 255, 255)
            strokeWidth = 0.75f * density
        }
        val spacingPx = 19f * density
        var x = 0f
        while (x <= width) {
            canvas.drawLine(x, 0f, x, height, gridPaint)
            x += spacingPx
        }
        var y = 0f
        while (y <= height) {
            canvas.drawLine(0f, y, width, y, gridPaint)
            y += spacingPx
        }

        // 光晕
        val radiusPx = maxOf(156.5f, 141.5f) * density
        // The glow is horizontally centred with its centre 6.5dp above the top edge, so only its
        // lower part shows.
        val cx = width / 2f
        val cy = density * -6.5f
        val r = Color.red(glowColor)
        val g = Color.green(glowColor)
        val b = Color.blue(glowColor)
        val cR = (r + (255 - r) * 0.3f).roundToInt().coerceIn(0, 255)
        val cG = (g + (255 - g) * 0.3f).roundToInt().coerceIn(0, 255)
        val cB = (b + (255 - b) * 0.3f).roundToInt().coerceIn(0, 255)
        val centerColor = Color.argb(242, cR, cG, cB)
        val centerToneColor = Color.argb(
            217,
            (r + (255 - r) * 0.15f).roundToInt().coerceIn(0, 255),
            (g + (255 - g) * 0.15f).roundToInt().coerceIn(0, 255),
            (b + (255 - b) * 0.15f).roundToInt().coerceIn(0, 255),
        )
        val middleColor = Color.argb(166, r, g, b)
        val faintColor = Color.argb(64, r, g, b)
        val edgeColor = Color.argb(0, r, g, b)
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                cx, cy, radiusPx,
                intArrayOf(centerColor, centerToneColor, middleColor, faintColor, edgeColor),
                floatArrayOf(0f, 0.22f, 0.50f, 0.78f, 1f),
                Shader.TileMode.CLAMP,
            )
            isDither = true
        }
        canvas.save()
        // The circle radius is the larger 156.5dp radius; scaling y by 141.5 / 156.5 ≈ 0.904 about
        // the centre gives the ellipse, and restore undoes the scale.
        canvas.scale(density * 156.5f / radiusPx, density * 141.5f / radiusPx, cx, cy)
        canvas.drawCircle(cx, cy, radiusPx, glowPaint)
        canvas.restore()
        return out
    }

    /**
     * Hero header：可选的赛道名小字 + 按长度分档字号的 GP 名（自上而下由实变淡的渐变），水平居中。
     */
    fun renderHeroHeaderBitmap(
        context: Context,
        circuitSubtitle: String,
        grandPrixTitle: String,
        maxWidthDp: Float,
        isMedium: Boolean,
        isZh: Boolean,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val maxWidthPx = maxWidthDp * density
        // The title is always resolved in English and uppercased, whatever isZh says.
        val title = ClassicScheduleRenderer.resolveGrandPrixName(
            raceName = grandPrixTitle,
            lang = "en",
        ).uppercase(Locale.US)
        // A blank subtitle skips resolution and is not shown.
        val subtitle = if (circuitSubtitle.isNotBlank()) {
            ClassicScheduleRenderer.resolveCircuitDisplayName(
                circuitName = circuitSubtitle,
                lang = "en",
            ).uppercase(Locale.US)
        } else {
            ""
        }
        // 赛道名与 GP 名相同时不重复显示。
        val showsSubtitle = subtitle.isNotBlank() && !subtitle.equals(title, ignoreCase = true)

        // Title size is picked by character count: "AUSTRALIAN GRAND PRIX" has 21 characters,
        // giving 20sp in the medium variant and 15sp in the small one.
        val titleSp = if (isMedium) {
            when {
                title.length <= 14 -> 27f
                title.length <= 20 -> 24f
                title.length <= 26 -> 20f
                else -> 16f
            }
        } else {
            when {
                title.length <= 10 -> 26f
                title.length <= 14 -> 22f
                title.length <= 18 -> 18f
                else -> 15f
            }
        }
        val titleSizePx = titleSp * density
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = titleSizePx
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        var titleWidth = titlePaint.measureText(title)
        // An overflowing title shrinks proportionally to no less than 50% and is never truncated,
        // so it can still exceed the limit.
        if (titleWidth > maxWidthPx) {
            titlePaint.textSize = titleSizePx * (maxWidthPx / titleWidth).coerceAtLeast(0.5f)
            titleWidth = titlePaint.measureText(title)
        }
        val subtitlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = 9f * density
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val subtitleMetrics = subtitlePaint.fontMetrics
        val subtitleHeight = if (showsSubtitle) subtitleMetrics.descent - subtitleMetrics.ascent else 0f
        val titleMetrics = titlePaint.fontMetrics
        val titleHeight = titleMetrics.descent - titleMetrics.ascent
        val lineGap = if (showsSubtitle) 1f * density else 0f
        // Height stacks the optional subtitle, a 1dp gap when the subtitle shows, the title and
        // 2dp of slack.
        val bitmapH = (subtitleHeight + lineGap + titleHeight + density * 2f).roundToInt().coerceAtLeast(1)
        // Width is at least the limit, so the centred lines sit in the middle of the full slot.
        val bitmapW = maxOf(maxWidthPx, titleWidth).roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        val centerX = bitmapW / 2f
        var titleTop = 0f
        // When shown, the subtitle's ascent top is at y 0 and the title block starts just below
        // its descent plus the gap.
        if (showsSubtitle) {
            val subtitleBaseline = 0f - subtitleMetrics.ascent
            canvas.drawText(subtitle, centerX, subtitleBaseline, subtitlePaint)
            titleTop = subtitleBaseline + (subtitleMetrics.descent + lineGap)
        }
        val titleBaseline = titleTop - titleMetrics.ascent
        // The gradient runs from the title's ascent top, opaque white, down to its baseline at
        // alpha 51; the title paint sets no colour, so the shader supplies it.
        val gradientTop = titleBaseline + titleMetrics.ascent
        titlePaint.shader = LinearGradient(
            0f, gradientTop, 0f, titleBaseline,
            Color.argb(255, 255, 255, 255),
            Color.argb(51, 255, 255, 255),
            Shader.TileMode.CLAMP,
        )
        canvas.drawText(title, centerX, titleBaseline, titlePaint)
        return out
    }

    /**
     * Hero 倒计时三列（天 / 时 / 分），数字自上而下由淡变实，单位固定为英文。
     */
    fun renderHeroCountdownColumnsBitmap(
        context: Context,
        days: String,
        hours: String,
        minutes: String,
        daysLabel: String,
        hoursLabel: String,
        minutesLabel: String,
        isMedium: Boolean,
        isZh: Boolean,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        // Three columns plus two 2dp gaps fill the bitmap width: 3 × 53.33 + 4 ≈ 164dp in medium,
        // 3 × 40 + 4 = 124dp otherwise.
        val columnWidthPx = (if (isMedium) 53.33f else 40f) * density
        val gapPx = density * 2f
        val bitmapW = ((if (isMedium) 164f else 124f) * density).roundToInt().coerceAtLeast(1)
        val digitPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = 30f * density
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = getBebasNeue(context)
            textSize = density * 10f
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val digitMetrics = digitPaint.fontMetrics
        val digitHeight = digitMetrics.descent - digitMetrics.ascent
        val labelMetrics = labelPaint.fontMetrics
        // Height is digit line plus label line plus 2dp; labels start right at the digits'
        // descent, so the 2dp ends up below the labels.
        val bitmapH = (digitHeight + (labelMetrics.descent - labelMetrics.ascent) + gapPx)
            .roundToInt().coerceAtLeast(1)
        val out = Bitmap.createBitmap(bitmapW, bitmapH, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(out)
        // Unit labels are the fixed strings DAYS, HRS and MINS; the label arguments do not reach
        // the drawing.
        val columns = listOf(days to "DAYS", hours to "HRS", minutes to "MINS")
        // The gradient spans the font's top-to-bottom extent around the shared digit baseline,
        // fading from alpha 51 at the top to opaque at the bottom; the shader supplies the digit
        // colour.
        val gradientTop = -digitMetrics.ascent + digitMetrics.top
        val gradientBottom = -digitMetrics.ascent + digitMetrics.bottom
        digitPaint.shader = LinearGradient(
            0f, gradientTop, 0f, gradientBottom,
            Color.argb(51, 255, 255, 255),
            Color.argb(255, 255, 255, 255),
            Shader.TileMode.CLAMP,
        )
        // Each column centre steps by column width plus gap; digits and labels share that x.
        columns.forEachIndexed { index, (value, label) ->
            val centerX = index * (columnWidthPx + gapPx) + columnWidthPx / 2f
            val digitBaseline = -digitMetrics.ascent
            canvas.drawText(value, centerX, digitBaseline, digitPaint)
            canvas.drawText(label, centerX, digitBaseline + digitMetrics.descent - labelMetrics.ascent, labelPaint)
        }
        return out
    }
}
