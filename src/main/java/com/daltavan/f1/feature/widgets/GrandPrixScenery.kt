/*
 * Turns a race's session list into a GrandPrixSceneryLayout and renders that layout as small,
 * medium and large widget bitmaps. buildGrandPrixSceneryLayout picks the running or next session.
 * It resolves a localized circuit title through catalog resources, a key-to-text table and keyword
 * matching, then formats every session into a display item with live and completed flags. The
 * three bitmap functions clip a rounded canvas and paint layers in a fixed order: base image,
 * circuit background, title, foreground, then schedule text, with every measure scaled from the
 * output size. Shared helpers fit text to a width, balance titles over two lines, pick a
 * four-session window and blur a region for the glass card.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Returns the session running at now: it started at or before now and has no end, or an end after
 * now. Failing that, it returns the earliest session still to start. It returns null when neither
 * exists, including for an empty list. Sorting first makes the earliest match win when sessions
 * overlap. Example: with sessions at 10:00–11:00 and 14:00–15:00 and now at 12:00, nothing is
 * running, so the 14:00 session is returned.
 */
internal fun grandPrixScenerySession(
    sessions: List<RaceWidgetSessionContent>,
    now: Instant
): RaceWidgetSessionContent? {
    val sortedSessions = sessions.sortedBy { it.start }
    return sortedSessions.firstOrNull { session ->
        !session.start.isAfter(now) &&
            (session.end == null || session.end.isAfter(now))
    } ?: sortedSessions.firstOrNull { session ->
        session.start.isAfter(now)
    }
}

/**
 * Formats an instant in zoneId. A zh or ja language key gets a month-day pattern with 24-hour time
 * in that locale. Any other key gets an abbreviated month and 12-hour time with AM/PM under
 * Locale.US.
 */
internal fun grandPrixSceneryDateText(
    instant: Instant,
    language: String,
    zoneId: ZoneId = ZoneId.systemDefault()
): String {
    // Matching is by prefix, so any key starting with zh, such as a traditional-script variant,
    // also gets Locale.SIMPLIFIED_CHINESE.
    val locale = when {
        language.startsWith("zh") -> Locale.SIMPLIFIED_CHINESE
        language.startsWith("ja") -> Locale.JAPANESE
        else -> Locale.US
    }
    val pattern = if (language.startsWith("zh") || language.startsWith("ja")) {
        "M月d日 HH:mm"
    } else {
        "MMM d, h:mm a"
    }
    return DateTimeFormatter.ofPattern(pattern, locale)
        .withZone(zoneId)
        .format(instant)
}

/**
 * Maps a weather code to an emoji through ClassicScheduleRenderer.weatherEmojiFor. A null code or
 * an empty result gives null, and the renderers use that to skip drawing the icon.
 */
internal fun weatherIconText(weatherCode: Int?): String? =
    weatherCode
        ?.let(ClassicScheduleRenderer::weatherEmojiFor)
        ?.takeIf { icon -> icon.isNotEmpty() }


/**
 * Holds English, Chinese and Japanese location text per scenery key. It is looked up by the
 * catalog pair's key and by the key a keyword rule returns. Every key in sceneryKeywordRules has
 * an entry here, so a keyword match always yields text.
 */
private val sceneryLocationFallbacks = mapOf(
    "albert_park" to SceneryLocationText("Australia", "澳大利亚", "オーストラリア"),
    "shanghai" to SceneryLocationText("China", "中国", "中国"),
    "suzuka" to SceneryLocationText("Japan", "日本", "日本"),
    "miami" to SceneryLocationText("Miami", "迈阿密", "マイアミ"),
    "montreal" to SceneryLocationText("Canada", "加拿大", "カナダ"),
    "monaco" to SceneryLocationText("Monaco", "摩纳哥", "モナコ"),
    "barcelona" to SceneryLocationText("Barcelona", "巴塞罗那", "バルセロナ"),
    "red_bull_ring" to SceneryLocationText("Austria", "奥地利", "オーストリア"),
    "silverstone" to SceneryLocationText("United Kingdom", "英国", "イギリス"),
    "spa" to SceneryLocationText("Belgium", "比利时", "ベルギー"),
    "hungaroring" to SceneryLocationText("Hungary", "匈牙利", "ハンガリー"),
    "monza" to SceneryLocationText("Italy", "意大利", "イタリア"),
    "madring" to SceneryLocationText("Spain", "西班牙", "スペイン"),
    "baku" to SceneryLocationText("Azerbaijan", "阿塞拜疆", "アゼルバイジャン"),
    "singapore" to SceneryLocationText("Singapore", "新加坡", "シンガポール"),
    "cota" to SceneryLocationText("United States", "美国", "アメリカ"),
    "mexico_city" to SceneryLocationText("Mexico", "墨西哥", "メキシコ"),
    "interlagos" to SceneryLocationText("Brazil", "巴西", "ブラジル"),
    "las_vegas" to SceneryLocationText("Las Vegas", "拉斯维加斯", "ラスベガス"),
    "losail" to SceneryLocationText("Qatar", "卡塔尔", "カタール"),
    "yas_marina" to SceneryLocationText("Abu Dhabi", "阿布扎比", "アブダビ"),
    "sepang" to SceneryLocationText("Bahrain", "巴林", "バーレーン"),
    "imola" to SceneryLocationText("Imola", "伊莫拉", "イモラ"),
    "jeddah" to SceneryLocationText("Saudi Arabia", "沙特阿拉伯", "サウジアラビア"),
    "zandvoort" to SceneryLocationText("Netherlands", "荷兰", "オランダ")
)

/**
 * resolveGrandPrixSceneryTitle takes the first rule that has any keyword contained in the text, so
 * list order settles overlaps. City rules such as las_vegas and miami are tested before cota's
 * 'united states'. madring's 'spanish' is tested before spa's substring 'spa', so 'Spanish Grand
 * Prix' resolves to madring. barcelona comes before madring, so 'Barcelona, Spain' resolves to
 * barcelona.
 */
private val sceneryKeywordRules = listOf(
    "las_vegas" to listOf("las vegas", "las_vegas", "vegas", "拉斯维加斯", "ラスベガス"),
    "miami" to listOf("miami", "迈阿密", "マイアミ"),
    "barcelona" to listOf("barcelona", "catalunya", "巴塞罗那", "バルセロナ"),
    "yas_marina" to listOf(
        "abu dhabi",
        "abu_dhabi",
        "yas_marina",
        "yas marina",
        "yasmarina",
        "阿布扎比",
        "亚斯码头",
        "アブダビ"
    ),
    "monaco" to listOf("monaco", "monte carlo", "monte_carlo", "montecarlo", "摩纳哥", "蒙特卡洛", "モナコ"),
    "singapore" to listOf("singapore", "marina bay", "marina_bay", "marinabay", "新加坡", "滨海湾", "シンガポール"),
    "imola" to listOf("imola", "emilia", "伊莫拉", "艾米利亚", "罗马涅", "イモラ", "エミリア"),
    "madring" to listOf("madring", "madrid", "spain", "spanish", "马德里", "西班牙", "スペイン", "マドリード"),
    "jeddah" to listOf("jeddah", "saudi", "吉达", "沙特", "サウジ", "ジェッダ"),
    "zandvoort" to listOf("zandvoort", "netherlands", "dutch", "赞德", "荷兰", "オランダ", "ザントフォールト"),
    "albert_park" to listOf("albert", "melbourne", "australia", "australian", "墨尔本", "澳大利亚", "オーストラリア"),
    "shanghai" to listOf("shanghai", "china", "chinese", "上海", "中国"),
    "suzuka" to listOf("suzuka", "japan", "japanese", "铃鹿", "日本"),
    "montreal" to listOf("montreal", "villeneuve", "canada", "canadian", "蒙特利尔", "加拿大", "カナダ"),
    "red_bull_ring" to listOf("red_bull", "redbull", "spielberg", "austria", "红牛环", "奥地利", "オーストリア"),
    "silverstone" to listOf("silverstone", "united kingdom", "united_kingdom", "britain", "british", "银石", "英国", "イギリス"),
    "spa" to listOf("spa", "francorchamps", "belgium", "belgian", "斯帕", "比利时", "ベルギー"),
    "hungaroring" to listOf("hungaroring", "budapest", "hungary", "hungarian", "布达佩斯", "匈牙利", "ハンガリー"),
    "monza" to listOf("monza", "italy", "italian", "蒙扎", "意大利", "イタリア"),
    "baku" to listOf("baku", "azerbaijan", "巴库", "阿塞拜疆", "アゼルバイジャン"),
    "cota" to listOf("cota", "americas", "austin", "united states", "united_states", "奥斯汀", "美国", "アメリカ"),
    "mexico_city" to listOf("mexico", "mexican", "rodriguez", "罗德里格斯", "墨西哥", "メキシコ"),
    "interlagos" to listOf("interlagos", "sao paulo", "sao_paulo", "brazil", "brazilian", "圣保罗", "巴西", "ブラジル"),
    "losail" to listOf("losail", "lusail", "qatar", "卢赛尔", "卡塔尔", "カタール"),
    "sepang" to listOf("sepang", "bahrain", "sakhir", "巴林", "萨基尔", "雪邦", "バーレーン")
)

/**
 * Returns the generic title used when there is no content or no location can be resolved.
 * Languages are matched by prefix, as in the other language switches.
 */
private fun sceneryDefaultTitle(lang: String): String =
    when {
        lang.startsWith("zh") -> "大奖赛"
        lang.startsWith("ja") -> "グランプリ"
        else -> "GRAND PRIX"
    }

/**
 * Chinese and Japanese text is returned as stored. English is upper-cased under Locale.US to match
 * the upper-case English titles produced elsewhere in the file.
 */
private fun pickSceneryLocalizedText(entry: SceneryLocationText, lang: String): String =
    when {
        lang.startsWith("zh") -> entry.zh
        lang.startsWith("ja") -> entry.ja
        else -> entry.en.uppercase(Locale.US)
    }

/**
 * Resolves the title in stages, each returning early. First comes the pair's string resource, kept
 * as is for zh/ja and upper-cased otherwise. Next is the table entry for the pair's key. Then
 * keyword matching runs over circuitId, circuitName and raceName in that order. The generic title
 * is the last resort. A null pair skips the first two stages.
 */
internal fun resolveGrandPrixSceneryTitle(
    localizedContext: Context?,
    lang: String,
    pair: GrandPrixSceneryAssetPair?,
    circuitId: String?,
    circuitName: String?,
    raceName: String?
): String {
    if (pair != null) {
        // runCatching turns a failing getString into null. A null context or a blank string also
        // falls through to the key table rather than returning an empty title.
        localizedContext
            ?.runCatching { getString(pair.titleRes) }
            ?.getOrNull()
            ?.takeIf { title -> title.isNotBlank() }
            ?.let { title ->
                return if (lang.startsWith("zh") || lang.startsWith("ja")) title else title.uppercase(Locale.US)
            }
        sceneryLocationFallbacks[pair.key]?.let { return pickSceneryLocalizedText(it, lang) }
    }

    // Null and blank inputs are dropped, so when all three are absent the loop does nothing and
    // the default title is returned.
    val texts = listOfNotNull(circuitId, circuitName, raceName)
        .filter { it.isNotBlank() }

    // Each text is checked in turn against the keyword rules; the first text with a known location wins.
    for (text in texts) {
        // Each keyword is tested against both the lower-cased text and the original. Latin
        // keywords are lower case, so 'Monza' matches through the lower-cased copy. CJK keywords
        // are unaffected by lower-casing and match either form.
        val lower = text.lowercase(Locale.US)
        val matchedKey = sceneryKeywordRules.firstOrNull { (_, keywords) ->
            keywords.any { keyword -> lower.contains(keyword) || text.contains(keyword) }
        }?.first
        if (matchedKey != null) {
            sceneryLocationFallbacks[matchedKey]?.let { return pickSceneryLocalizedText(it, lang) }
        }
    }

    return sceneryDefaultTitle(lang)
}

/**
 * Resolves the catalog pair itself and runs the title chain with lang fixed to 'en'. The resource
 * string is still read through the given context's resources, but the result is always
 * upper-cased, taken from the English column of the fallback table, or 'GRAND PRIX'.
 */
internal fun resolveGrandPrixSceneryEnglishTitle(
    context: Context,
    circuitId: String?,
    circuitName: String?,
    raceName: String?
): String =
    resolveGrandPrixSceneryTitle(
        localizedContext = context,
        lang = "en",
        pair = GrandPrixSceneryCatalog.resolve(circuitId, circuitName, raceName),
        circuitId = circuitId,
        circuitName = circuitName,
        raceName = raceName
    )

/**
 * Returns fixed English session labels. Null and any type not listed map to 'RACE'. The layout
 * uses them as its sessionTitle and as the last fallback for item names.
 */
private fun sessionTypeLabel(type: SessionType?): String =
    when (type) {
        SessionType.Practice1 -> "PRACTICE 1"
        SessionType.Practice2 -> "PRACTICE 2"
        SessionType.Practice3 -> "PRACTICE 3"
        SessionType.Qualifying -> "QUALIFYING"
        SessionType.Sprint -> "SPRINT"
        SessionType.SprintShootout -> "SPRINT SHOOTOUT"
        else -> "RACE"
    }

/**
 * Builds the data the bitmap renderers draw from. With no content, it returns the default title,
 * no images, an empty session list and 'NO UPCOMING SESSIONS'. Otherwise the headline session
 * drives sessionTitle, weatherIcon and dateText. dateText uses the session's start, or the race
 * start when no session qualifies. Every session becomes a display item.
 */
internal fun buildGrandPrixSceneryLayout(
    context: Context,
    content: RaceWidgetContent?,
    now: Instant = Instant.now()
): GrandPrixSceneryLayout {
    // localizedContext supplies strings in the app's language. lang is the backend locale key, and
    // it decides every language branch below, including upper-casing.
    val localizedContext = GridOneLocale.localizedContext(context)
    val lang = GridOneLocale.currentBackendLocaleKey(context)
    val isChinese = lang.startsWith("zh")
    val isJa = lang.startsWith("ja")
    if (content == null) {
        return GrandPrixSceneryLayout(
            title = sceneryDefaultTitle(lang),
            backgroundRes = null,
            foregroundRes = null,
            foregroundAspectRatio = null,
            sessionTitle = "NO UPCOMING SESSIONS",
            dateText = "",
            weatherIcon = null,
            nextRefreshAt = null,
            sessions = emptyList()
        )
    }
    // pair is null when the catalog finds no match. The three image fields then stay null, and the
    // title comes from keyword matching.
    val pair = GrandPrixSceneryCatalog.resolve(content.circuitId, content.circuitName, content.raceName)
    val session = grandPrixScenerySession(content.sessions, now)
    val anchor = session?.start ?: content.raceStart
    val rawTitle = resolveGrandPrixSceneryTitle(
        localizedContext = localizedContext,
        lang = lang,
        pair = pair,
        circuitId = content.circuitId,
        circuitName = content.circuitName,
        raceName = content.raceName
    )
    // A null session, meaning none running or upcoming, yields 'RACE' here through the else
    // branch.
    val sessionTitle = sessionTypeLabel(session?.sessionType)
    val zone = ZoneId.systemDefault()
    // All four formatters use the device zone and Locale.US, so days and times are local while
    // weekday and month names stay English whatever lang is. Example: a session starting at 14:00
    // with no end gives timeRange '14:00-15:00', because the end defaults to start plus 3600
    // seconds.
    val dayFormatter = DateTimeFormatter.ofPattern("d", Locale.US).withZone(zone)
    val weekdayFormatter = DateTimeFormatter.ofPattern("EEE", Locale.US).withZone(zone)
    val timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.US).withZone(zone)
    val dateFormatter = DateTimeFormatter.ofPattern("MMM d HH:mm", Locale.US).withZone(zone)
    // The pattern gives abbreviated month, day and 24-hour time. Upper-casing turns the month
    // abbreviation into capitals to match the widget's lettering.
    val dateText = dateFormatter.format(anchor).uppercase(Locale.US)

    // All sessions are kept in start order. resolveGrandPrixSceneryVisibleSessions chooses which
    // of them are shown later.
    val items = content.sessions
        .sortedBy { it.start }
        .map { item ->
            val itemEnd = item.end ?: item.start.plusSeconds(3600)
            // A live race marks its active session; otherwise the session's own time window decides.
            val isLive = (content.isLive &&
                (item.sessionType == content.activeSessionType ||
                    (content.activeSessionName != null && item.sessionName?.contains(content.activeSessionName, ignoreCase = true) == true))) ||
                (!item.start.isAfter(now) && itemEnd.isAfter(now))
            // A session with no end counts as lasting one hour, both for the live window and for
            // completion. A live session is never completed. A session ending exactly at now is
            // neither live by its time window nor completed, because isBefore is strict.
            val isCompleted = !isLive && itemEnd.isBefore(now)
            // Tries the catalog display name first. If that is blank, it tries the localized
            // string resource for the type, then the fixed English label. Latin names are
            // upper-cased, while zh and ja names keep their form.
            val rawName = F1EntityCatalog.sessionDisplayName(
                name = item.sessionName.orEmpty(),
                type = item.sessionType?.name,
                localeKey = lang,
                fallback = item.sessionName.orEmpty()
            ).ifBlank {
                // A failing resource lookup becomes null instead of throwing, which lets the fixed
                // English label take over.
                localizedContext.runCatching { getString(sessionLabelRes(item.sessionType)) }
                    .getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: sessionTypeLabel(item.sessionType)
            }.let { name ->
                if (isChinese || isJa) name else name.uppercase(Locale.US)
            }
            // timeRange joins the formatted start and the derived end with a hyphen. The completed
            // flag is what the renderers use to dim a row.
            GrandPrixScenerySessionItem(
                id = item.id.toString(),
                name = rawName,
                dayNumber = dayFormatter.format(item.start),
                weekday = weekdayFormatter.format(item.start).uppercase(Locale.US),
                timeRange = "${timeFormatter.format(item.start)}-${timeFormatter.format(itemEnd)}",
                weatherIcon = weatherIconText(item.weatherCode),
                isCompleted = isCompleted,
                isLive = isLive
            )
        }

    // nextRefreshAt holds the headline session's end only while that end is still after now. A
    // session with no end, or one with no headline session, gives null.
    return GrandPrixSceneryLayout(
        title = rawTitle,
        backgroundRes = pair?.backgroundRes,
        foregroundRes = pair?.foregroundRes,
        foregroundAspectRatio = pair?.foregroundAspectRatio,
        sessionTitle = sessionTitle,
        dateText = dateText,
        weatherIcon = weatherIconText(session?.weatherCode),
        nextRefreshAt = session?.end?.takeIf { it.isAfter(now) },
        sessions = items
    )
}

/**
 * Maps each type to a string resource, case for case with sessionTypeLabel. Null and unlisted
 * types map to the race string.
 */
private fun sessionLabelRes(type: SessionType?) = when (type) {
    SessionType.Practice1 -> R.string.session_practice1
    SessionType.Practice2 -> R.string.session_practice2
    SessionType.Practice3 -> R.string.session_practice3
    SessionType.Qualifying -> R.string.session_qualifying
    SessionType.Sprint -> R.string.session_sprint
    SessionType.SprintShootout -> R.string.session_sprint_shootout
    else -> R.string.session_race
}

/**
 * Splits a title into at most two lines at the word break with the smallest difference in
 * character count. Only a strictly smaller difference replaces the best split, so the first
 * minimum wins ties. Example: 'UNITED KINGDOM GRAND PRIX' scores 6/18, 14/10 and 20/4, giving
 * 'UNITED KINGDOM' and 'GRAND PRIX'. Words are rejoined with single spaces.
 */
internal fun partitionTitleWords(title: String): List<String> {
    val words = title.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    // One word, or blank input, returns the original untrimmed title as a single line.
    if (words.size <= 1) return listOf(title)
    var bestSplit = listOf(title)
    var bestDiff = Int.MAX_VALUE
    for (splitIdx in 1 until words.size) {
        val line1 = words.subList(0, splitIdx).joinToString(" ")
        val line2 = words.subList(splitIdx, words.size).joinToString(" ")
        val diff = kotlin.math.abs(line1.length - line2.length)
        if (diff < bestDiff) {
            bestDiff = diff
            bestSplit = listOf(line1, line2)
        }
    }
    return bestSplit
}

/**
 * Returns at most four items. Four or fewer are returned whole.
 */
internal fun resolveGrandPrixSceneryVisibleSessions(
    sessions: List<GrandPrixScenerySessionItem>
): List<GrandPrixScenerySessionItem> {
    if (sessions.size <= 4) return sessions
    // The anchor is the first live item, else the first item not completed, else the last item
    // when all are completed.
    val activeIndex = sessions.indexOfFirst { it.isLive }.let { idx ->
        if (idx >= 0) idx else {
            val firstIncomplete = sessions.indexOfFirst { !it.isCompleted }
            if (firstIncomplete >= 0) firstIncomplete else sessions.size - 1
        }
    }
    // The window starts one item before the anchor so the previous session stays in view. The
    // start is clamped so that four items always fit. Example with seven items: an anchor at 2
    // starts at 1 and shows items 1–4. An anchor at 5 gives 4, which is clamped to 3 and shows
    // items 3–6.
    val safeStart = (activeIndex - 1).coerceIn(0, sessions.size - 4)
    return sessions.subList(safeStart, (safeStart + 4).coerceAtMost(sessions.size))
}

internal fun resolveTitleLines(
    title: String,
    isCJK: Boolean,
    maxWidth: Float,
    maxTextSize: Float,
    minTextSize: Float,
    typeface: Typeface?
): Pair<List<String>, Float> {
    if (isCJK) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = maxTextSize
        }
        val w = paint.measureText(title)
        // The emptiness check keeps a zero-width title from reaching the division.
        val size = if (title.isNotEmpty() && w > maxWidth) (maxTextSize * maxWidth / w).coerceAtLeast(minTextSize) else maxTextSize
        return listOf(title) to size
    } else {
        val lines = partitionTitleWords(title)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = maxTextSize
        }
        if (lines.size > 1) {
            // partitionTitleWords returns at most two lines, so comparing lines[0] and lines[1]
            // finds the widest.
            val maxLineW = maxOf(paint.measureText(lines[0]), paint.measureText(lines[1]))
            val size = if (maxLineW > maxWidth) (maxTextSize * maxWidth / maxLineW).coerceAtLeast(minTextSize) else maxTextSize
            return lines to size
        } else {
            val w = paint.measureText(title)
            val size = if (title.isNotEmpty() && w > maxWidth) (maxTextSize * maxWidth / w).coerceAtLeast(minTextSize) else maxTextSize
            return listOf(title) to size
        }
    }
}

/**
 * Draws each resolved line centred on centerX by offsetting it left by half its measured width.
 * The shadow blur and offset are multiplied by scale so they keep their look at every bitmap size.
 */
private fun drawSceneryTitle(
    canvas: Canvas,
    title: String,
    centerX: Float,
    top: Float,
    maxWidth: Float,
    maxTextSize: Float,
    minTextSize: Float,
    typeface: Typeface?,
    isCJK: Boolean,
    scale: Float
) {
    val (lines, textSize) = resolveTitleLines(title, isCJK, maxWidth, maxTextSize, minTextSize, typeface)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        color = Color.WHITE
        this.typeface = typeface
        this.textSize = textSize
        setShadowLayer(4f * scale, 0f, 1f * scale, Color.argb(71, 0, 0, 0))
    }

    if (lines.size == 1) {
        // ascent is negative, so subtracting it moves the baseline down until the tops of the
        // glyphs sit at top.
        val baseline = top - paint.fontMetrics.ascent
        canvas.drawText(lines[0], centerX - paint.measureText(lines[0]) / 2f, baseline, paint)
    } else {
        // Lines step down by 0.9 of the font's ascent-to-descent height, which sets two-line
        // titles tighter than the font's natural spacing.
        val lineHeight = (paint.fontMetrics.descent - paint.fontMetrics.ascent) * 0.9f
        var baseline = top - paint.fontMetrics.ascent
        for (line in lines) {
            canvas.drawText(line, centerX - paint.measureText(line) / 2f, baseline, paint)
            baseline += lineHeight
        }
    }
}

/**
 * Renders the small square widget. Each layer paints over the earlier ones in this order: dark
 * fill, base image, circuit background, title, foreground, bottom shade, then the date and session
 * text.
 */
internal fun grandPrixSceneryBitmap(
    context: Context,
    layout: GrandPrixSceneryLayout,
    width: Int = 492,
    height: Int = 492
): Bitmap {
    // Every measure is multiplied by androidScale, the smaller of width and height over 164. The
    // default 492 by 492 gives 3, so the 28-unit corner radius is 84 px.
    val androidScale = minOf(width.toFloat() / 164f, height.toFloat() / 164f)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val clipPath = Path().apply {
        addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 28f * androidScale, 28f * androidScale, Path.Direction.CW)
    }
    // The rounded clip is never restored, so every later layer is cut to the corners.
    canvas.clipPath(clipPath)
    canvas.drawColor(Color.rgb(21, 21, 30))
    // drawFill stretches an image over the whole area without keeping its aspect ratio. A failed
    // decode gives null, and that layer is skipped.
    drawFill(canvas, decode(context, R.drawable.widget_small), width, height)
    layout.backgroundRes?.let { resId ->
        drawFill(canvas, decode(context, resId), width, height)
    }
    // The typeface follows the title's own script rather than the app language, so a Latin
    // fallback title still gets the Latin face.
    val isCJK = GridOneTypography.isCjk(layout.title)
    val typeface = if (isCJK) RaceScheduleRenderer.getSourceHanSerifScHeavy(context) else DriverOverviewTextRenderer.getBebasNeue(context)
    drawSceneryTitle(
        canvas = canvas,
        title = layout.title,
        centerX = width / 2f,
        top = 16f * androidScale,
        maxWidth = width.toFloat() - 28f * androidScale,
        maxTextSize = if (isCJK) 26f * androidScale else 34f * androidScale,
        minTextSize = if (isCJK) 11f * androidScale else 14f * androidScale,
        typeface = typeface,
        isCJK = isCJK,
        scale = androidScale
    )
    // When the aspect ratio is known, the foreground spans the full width, is width / aspect tall
    // and is aligned to the bottom. Example: 492 / 2 = 246 px, drawn from y 246 to 492. Without a
    // ratio, it is stretched over the whole bitmap.
    layout.foregroundRes?.let { resId ->
        decode(context, resId)?.let { foreground ->
            layout.foregroundAspectRatio?.let { aspect ->
                val fh = width / aspect
                canvas.drawBitmap(foreground, null, RectF(0f, height - fh, width.toFloat(), height.toFloat()), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            } ?: drawFill(canvas, foreground, width, height)
        }
    }
    // The shade is drawn before the text so the white date and session title sit on the darkened
    // band.
    drawBottomGlass(canvas, width, height, androidScale)
    drawBottomInformation(context, canvas, layout, width, height, androidScale, isCJK = false)
    return bitmap
}


/**
 * Renders the wide widget: a square image panel on the left, as wide as the bitmap is tall, and up
 * to four session rows on the right. scale is the smaller of width/349 and height/164, giving 3 at
 * the default 1047 by 492.
 */
internal fun grandPrixSceneryMediumBitmap(
    context: Context,
    layout: GrandPrixSceneryLayout,
    width: Int = 1047,
    height: Int = 492
): Bitmap {
    val scale = minOf(width.toFloat() / 349f, height.toFloat() / 164f)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val clipPath = Path().apply {
        addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 28f * scale, 28f * scale, Path.Direction.CW)
    }
    canvas.clipPath(clipPath)
    canvas.drawColor(Color.rgb(21, 21, 30))

    val androidAppLang = GridOnePreferences.appLanguage(context)
    // Row text picks its font from the app language preference. The panel title picks its font
    // from the title's own script.
    val isCJK = androidAppLang.startsWith("zh") || androidAppLang.startsWith("ja")
    val bebasNeue = DriverOverviewTextRenderer.getBebasNeue(context)
    val montserratBold = DriverOverviewTextRenderer.getMontserratBold(context)
    val misansBold = ResourcesCompat.getFont(context, R.font.misans_bold)
    ResourcesCompat.getFont(context, R.font.misans_medium)

    val cornerRadius = 16f * scale
    // The radius array runs top-left, top-right, bottom-right, bottom-left as x/y pairs, so only
    // the panel's right corners are rounded here. Its left corners come from the outer clip.
    val imagePath = Path().apply {
        addRoundRect(
            RectF(0f, 0f, height.toFloat(), height.toFloat()),
            floatArrayOf(0f, 0f, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0f, 0f),
            Path.Direction.CW
        )
    }

    // save and restore limit the panel clip to the image layers. Without them, the session rows to
    // the right of the panel would be clipped away.
    canvas.save()
    canvas.clipPath(imagePath)
    // Fills are sized height by height so images cover only the square panel, not the full bitmap
    // width.
    drawFill(canvas, decode(context, R.drawable.widget_small), height, height)
    layout.backgroundRes?.let { resId ->
        drawFill(canvas, decode(context, resId), height, height)
    }
    val isTitleCJK = GridOneTypography.isCjk(layout.title)
    val titleFont = if (isTitleCJK) RaceScheduleRenderer.getSourceHanSerifScHeavy(context) else bebasNeue
    drawSceneryTitle(
        canvas = canvas,
        title = layout.title,
        centerX = height / 2f,
        top = cornerRadius,
        maxWidth = height.toFloat() - 28f * scale,
        maxTextSize = if (isTitleCJK) 26f * scale else 34f * scale,
        minTextSize = if (isTitleCJK) 11f * scale else 14f * scale,
        typeface = titleFont,
        isCJK = isTitleCJK,
        scale = scale
    )
    layout.foregroundRes?.let { resId ->
        decode(context, resId)?.let { foreground ->
            layout.foregroundAspectRatio?.let { aspect ->
                val fh = height.toFloat() / aspect
                // The foreground spans the panel width, which equals height, and is bottom-aligned
                // at height / aspect tall.
                canvas.drawBitmap(foreground, null, RectF(0f, height.toFloat() - fh, height.toFloat(), height.toFloat()), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
            } ?: drawFill(canvas, foreground, height, height)
        }
    }
    canvas.restore()

    // The rows start 22 units right of the panel and keep 16 units of margin on the right.
    val rightAreaX = height + 22f * scale
    val rightAreaW = width.toFloat() - rightAreaX - 16f * scale
    val gap = 9f * scale
    // Centres a block of four 22-unit rows with three 9-unit gaps, raises it 2 units, and keeps at
    // least 14 units of padding. At scale 3 the block is 264 + 81 = 345 px, and (492 − 345) / 2 −
    // 6 = 67.5. The block is always sized for four rows, so fewer sessions start at the same top
    // and leave space below.
    val verticalPadding = Math.max(14f * scale, (height.toFloat() - (4 * 22f * scale + 3 * gap)) / 2f - 2f * scale)

    val visibleSessions = resolveGrandPrixSceneryVisibleSessions(layout.sessions)
    // With no sessions, a localized placeholder is drawn centred in the right area and the
    // function returns early.
    if (visibleSessions.isEmpty()) {
        val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = if (isCJK) misansBold else bebasNeue
            textSize = 12f * scale
            color = Color.argb(128, 255, 255, 255)
        }
        val emptyText = GridOneLocale.localizedContext(context).getString(R.string.widgets_race_scenery_empty_session)
        // Subtracting ascent plus descent from height before halving puts the text's visual middle
        // at the bitmap's vertical centre.
        canvas.drawText(
            emptyText,
            rightAreaX + (rightAreaW - emptyPaint.measureText(emptyText)) / 2f,
            (height.toFloat() - (emptyPaint.fontMetrics.ascent + emptyPaint.fontMetrics.descent)) / 2f,
            emptyPaint
        )
        return bitmap
    }

    // Each row is 22 units tall. It holds a weather icon centred in a 14-unit column, a 16-unit
    // date column with the day above the weekday, then the name and time range in the remaining
    // width.
    visibleSessions.forEachIndexed { index, item ->
        val sessionTop = verticalPadding + index * (22f * scale + gap)
        // Completed sessions are drawn at alpha 89, which is 255 × 0.35 truncated. Other sessions
        // are drawn fully opaque.
        val sessionAlpha = if (item.isCompleted) (255 * 0.35f).toInt() else 255

        item.weatherIcon?.takeIf { it.isNotEmpty() }?.let { icon ->
            val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(sessionAlpha, 255, 255, 255)
                textSize = 11f * scale
            }
            val iconX = rightAreaX + (14f * scale - iconPaint.measureText(icon)) / 2f
            // Subtracting half of ascent plus descent from a centre line centres the glyphs on it.
            // 11 units is the row middle, and 5.5 and 16.5 are the middles of its upper and lower
            // halves.
            val iconY = sessionTop + 11f * scale - (iconPaint.fontMetrics.ascent + iconPaint.fontMetrics.descent) / 2f
            canvas.drawText(icon, iconX, iconY, iconPaint)
        }

        val dateStartX = rightAreaX + 14f * scale + 6f * scale
        val dateFieldWidth = 16f * scale
        val dayNumText = item.dayNumber
        val dayNumPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 10f * scale
            color = Color.argb(sessionAlpha, 255, 255, 255)
        }
        // Day and weekday are each centred inside the 16-unit date column by their measured
        // widths.
        val dayX = dateStartX + (dateFieldWidth - dayNumPaint.measureText(dayNumText)) / 2f
        val dayY = sessionTop + 5.5f * scale - (dayNumPaint.fontMetrics.ascent + dayNumPaint.fontMetrics.descent) / 2f
        canvas.drawText(dayNumText, dayX, dayY, dayNumPaint)

        val weekdayText = item.weekday
        val weekdayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 10f * scale
            color = Color.argb(sessionAlpha, 255, 255, 255)
        }
        val weekdayX = dateStartX + (dateFieldWidth - weekdayPaint.measureText(weekdayText)) / 2f
        val weekdayY = sessionTop + 16.5f * scale - (weekdayPaint.fontMetrics.ascent + weekdayPaint.fontMetrics.descent) / 2f
        canvas.drawText(weekdayText, weekdayX, weekdayY, weekdayPaint)

        val infoStartX = dateStartX + dateFieldWidth + 4f * scale
        // Clamping at zero keeps a very narrow bitmap from giving a negative width to
        // fittedTextPaint.
        val infoMaxWidth = (rightAreaW - (infoStartX - rightAreaX)).coerceAtLeast(0f)

        // The name shrinks toward 7.5 units when it is wider than the space left of the row. The
        // time range uses a floor of 8 units and 90% of the row alpha.
        val fittedNamePaint = fittedTextPaint(
            text = item.name,
            maxWidth = infoMaxWidth,
            maxTextSize = 10f * scale,
            minTextSize = 7.5f * scale,
            typeface = if (isCJK) misansBold else montserratBold,
            color = Color.argb(sessionAlpha, 255, 255, 255)
        )
        val nameY = sessionTop + 5.5f * scale - (fittedNamePaint.fontMetrics.ascent + fittedNamePaint.fontMetrics.descent) / 2f
        canvas.drawText(item.name, infoStartX, nameY, fittedNamePaint)

        val timePaint = fittedTextPaint(
            text = item.timeRange,
            maxWidth = infoMaxWidth,
            maxTextSize = 10f * scale,
            minTextSize = 8f * scale,
            typeface = bebasNeue,
            color = Color.argb((sessionAlpha * 0.9f).toInt(), 255, 255, 255)
        )
        val timeY = sessionTop + 16.5f * scale - (timePaint.fontMetrics.ascent + timePaint.fontMetrics.descent) / 2f
        canvas.drawText(item.timeRange, infoStartX, timeY, timePaint)
    }

    return bitmap
}

/**
 * Renders the tall widget: a full-bleed background, a large title near the top, the foreground,
 * and a frosted card at the bottom with up to four session columns. scale is min(width/349,
 * height/365), giving 3 at the default 1047 by 1095.
 */
internal fun grandPrixSceneryLargeBitmap(
    context: Context,
    layout: GrandPrixSceneryLayout,
    width: Int = 1047,
    height: Int = 1095
): Bitmap {
    val scale = minOf(width.toFloat() / 349f, height.toFloat() / 365f)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    val clipPath = Path().apply {
        addRoundRect(RectF(0f, 0f, width.toFloat(), height.toFloat()), 28f * scale, 28f * scale, Path.Direction.CW)
    }
    canvas.clipPath(clipPath)
    canvas.drawColor(Color.rgb(21, 21, 30))

    drawFill(canvas, decode(context, R.drawable.widget_small), width, height)
    layout.backgroundRes?.let { resId ->
        drawFill(canvas, decode(context, resId), width, height)
    }

    val androidAppLang = GridOnePreferences.appLanguage(context)
    val isCJK = androidAppLang.startsWith("zh") || androidAppLang.startsWith("ja")
    val bebasNeue = DriverOverviewTextRenderer.getBebasNeue(context)

    // Title Rendering
    val isTitleCJK = GridOneTypography.isCjk(layout.title)
    val titleFont = if (isTitleCJK) RaceScheduleRenderer.getSourceHanSerifScHeavy(context) else bebasNeue
    // With the Silverstone background and a Latin title, a fixed two-line title replaces
    // layout.title. Each line is centred in a 77-unit slot, starting 36 units down.
    if (layout.backgroundRes == R.drawable.scenery_silverstone_back && !isTitleCJK) {
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 64f * scale
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }
        val eachLineH = 77f * scale
        val topY = 36f * scale
        // textAlign CENTER makes the x argument the text's centre. The ascent/descent term centres
        // the glyphs vertically inside each slot.
        canvas.drawText("UNITED", width / 2f, topY + eachLineH / 2f - (titlePaint.fontMetrics.ascent + titlePaint.fontMetrics.descent) / 2f, titlePaint)
        canvas.drawText("KINGDOM GP", width / 2f, topY + eachLineH + eachLineH / 2f - (titlePaint.fontMetrics.ascent + titlePaint.fontMetrics.descent) / 2f, titlePaint)
    } else {
        drawSceneryTitle(
            canvas = canvas,
            title = layout.title,
            centerX = width / 2f,
            top = 58f * scale,
            maxWidth = width.toFloat() - 44f * scale,
            maxTextSize = if (isTitleCJK) 52f * scale else 80f * scale,
            minTextSize = if (isTitleCJK) 20f * scale else 28f * scale,
            typeface = titleFont,
            isCJK = isTitleCJK,
            scale = scale
        )
    }

    // Foreground Rendering
    layout.foregroundRes?.let { resId ->
        decode(context, resId)?.let { foreground ->
            layout.foregroundAspectRatio?.let { aspect ->
                val fh = width / aspect
                // As in the small widget, a known aspect ratio gives a full-width, bottom-aligned
                // foreground that is width / aspect tall.
                canvas.drawBitmap(
                    foreground,
                    null,
                    RectF(0f, height - fh, width.toFloat(), height.toFloat()),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
                )
            } ?: drawFill(canvas, foreground, width, height)
        }
    }

    // Schedule card rendering
    val cardWidth = 312f * scale
    val cardHeight = 88f * scale
    // The card is 312 by 88 units, centred horizontally, with its bottom 17 units above the bitmap
    // edge. At scale 3 it is 936 by 264 px at x 55.5, y 780.
    val cardX = (width - cardWidth) / 2f
    val cardY = height - cardHeight - 17f * scale

    val cornerRadius = 20f * scale
    // The glass card crops pixels already drawn into bitmap, so it has to run after the
    // background, title and foreground for those to show through the blur.
    drawSceneryLiquidGlassCard(canvas, bitmap, RectF(cardX, cardY, cardX + cardWidth, cardY + cardHeight), cornerRadius, scale)

    val visibleSessions = resolveGrandPrixSceneryVisibleSessions(layout.sessions)
    // With no sessions, the card shows layout.sessionTitle centred instead. That text is 'NO
    // UPCOMING SESSIONS' only when the layout was built without content.
    if (visibleSessions.isEmpty()) {
        val emptyTitle = layout.sessionTitle
        val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = if (isCJK) ResourcesCompat.getFont(context, R.font.misans_bold) else DriverOverviewTextRenderer.getMontserratBold(context)
            textSize = 11f * scale
            color = Color.argb(166, 255, 255, 255)
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(emptyTitle, cardX + cardWidth / 2f, cardY + cardHeight / 2f - (titlePaint.fontMetrics.ascent + titlePaint.fontMetrics.descent) / 2f, titlePaint)
        return bitmap
    }

    val colCount = visibleSessions.size
    val padding = 16f * scale
    // Columns share the card width minus 16 units of padding on each side. Example: four sessions
    // at scale 3 give (936 − 96) / 4 = 210 px each.
    val colWidth = (cardWidth - padding * 2) / colCount

    val oswaldBold = DriverOverviewTextRenderer.getOswaldBold(context)
    // If a font resource cannot be loaded, the time text falls back to Oswald Bold and CJK names
    // fall back to Montserrat Bold.
    val timeTypeface = runCatching { ResourcesCompat.getFont(context, R.font.oswald_regular) }.getOrNull() ?: oswaldBold
    val montserratBold = DriverOverviewTextRenderer.getMontserratBold(context)
    val nameTypeface = runCatching { ResourcesCompat.getFont(context, R.font.misans_bold) }.getOrNull() ?: montserratBold

    // centerX is each column's left edge, and all text is left-aligned from it. Icon, day and
    // weekday advance rightwards through currentX, while the name and time range start back at
    // centerX.
    visibleSessions.forEachIndexed { index, item ->
        val centerX = cardX + padding + index * colWidth
        val sessionAlpha = if (item.isCompleted) (255 * 0.35f).toInt() else 255
        val iconSize = 13f * scale

        var currentX = centerX

        // 1. Draw Weather Icon
        item.weatherIcon?.takeIf { it.isNotEmpty() }?.let { icon ->
            val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(sessionAlpha, 255, 255, 255)
                textSize = 11f * scale
            }
            val iconY = cardY + 22f * scale - (iconPaint.fontMetrics.ascent + iconPaint.fontMetrics.descent) / 2f
            canvas.drawText(icon, currentX, iconY, iconPaint)
            // currentX skips a 13-unit icon slot plus 4 units, so the day and weekday shift right
            // only when an icon was drawn.
            currentX += iconSize + 4f * scale
        }

        // 2. Draw Day Number
        val dayNumPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = oswaldBold
            textSize = 10f * scale
            color = Color.argb(sessionAlpha, 255, 255, 255)
        }
        val dayY = cardY + 16f * scale - (dayNumPaint.fontMetrics.ascent + dayNumPaint.fontMetrics.descent) / 2f
        canvas.drawText(item.dayNumber, currentX, dayY, dayNumPaint)

        // 3. Draw Weekday
        val weekdayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 9f * scale
            color = Color.argb((sessionAlpha * 0.85f).toInt(), 255, 255, 255)
        }
        val weekY = cardY + 27f * scale - (weekdayPaint.fontMetrics.ascent + weekdayPaint.fontMetrics.descent) / 2f
        canvas.drawText(item.weekday, currentX, weekY, weekdayPaint)

        // Information Slice under Date header
        val timeMaxWidth = colWidth - 4f * scale
        // The name's font follows the item's own script. A live session's name is drawn red and
        // fully opaque, whatever its completed flag.
        val isTitleCJKItem = GridOneTypography.isCjk(item.name)
        val fittedNamePaint = fittedTextPaint(
            text = item.name,
            maxWidth = timeMaxWidth,
            maxTextSize = 10.5f * scale,
            minTextSize = 6.5f * scale,
            typeface = if (isTitleCJKItem) nameTypeface else montserratBold,
            color = if (item.isLive) Color.rgb(255, 59, 48) else Color.argb(sessionAlpha, 255, 255, 255)
        )
        // Text lines sit at 16, 27, 47 and 65 units below the card top for day, weekday, name and
        // time range. The 22-unit line is the icon's.
        val nameY = cardY + 47f * scale - (fittedNamePaint.fontMetrics.ascent + fittedNamePaint.fontMetrics.descent) / 2f
        canvas.drawText(item.name, centerX, nameY, fittedNamePaint)

        val fittedTimePaint = fittedTextPaint(
            text = item.timeRange,
            maxWidth = timeMaxWidth,
            maxTextSize = 9.5f * scale,
            minTextSize = 6.5f * scale,
            typeface = timeTypeface,
            color = Color.argb((sessionAlpha * 0.75f).toInt(), 255, 255, 255)
        )
        // The time range shrinks toward 6.5 units to fit the column width minus 4 units, at 75% of
        // the row alpha.
        val timeY = cardY + 65f * scale - (fittedTimePaint.fontMetrics.ascent + fittedTimePaint.fontMetrics.descent) / 2f
        canvas.drawText(item.timeRange, centerX, timeY, fittedTimePaint)
    }

    return bitmap
}

/**
 * Draws a frosted panel inside rect. The pixels of baseBitmap under rect are cropped, shrunk,
 * box-blurred and stretched back under the rounded clip. A dark vertical tint and a white sheen
 * over the top 24 units follow. A gradient border is stroked last, outside the clip. The canvas
 * draws into baseBitmap itself, so the blur shows whatever was painted before the call.
 */
private fun drawSceneryLiquidGlassCard(
    canvas: Canvas,
    baseBitmap: Bitmap,
    rect: RectF,
    cornerRadius: Float,
    scale: Float
) {
    // Float bounds are truncated and clamped into the bitmap, with at least one pixel of width and
    // height. This keeps the crop region valid even when rect runs past an edge.
    val left = rect.left.toInt().coerceIn(0, baseBitmap.width - 1)
    val top = rect.top.toInt().coerceIn(0, baseBitmap.height - 1)
    val right = rect.right.toInt().coerceIn(left + 1, baseBitmap.width)
    val bottom = rect.bottom.toInt().coerceIn(top + 1, baseBitmap.height)
    val w = right - left
    val h = bottom - top

    val path = Path().apply { addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW) }
    canvas.save()
    canvas.clipPath(path)

    // Regions of 8 pixels or less per side skip the blur and get only the tint. A failed crop
    // skips it the same way.
    if (w > 8 && h > 8) {
        val cropped = runCatching { Bitmap.createBitmap(baseBitmap, left, top, w, h) }.getOrNull()
        if (cropped != null) {
            // Shrinking to a quarter, with at least 8 px per side, cuts the blur work and widens
            // its reach. The 13-pixel window then spans about 52 source pixels. Example: a 936 by
            // 264 card blurs at 234 by 66.
            val scaledW = maxOf(w / 4, 8)
            val scaledH = maxOf(h / 4, 8)
            val scaledSrc = Bitmap.createScaledBitmap(cropped, scaledW, scaledH, true)
            val blurred = fastBoxBlur(scaledSrc, 6)
            canvas.drawBitmap(blurred, null, rect, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
        }
    }

    // The tint runs from alpha 125 at the top to 195 at the bottom, so the lower part of the card,
    // where the time ranges sit, is darker.
    val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f, rect.top, 0f, rect.bottom,
            intArrayOf(Color.argb(125, 20, 26, 38), Color.argb(195, 14, 18, 28)),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
    }
    canvas.drawRect(rect, overlayPaint)

    val headerHeight = 24f * scale
    val headerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f, rect.top, 0f, rect.top + headerHeight,
            intArrayOf(Color.argb(40, 255, 255, 255), Color.TRANSPARENT),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
    }
    canvas.drawRect(rect.left, rect.top, rect.right, rect.top + headerHeight, headerPaint)

    // The clip is removed before the border is stroked so the stroke is not cut to half its width
    // at the rounded edge.
    canvas.restore()

    val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 1f * scale
        shader = LinearGradient(
            0f, rect.top, 0f, rect.bottom,
            intArrayOf(Color.argb(75, 255, 255, 255), Color.argb(25, 255, 255, 255)),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP
        )
    }
    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint)
}

/**
 * Blurs in two passes, horizontal into temp and vertical back into pixels, each averaging 2 ×
 * radius + 1 neighbours per channel. A running sum adds the pixel entering the window and drops
 * the one leaving, so the cost does not grow with radius. Indices are clamped, which repeats edge
 * pixels. A radius below 1 returns src itself, and otherwise a new ARGB_8888 bitmap is returned.
 */
private fun fastBoxBlur(src: Bitmap, radius: Int): Bitmap {
    if (radius < 1) return src
    val w = src.width
    val h = src.height
    val pixels = IntArray(w * h)
    src.getPixels(pixels, 0, w, 0, 0, w, h)
    val temp = IntArray(w * h)

    // Horizontal pass
    for (y in 0 until h) {
        val startY = y * w
        var sumA = 0; var sumR = 0; var sumG = 0; var sumB = 0
        val countDiv = radius * 2 + 1
        // Seeds the window centred on x = 0. Clamping makes the first pixel count radius + 1
        // times.
        for (x in -radius..radius) {
            val p = pixels[startY + x.coerceIn(0, w - 1)]
            // ushr keeps the alpha byte unsigned. shr followed by a 0xFF mask extracts red, green
            // and blue as 0–255.
            sumA += p ushr 24
            sumR += (p shr 16) and 0xFF
            sumG += (p shr 8) and 0xFF
            sumB += p and 0xFF
        }
        for (x in 0 until w) {
            // The average for x is stored before sliding. The window then drops x − radius and
            // adds x + radius + 1. Division is integer, so each channel is truncated. For example,
            // radius 1 sums three values and divides by 3.
            temp[startY + x] = ((sumA / countDiv) shl 24) or ((sumR / countDiv) shl 16) or ((sumG / countDiv) shl 8) or (sumB / countDiv)
            val pLeft = pixels[startY + (x - radius).coerceIn(0, w - 1)]
            val pRight = pixels[startY + (x + radius + 1).coerceIn(0, w - 1)]
            sumA += (pRight ushr 24) - (pLeft ushr 24)
            sumR += ((pRight shr 16) and 0xFF) - ((pLeft shr 16) and 0xFF)
            sumG += ((pRight shr 8) and 0xFF) - ((pLeft shr 8) and 0xFF)
            sumB += (pRight and 0xFF) - (pLeft and 0xFF)
        }
    }

    // Vertical pass
    for (x in 0 until w) {
        // The vertical pass repeats the same running-sum scheme column by column, reading from
        // temp and writing final values into pixels.
        var sumA = 0; var sumR = 0; var sumG = 0; var sumB = 0
        val countDiv = radius * 2 + 1
        for (y in -radius..radius) {
            // Rows are addressed by y × w + x because the arrays are row-major with stride w.
            val p = temp[y.coerceIn(0, h - 1) * w + x]
            sumA += p ushr 24
            sumR += (p shr 16) and 0xFF
            sumG += (p shr 8) and 0xFF
            sumB += p and 0xFF
        }
        for (y in 0 until h) {
            pixels[y * w + x] = ((sumA / countDiv) shl 24) or ((sumR / countDiv) shl 16) or ((sumG / countDiv) shl 8) or (sumB / countDiv)
            val pTop = temp[(y - radius).coerceIn(0, h - 1) * w + x]
            val pBottom = temp[(y + radius + 1).coerceIn(0, h - 1) * w + x]
            sumA += (pBottom ushr 24) - (pTop ushr 24)
            sumR += ((pBottom shr 16) and 0xFF) - ((pTop shr 16) and 0xFF)
            sumG += ((pBottom shr 8) and 0xFF) - ((pTop shr 8) and 0xFF)
            sumB += (pBottom and 0xFF) - (pTop and 0xFF)
        }
    }

    // The result goes into a new bitmap, leaving src's pixels unchanged.
    val result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
    result.setPixels(pixels, 0, w, 0, 0, w, h)
    return result
}


/**
 * Shades the bottom 70 units, going from transparent to alpha 102 at 40% of the band and 179 at
 * the bottom edge. At scale 3 the band is 210 px tall.
 */
private fun drawBottomGlass(canvas: Canvas, width: Int, height: Int, scale: Float) {
    val glassHeight = 70f * scale
    val glassTop = height - glassHeight
    val glassPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f,
            glassTop,
            0f,
            height.toFloat(),
            intArrayOf(Color.TRANSPARENT, Color.argb(102, 0, 0, 0), Color.argb(179, 0, 0, 0)),
            floatArrayOf(0f, 0.4f, 1f),
            Shader.TileMode.CLAMP
        )
    }
    canvas.drawRect(0f, glassTop, width.toFloat(), height.toFloat(), glassPaint)
}

/**
 * Draws two centred rows near the bottom: the weather icon and dateText below, and sessionTitle
 * above. The date baseline is 12 units above the bottom edge, less the date font's descent. The
 * title baseline places its descent 3 units above the date's ascent. The isCJK argument is not
 * read.
 */
private fun drawBottomInformation(
    context: Context,
    canvas: Canvas,
    layout: GrandPrixSceneryLayout,
    width: Int,
    height: Int,
    scale: Float,
    isCJK: Boolean
) {
    val bebasNeue = DriverOverviewTextRenderer.getBebasNeue(context)
    val oswaldBold = DriverOverviewTextRenderer.getOswaldBold(context)
    val sessionSize = 14f * scale
    // The 4-unit gap appears only when both an icon and a date are present, so a lone item stays
    // exactly centred.
    val gap = if (layout.weatherIcon.isNullOrBlank() || layout.dateText.isBlank()) 0f else 4f * scale
    val maxInfoWidth = width - 26f * scale

    val datePaint = fittedTextPaint(
        text = layout.dateText,
        maxWidth = maxInfoWidth,
        maxTextSize = 11f * scale,
        minTextSize = 8f * scale,
        typeface = oswaldBold,
        color = Color.argb(230, 255, 255, 255)
    )
    val weatherPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textSize = 10f * scale
    }
    // A null or blank icon measures as zero width, so the date alone is centred.
    val weatherWidth = layout.weatherIcon?.takeIf { it.isNotBlank() }?.run(weatherPaint::measureText) ?: 0f
    val combinedWidth = weatherWidth + gap + datePaint.measureText(layout.dateText)
    // The icon and date are measured and centred as one group, and the date is drawn after the
    // icon's width plus the gap.
    val startX = (width - combinedWidth) / 2f
    val baseline = height - 12f * scale - datePaint.fontMetrics.descent
    layout.weatherIcon?.takeIf { it.isNotBlank() }?.let { icon ->
        canvas.drawText(icon, startX, baseline, weatherPaint)
    }
    canvas.drawText(layout.dateText, startX + weatherWidth + gap, baseline, datePaint)

    val titlePaint = fittedTextPaint(
        text = layout.sessionTitle,
        maxWidth = maxInfoWidth,
        maxTextSize = sessionSize,
        minTextSize = 9f * scale,
        typeface = bebasNeue,
        color = Color.WHITE
    )
    // ascent is negative, so adding it moves up from the date baseline to the top of the date
    // glyphs.
    val titleBaseline = baseline + datePaint.fontMetrics.ascent - 3f * scale - titlePaint.fontMetrics.descent
    canvas.drawText(layout.sessionTitle, (width - titlePaint.measureText(layout.sessionTitle)) / 2f, titleBaseline, titlePaint)
}

/**
 * Returns a paint at maxTextSize or, when the text is wider than maxWidth, at a size scaled
 * linearly to fit and floored at minTextSize. Example: text 150 px wide at size 30 with maxWidth
 * 100 gives size 20. Empty text keeps maxTextSize.
 */
private fun fittedTextPaint(
    text: String,
    maxWidth: Float,
    maxTextSize: Float,
    minTextSize: Float,
    typeface: Typeface?,
    color: Int
): Paint {
    return Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
        this.color = color
        this.typeface = typeface
        textSize = maxTextSize
        if (text.isNotEmpty() && measureText(text) > maxWidth) {
            textSize = (textSize * maxWidth / measureText(text)).coerceAtLeast(minTextSize)
        }
    }
}

/**
 * BitmapFactory gives null when a resource cannot be decoded. drawFill and the foreground blocks
 * skip a null bitmap.
 */
private fun decode(context: Context, resource: Int): Bitmap? =
    BitmapFactory.decodeResource(context.resources, resource)

/**
 * Stretches the whole bitmap into the rectangle from the origin to width by height, filtered for
 * smooth scaling. A null bitmap draws nothing.
 */
private fun drawFill(canvas: Canvas, bitmap: Bitmap?, width: Int, height: Int) {
    if (bitmap == null) return
    canvas.drawBitmap(bitmap, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
}
