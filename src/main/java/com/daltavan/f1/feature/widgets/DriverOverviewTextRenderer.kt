/*
 * Turns widget strings and one background glow into ARGB_8888 bitmaps that are sized to fit their
 * content. Each render method scales its sp or dp sizes by the display density, clamped to a fixed
 * range, and builds one Paint per text style. It then measures the text to size the bitmap and
 * draws each line with its baseline at minus the ascent, so the glyph box starts at the top edge.
 * Typefaces come from getter methods that load a font resource once and keep it in volatile
 * fields, which every render call reads. Text with CJK ideographs, and for driver names also kana,
 * is drawn with the system bold face instead of the bundled fonts. The methods don't depend on
 * each other's results and can be called in any order.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.res.ResourcesCompat
import com.daltavan.f1.R
import com.daltavan.f1.design.F1EntityCatalog
import java.util.Locale
import kotlin.math.roundToInt

/**
 * A stateless renderer apart from the five cached typefaces. Every call creates and returns a new
 * bitmap that the caller owns.
 */
internal object DriverOverviewTextRenderer {
    @Volatile
    private var cachedTypeface: Typeface? = null

    /**
     * Montserrat Bold cache, filled by getMontserratBold under the same unlocked pattern.
     */
    @Volatile
    private var cachedMontserrat: Typeface? = null

    /**
     * Oswald Bold cache, filled by getOswaldBold.
     */
    @Volatile
    private var cachedOswaldBold: Typeface? = null

    /**
     * Cache for the edosz font resource, filled by getEdoSz.
     */
    @Volatile
    private var cachedEdoSz: Typeface? = null

    /**
     * Cache for the reskagraf font resource, used by the watermark.
     */
    @Volatile
    private var cachedReskagraf: Typeface? = null

    /**
     * Returns the cached face, or loads it. If getFont throws or returns null, DEFAULT_BOLD is
     * stored instead, so a failed load is cached too and is never retried while this object lives.
     */
    fun getBebasNeue(context: Context): Typeface {
        cachedTypeface?.let { return it }
        return (runCatching {
            ResourcesCompat.getFont(context, R.font.bebas_neue_regular)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD).also { cachedTypeface = it }
    }

    /**
     * Same load-once pattern as getBebasNeue. A failed lookup caches DEFAULT_BOLD permanently.
     */
    fun getMontserratBold(context: Context): Typeface {
        cachedMontserrat?.let { return it }
        return (runCatching {
            ResourcesCompat.getFont(context, R.font.montserrat_bold)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD).also { cachedMontserrat = it }
    }

    /**
     * Same load-once pattern. Only renderOswaldMetricPairBitmap uses it here, for the value line.
     */
    fun getOswaldBold(context: Context): Typeface {
        cachedOswaldBold?.let { return it }
        return (runCatching {
            ResourcesCompat.getFont(context, R.font.oswald_bold)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD).also { cachedOswaldBold = it }
    }

    /**
     * Same load-once pattern, with DEFAULT_BOLD as the cached fallback.
     */
    fun getEdoSz(context: Context): Typeface {
        cachedEdoSz?.let { return it }
        return (runCatching {
            ResourcesCompat.getFont(context, R.font.edosz)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD).also { cachedEdoSz = it }
    }

    /**
     * Same load-once pattern. The watermark draws with this face.
     */
    fun getReskagraf(context: Context): Typeface {
        cachedReskagraf?.let { return it }
        return (runCatching {
            ResourcesCompat.getFont(context, R.font.reskagraf)
        }.getOrNull() ?: Typeface.DEFAULT_BOLD).also { cachedReskagraf = it }
    }

    /**
     * Stacks three left-aligned lines: the team name in accentColor, then the given name and
     * family name in white, all in Bebas Neue and uppercased.
     */
    fun renderNameHeaderBitmap(
        context: Context,
        teamName: String,
        givenName: String,
        familyName: String,
        accentColor: Int,
        givenSizeSp: Float = 20f,
        familySizeSp: Float = 20f,
        teamSizeSp: Float = 10f
    ): Bitmap {
        // Uses display density, not the font-scale-aware scaledDensity, and clamps it to 2..3.5. A
        // density of 1.5 renders as 2 and 4.0 as 3.5, so 20sp at density 3 becomes a 60px text
        // size.
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        // Uppercases with Locale.US so the result does not depend on the device locale; a Turkish
        // locale, for example, would turn i into a dotted capital İ.
        val teamDisplay = F1EntityCatalog.teamWidgetDisplayName(teamName = teamName).uppercase(Locale.US)
        val given = givenName.uppercase(Locale.US)
        val family = familyName.uppercase(Locale.US)
        val teamPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = teamSizeSp * densityScale
            color = accentColor
            isDither = true
        }
        val givenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = givenSizeSp * densityScale
            color = Color.WHITE
            isDither = true
        }
        val familyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = familySizeSp * densityScale
            color = Color.WHITE
            isDither = true
        }
        // The bitmap is as wide as the widest of the three lines, plus 2×density. Every line is
        // drawn at x = 0, so all of this slack sits on the right; at density 3 that is 6px.
        val desiredWidth = maxOf(
            teamPaint.measureText(teamDisplay),
            givenPaint.measureText(given),
            familyPaint.measureText(family)
        ) + 2f * densityScale
        val width = desiredWidth.roundToInt().coerceAtLeast(1)
        val teamMetrics = teamPaint.fontMetrics
        val givenMetrics = givenPaint.fontMetrics
        val familyMetrics = familyPaint.fontMetrics
        // Ascent is negative in Paint.FontMetrics, so descent minus ascent gives the full line box
        // height.
        val teamHeight = teamMetrics.descent - teamMetrics.ascent
        val givenHeight = givenMetrics.descent - givenMetrics.ascent
        val familyHeight = familyMetrics.descent - familyMetrics.ascent
        val teamGap = 1f * densityScale
        val gap = 0.5f * densityScale
        // The height is the sum of the three line boxes and the two gaps, with no top or bottom
        // padding. The coerceAtLeast(1) guards createBitmap, which rejects a zero size.
        val height = (teamHeight + teamGap + givenHeight + gap + familyHeight)
            .roundToInt()
            .coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).apply {
            // Putting the first baseline at -ascent places the top of the team line's box exactly
            // at y = 0.
            val teamBaseline = -teamMetrics.ascent
            drawText(teamDisplay, 0f, teamBaseline, teamPaint)
            // Each following baseline is the previous baseline plus its descent, plus the gap,
            // minus the next line's ascent. With a team ascent of -30, descent 8, a gap of 3 and a
            // given-name ascent of -60, the team baseline is 30 and the given-name baseline is
            // 30+8+3+60 = 101.
            val givenBaseline = teamBaseline + teamMetrics.descent + teamGap - givenMetrics.ascent
            drawText(given, 0f, givenBaseline, givenPaint)
            val baseline = givenBaseline + givenMetrics.descent + gap - familyMetrics.ascent
            drawText(family, 0f, baseline, familyPaint)
        }
        return bitmap
    }

    /**
     * Returns true as soon as any UTF-16 char falls in CJK Unified Ideographs (4E00–9FFF) or
     * Extension A (3400–4DBF). An empty string returns false. Ideographs outside the BMP are
     * surrogate pairs, and no single char of a pair falls in these ranges.
     */
    fun isCjk(text: String): Boolean {
        text.forEach { ch ->
            if (
                (ch in '\u4E00'..'\u9FFF') ||
                (ch in '\u3400'..'\u4DBF')
            ) return true
        }
        return false
    }

    /**
     * Draws a value line above a smaller label line, in Bebas Neue. Both lines share one
     * horizontal anchor set by align.
     */
    fun renderMetricPairBitmap(
        context: Context,
        value: String,
        label: String,
        valueSizeSp: Float,
        labelSizeSp: Float,
        align: Paint.Align = Paint.Align.LEFT,
        valueColor: Int = Color.WHITE,
        labelAlpha: Float = 0.8f
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val valueDisplay = value.uppercase(Locale.US)
        // 标签本地化：将中文标签映射为英文缩写，其余转大写
        val labelDisplay = when {
            // Each equals call ignores case, so "pos", "Pos" and "名次" all become "POS". Any other
            // label is just uppercased.
            label.equals("排名", true) || label.equals("名次", true) || label.equals("POS", true) -> "POS"
            label.equals("积分", true) || label.equals("PTS", true) -> "PTS"
            label.equals("分站冠军", true) || label.equals("胜场", true) || label.equals("获胜", true) || label.equals("WINS", true) -> "WINS"
            label.equals("领奖台", true) || label.equals("PODIUMS", true) -> "PODIUMS"
            label.equals("杆位", true) || label.equals("POLES", true) -> "POLES"
            else -> label.uppercase(Locale.US)
        }
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The CJK test runs on the uppercased value; uppercasing leaves ideographs unchanged.
            // Only the value paint can switch to the system bold face, and the label paint always
            // keeps Bebas Neue.
            this.typeface = if (isCjk(valueDisplay)) Typeface.DEFAULT_BOLD else typeface
            this.textSize = valueSizeSp * densityScale
            this.color = valueColor
            textAlign = align
            isDither = true
        }
        // Converts the 0..1 label opacity to an alpha byte: the default 0.8 gives 204, and an
        // input of 1.5 gives 383, which is clamped to 255.
        val labelAlphaInt = (255 * labelAlpha).roundToInt().coerceIn(0, 255)
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = labelSizeSp * densityScale
            color = Color.argb(labelAlphaInt, 255, 255, 255)
            textAlign = align
            isDither = true
        }
        val gap = 0.5f * densityScale
        val horizontalPadding = 1f * densityScale
        val contentWidth = maxOf(valuePaint.measureText(valueDisplay), labelPaint.measureText(labelDisplay))
        // The width is the wider of the two lines plus 1×density of padding on each side. Which
        // side the padding ends up on depends on the anchor chosen below.
        val width = (contentWidth + horizontalPadding * 2f).roundToInt().coerceAtLeast(1)
        val valueMetrics = valuePaint.fontMetrics
        val labelMetrics = labelPaint.fontMetrics
        val valueHeight = valueMetrics.descent - valueMetrics.ascent
        val labelHeight = labelMetrics.descent - labelMetrics.ascent
        val bitmap = Bitmap.createBitmap(
            width,
            (valueHeight + gap + labelHeight).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        android.graphics.Canvas(bitmap).apply {
            // With textAlign set on both paints, x is the anchor. LEFT starts the text at 0,
            // leaving all padding on the right. CENTER at width/2 centres it. RIGHT at width ends
            // the text at the right edge, leaving the padding on the left.
            val x = when (align) {
                Paint.Align.LEFT -> 0f
                Paint.Align.CENTER -> width / 2f
                Paint.Align.RIGHT -> width.toFloat()
            }
            val baseline = -valueMetrics.ascent
            drawText(valueDisplay, x, baseline, valuePaint)
            // The label baseline uses the same stacking formula as the name header: value baseline
            // + value descent + gap − label ascent.
            drawText(labelDisplay, x, baseline + valueMetrics.descent + gap - labelMetrics.ascent, labelPaint)
        }
        return bitmap
    }

    /**
     * Same layout as renderMetricPairBitmap, but the value uses Oswald Bold and the label Bebas
     * Neue. The label is only uppercased, with no mapping, and the label colour is taken as given,
     * with no alpha scaling. There is no CJK font switch.
     */
    fun renderOswaldMetricPairBitmap(
        context: Context,
        value: String,
        label: String,
        valueSizeSp: Float = 21f,
        labelSizeSp: Float = 10f,
        align: Paint.Align = Paint.Align.LEFT,
        valueColor: Int = Color.WHITE,
        labelColor: Int = Color.WHITE
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val oswaldBold = getOswaldBold(context)
        val bebasNeue = getBebasNeue(context)
        val valueDisplay = value.uppercase(Locale.US)
        val labelDisplay = label.uppercase(Locale.US)
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = oswaldBold
            textSize = valueSizeSp * densityScale
            color = valueColor
            textAlign = align
            isDither = true
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = labelSizeSp * densityScale
            color = labelColor
            textAlign = align
            isDither = true
        }
        // The gap is zero, so the label's ascent begins right at the value's descent.
        val gap = 0f * densityScale
        val horizontalPadding = 1f * densityScale
        val contentWidth = maxOf(valuePaint.measureText(valueDisplay), labelPaint.measureText(labelDisplay))
        val width = (contentWidth + horizontalPadding * 2f).roundToInt().coerceAtLeast(1)
        val valueMetrics = valuePaint.fontMetrics
        val labelMetrics = labelPaint.fontMetrics
        val valueHeight = valueMetrics.descent - valueMetrics.ascent
        val labelHeight = labelMetrics.descent - labelMetrics.ascent
        val bitmap = Bitmap.createBitmap(
            width,
            (valueHeight + gap + labelHeight).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        android.graphics.Canvas(bitmap).apply {
            val x = when (align) {
                Paint.Align.LEFT -> 0f
                Paint.Align.CENTER -> width / 2f
                Paint.Align.RIGHT -> width.toFloat()
            }
            val baseline = -valueMetrics.ascent
            drawText(valueDisplay, x, baseline, valuePaint)
            drawText(labelDisplay, x, baseline + valueMetrics.descent + gap - labelMetrics.ascent, labelPaint)
        }
        return bitmap
    }

    /**
     * Draws one line of text. The bitmap is exactly one line box tall, with horizontal padding
     * only.
     */
    fun renderSingleTextBitmap(
        context: Context,
        text: String,
        textSizeSp: Float,
        textColor: Int = Color.WHITE,
        align: Paint.Align = Paint.Align.LEFT
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        // CJK text is left as-is and drawn with the system bold face. Any other text is uppercased
        // and drawn with Bebas Neue. Both choices use the same isCjk test on the original text.
        val display = if (isCjk(text)) text else text.uppercase(Locale.US)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = if (isCjk(text)) Typeface.DEFAULT_BOLD else typeface
            this.textSize = textSizeSp * densityScale
            color = textColor
            this.textAlign = align
            isDither = true
        }
        val horizontalPadding = 1f * densityScale
        val width = (paint.measureText(display) + horizontalPadding * 2f).roundToInt().coerceAtLeast(1)
        val metrics = paint.fontMetrics
        val height = (metrics.descent - metrics.ascent).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).drawText(
            display,
            when (align) {
                Paint.Align.LEFT -> 0f
                Paint.Align.CENTER -> width / 2f
                Paint.Align.RIGHT -> width.toFloat()
            },
            -metrics.ascent,
            paint
        )
        return bitmap
    }

    /**
     * Extends the CJK test with Hiragana and Katakana (3040–30FF), Katakana Phonetic Extensions
     * (31F0–31FF) and halfwidth Katakana (FF66–FF9F). A name with any such char is drawn with the
     * system font.
     */
    internal fun usesSystemFontForDriverName(text: String): Boolean {
        if (isCjk(text)) return true
        return text.any { ch ->
            (ch in '\u3040'..'\u30FF') ||
                (ch in '\u31F0'..'\u31FF') ||
                (ch in '\uFF66'..'\uFF9F')
        }
    }

    /**
     * Single-line renderer for driver names in Montserrat Bold. Unlike the Bebas Neue renderers,
     * it never uppercases the text.
     */
    fun renderMontserratTextBitmap(
        context: Context,
        text: String,
        textSizeSp: Float,
        textColor: Int = Color.WHITE,
        align: Paint.Align = Paint.Align.LEFT
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val useSystemFont = usesSystemFontForDriverName(text)
        val typeface = if (useSystemFont) {
            Typeface.DEFAULT_BOLD
        } else {
            getMontserratBold(context)
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = textSizeSp * densityScale
            color = textColor
            this.textAlign = align
            isDither = true
            if (useSystemFont) {
                // For system-font text, sets the paint's text locale to the first configured
                // locale. Paint uses textLocale to choose between regional glyph forms of shared
                // Han characters. The ?.let skips the assignment if that lookup yields null.
                context.resources.configuration.locales[0]?.let { textLocale = it }
            }
        }
        val horizontalPadding = 1f * densityScale
        val width = (paint.measureText(text) + horizontalPadding * 2f)
            .roundToInt()
            .coerceAtLeast(1)
        val metrics = paint.fontMetrics
        val height = (metrics.descent - metrics.ascent)
            .roundToInt()
            .coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).drawText(
            text,
            when (align) {
                Paint.Align.LEFT -> 0f
                Paint.Align.CENTER -> width / 2f
                Paint.Align.RIGHT -> width.toFloat()
            },
            -metrics.ascent,
            paint
        )
        return bitmap
    }

    /**
     * Centres uppercased text both ways in a bitmap one line box tall, placing it by glyph ink
     * bounds rather than by font metrics.
     */
    fun renderCapsuleNumberBitmap(
        context: Context,
        text: String,
        textSizeSp: Float = 12f,
        textColor: Int = Color.WHITE
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val display = text.uppercase(Locale.US)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = textSizeSp * densityScale
            color = textColor
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val horizontalPadding = 1f * densityScale
        val width = (paint.measureText(display) + horizontalPadding * 2f).roundToInt().coerceAtLeast(1)
        val metrics = paint.fontMetrics
        val height = (metrics.descent - metrics.ascent).roundToInt().coerceAtLeast(1)
        val bounds = Rect()
        paint.getTextBounds(display, 0, display.length, bounds)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).drawText(
            display,
            width / 2f,
            height / 2f - (bounds.top + bounds.bottom) / 2f,
            paint
        )
        return bitmap
    }

    /**
     * Right-aligns a points value above a smaller label. Neither string is uppercased.
     */
    fun renderPointsPtsColumnBitmap(
        context: Context,
        points: String,
        ptsLabel: String = "PTS",
        pointsSizeSp: Float = 10f,
        labelSizeSp: Float = 7f,
        textColor: Int = Color.WHITE
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val pointsPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = pointsSizeSp * densityScale
            color = textColor
            textAlign = Paint.Align.RIGHT
            isDither = true
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = labelSizeSp * densityScale
            color = textColor
            textAlign = Paint.Align.RIGHT
            isDither = true
        }
        val gap = 0.5f * densityScale
        val horizontalPadding = 1f * densityScale
        val contentWidth = maxOf(pointsPaint.measureText(points), labelPaint.measureText(ptsLabel))
        val width = (contentWidth + horizontalPadding * 2f).roundToInt().coerceAtLeast(1)
        val pointsMetrics = pointsPaint.fontMetrics
        val labelMetrics = labelPaint.fontMetrics
        val pointsHeight = pointsMetrics.descent - pointsMetrics.ascent
        val labelHeight = labelMetrics.descent - labelMetrics.ascent
        val bitmap = Bitmap.createBitmap(
            width,
            (pointsHeight + gap + labelHeight).roundToInt().coerceAtLeast(1),
            Bitmap.Config.ARGB_8888
        )
        android.graphics.Canvas(bitmap).apply {
            // Anchoring at x = width with RIGHT alignment puts both lines' right edges at the
            // bitmap edge, so the 2×padding all lies on the left.
            val x = width.toFloat()
            val baseline = -pointsMetrics.ascent
            drawText(points, x, baseline, pointsPaint)
            drawText(ptsLabel, x, baseline + pointsMetrics.descent + gap - labelMetrics.ascent, labelPaint)
        }
        return bitmap
    }

    /**
     * Draws the points and then the label on one shared baseline. The label is white at alpha 153,
     * which is 60%.
     */
    fun renderPointsPtsRowBitmap(
        context: Context,
        points: String,
        ptsLabel: String = "PTS",
        pointsSizeSp: Float = 10f,
        labelSizeSp: Float = 7f
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val pointsPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = pointsSizeSp * densityScale
            color = Color.WHITE
            isDither = true
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = labelSizeSp * densityScale
            color = Color.argb(153, 255, 255, 255)
            isDither = true
        }
        val gap = 2f * densityScale
        val horizontalPadding = 1f * densityScale
        // The width is the points width, plus the gap, plus the label width, plus padding on both
        // sides. Only the right-hand padding stays empty, because drawing starts at x = 0.
        val width = (pointsPaint.measureText(points) + gap + labelPaint.measureText(ptsLabel) +
            horizontalPadding * 2f
            ).roundToInt().coerceAtLeast(1)
        val metrics = pointsPaint.fontMetrics
        // The height comes from the points paint alone, so the label fits only while labelSizeSp
        // stays at or below pointsSizeSp, as the 10/7 defaults do.
        val height = (metrics.descent - metrics.ascent).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).apply {
            val baseline = -metrics.ascent
            drawText(points, 0f, baseline, pointsPaint)
            // The label starts one gap after the points' advance width. The measurement is
            // repeated here rather than taken from the width sum.
            drawText(ptsLabel, pointsPaint.measureText(points) + gap, baseline, labelPaint)
        }
        return bitmap
    }

    /**
     * Draws the percent string at 24sp. The 2×density extra space is added to both width and
     * height, and since the text is drawn at the top-left, it lies on the right and bottom.
     */
    fun renderSeasonProgressPercentBitmap(
        context: Context,
        percentText: String
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 24f * densityScale
            color = Color.WHITE
            isDither = true
        }
        val textWidth = paint.measureText(percentText)
        val metrics = paint.fontMetrics
        val extraSpace = 2f * densityScale
        val width = (textWidth + extraSpace).roundToInt().coerceAtLeast(1)
        val height = ((metrics.descent - metrics.ascent) + extraSpace).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).drawText(
            percentText,
            0f,
            -metrics.ascent,
            paint
        )
        return bitmap
    }

    /**
     * Draws a Grand Prix title in one line if it fits within maxWidthDp. Otherwise it splits the
     * title into two lines and may shrink the text size.
     */
    fun renderSeasonProgressTitleBitmap(
        context: Context,
        title: String,
        maxWidthDp: Float = 80f
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        // GP 名称缩写：替换 "Grand Prix" 为 "GP"
        val display = ClassicScheduleRenderer.resolveGrandPrixName(title, lang = "en")
            .replace("Grand Prix", "GP", ignoreCase = true)
            .trim()
            .uppercase(Locale.US)
        // The maximum width is converted with the same clamped density as the text size, so the
        // limit scales with the font: 80dp at density 3 is 240px.
        val maxWidthPx = maxWidthDp * densityScale
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 11.5f * densityScale
            color = Color.argb(217, 255, 255, 255)
            isDither = true
        }

        // 先尝试单行放得下
        val singleWidth = paint.measureText(display)
        // Fitting path: a single line, with 2×density of extra space on the right and bottom, as
        // in the percent bitmap.
        if (singleWidth <= maxWidthPx) {
            val metrics = paint.fontMetrics
            val extraSpace = 2f * densityScale
            val width = (singleWidth + extraSpace).roundToInt().coerceAtLeast(1)
            val height = ((metrics.descent - metrics.ascent) + extraSpace).roundToInt().coerceAtLeast(1)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            android.graphics.Canvas(bitmap).drawText(
                display,
                0f,
                -metrics.ascent,
                paint
            )
            return bitmap
        }

        // 按单词拆成两行
        val words = display.split(" ")
        val lines: List<String>
        // A title with no space stays on one line, and only the shrink step below can narrow it.
        if (words.size <= 1) {
            lines = listOf(display)
        } else {
            // With three or more words ending in GP, only GP goes to the second line, so "ABU
            // DHABI GP" gives "ABU DHABI" / "GP". A two-word title falls to the halving branch,
            // which also puts the second word alone below.
            val splitIndex = if (words.last().equals("GP", ignoreCase = true) && words.size > 2) {
                words.size - 1  // 最后一个词是 "GP"，作为第二行
            } else {
                // Otherwise the first line gets the smaller half: 4 words split 2/2 and 5 words
                // split 2/3.
                maxOf(1, words.size / 2)
            }
            lines = listOf(
                words.take(splitIndex).joinToString(" "),
                words.drop(splitIndex).joinToString(" ")
            )
        }

        // 如果某行太宽，缩小字号使其适应（最多缩到 0.7 倍）
        val maxWordWidth = lines.maxOf { paint.measureText(it) }
        // Shrinks the font so that the widest line fits, but never below 70%. A limit of 240px
        // against a 300px line gives 0.8, while against a 400px line it gives 0.6, which is raised
        // to 0.7, and the line then stays wider than the limit.
        if (maxWordWidth > maxWidthPx) {
            val scale = (maxWidthPx / maxWordWidth).coerceAtLeast(0.7f)
            paint.textSize *= scale
        }

        // The metrics are read after the optional shrink, so the line height and the widths below
        // follow the reduced size. The bitmap is sized to the measured lines, so text that still
        // exceeds the limit makes a wider bitmap rather than being clipped.
        val metrics = paint.fontMetrics
        val lineHeight = metrics.descent - metrics.ascent
        val lineSpacingPx = 1f * densityScale
        val extraSpace = 2f * densityScale
        val totalWidth = lines.maxOf { paint.measureText(it) } + extraSpace
        // For n lines: n line boxes, n−1 spacings and one 2×density extra. Two lines give
        // 2×lineHeight + 1×density + 2×density.
        val totalHeight = (lineHeight * lines.size) + (lineSpacingPx * (lines.size - 1)) + extraSpace
        val width = totalWidth.roundToInt().coerceAtLeast(1)
        val height = totalHeight.roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        // The first baseline is placed at -ascent. Each following line moves down by one line box
        // plus the spacing.
        var currentY = -metrics.ascent
        lines.forEach { line ->
            canvas.drawText(line, 0f, currentY, paint)
            currentY += lineHeight + lineSpacingPx
        }
        return bitmap
    }

    /**
     * Draws "completed/total" with the total part in a smaller, dimmer paint (alpha 140, about
     * 55%). When totalRounds is zero or negative it shows "--" and no total part.
     */
    fun renderSeasonProgressRoundsBitmap(
        context: Context,
        completedRounds: Int,
        totalRounds: Int
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val completedStr = if (totalRounds > 0) completedRounds.toString() else "--"
        val totalStr = if (totalRounds > 0) "/$totalRounds" else ""
        val completedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 15f * densityScale
            color = Color.WHITE
            isDither = true
        }
        val totalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 11f * densityScale
            color = Color.argb(140, 255, 255, 255)
            isDither = true
        }
        val completedWidth = completedPaint.measureText(completedStr)
        val extraSpace = 2f * densityScale
        val totalWidth = if (totalStr.isNotEmpty()) {
            totalPaint.measureText(totalStr) + extraSpace
        } else {
            0f
        }
        // The width is the completed text, plus the total text and its leading gap when present,
        // plus a final 2×density extra. For "5/24" the total text starts at completedWidth +
        // extraSpace.
        val totalBitmapWidth = (completedWidth + totalWidth + extraSpace).roundToInt().coerceAtLeast(1)
        val metrics = completedPaint.fontMetrics
        // The height and the shared baseline come from the larger 15sp paint, so the 11sp total
        // text sits on the same baseline within that box.
        val height = ((metrics.descent - metrics.ascent) + extraSpace).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(totalBitmapWidth, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).apply {
            val baseline = -metrics.ascent
            drawText(completedStr, 0f, baseline, completedPaint)
            if (totalStr.isNotEmpty()) {
                drawText(totalStr, completedWidth + extraSpace, baseline, totalPaint)
            }
        }
        return bitmap
    }

    fun renderSeasonProgressLabelBitmap(
        context: Context,
        label: String
    ): Bitmap {
        // Draws a fixed uppercase caption at 9.5sp in white at alpha 179, about 70%, with the
        // usual 2×density extra space on the right and bottom.
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val display = "COMPLETED"
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 9.5f * densityScale
            color = Color.argb(179, 255, 255, 255)
            isDither = true
        }
        val textWidth = paint.measureText(display)
        val metrics = paint.fontMetrics
        val extraSpace = 2f * densityScale
        val width = (textWidth + extraSpace).roundToInt().coerceAtLeast(1)
        val height = ((metrics.descent - metrics.ascent) + extraSpace).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).drawText(
            display,
            0f,
            -metrics.ascent,
            paint
        )
        return bitmap
    }

    // ── Medium size independent text bitmaps ──

    fun renderSeasonProgressMediumBackground(
        context: Context,
        glowColor: Int,
        widthDp: Float = 349f,
        heightDp: Float = 164f,
    ): Bitmap {
        // The background allows density down to 1.5, unlike the text bitmaps' minimum of 2. At
        // density 3 the default 349×164dp gives a 1047×492px bitmap.
        val densityScale = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val width = (widthDp * densityScale).roundToInt().coerceAtLeast(1)
        val height = (heightDp * densityScale).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        canvas.drawColor(Color.BLACK)

        // The glow centre is at half of the default 349dp width and 8.5dp above the top edge, so
        // only the lower part of the oval falls inside the bitmap. These positions are fixed dp
        // values and do not follow widthDp or heightDp.
        val cx = 174.5f * densityScale
        val cy = -8.5f * densityScale
        val ovalHalfW = 96.5f * densityScale
        val ovalHalfH = 81.5f * densityScale
        // The gradient is built as a circle of the larger half-axis, 96.5dp, and squashed into the
        // oval by the local matrix below.
        val radius = maxOf(ovalHalfW, ovalHalfH).coerceAtLeast(1f)

        val cr = Color.red(glowColor)
        val cg = Color.green(glowColor)
        val cb = Color.blue(glowColor)

        // Moves a channel toward 255 by the fraction t. For c = 100 and t = 0.35 this is 100 +
        // 155×0.35 = 154.25, which rounds to 154.
        fun lighten(c: Int, t: Float): Int {
            val cFl = c.toFloat()
            val gapToWhite = 255 - c
            return (cFl + gapToWhite * t).roundToInt().coerceIn(0, 255)
        }

        val colorCenter = Color.argb(
            255,
            lighten(cr, 0.35f),
            lighten(cg, 0.35f),
            lighten(cb, 0.35f)
        )
        val crFl = cr.toFloat()
        val invR = 255 - cr
        val cgFl = cg.toFloat()
        val invG = 255 - cg
        val cbFl = cb.toFloat()
        val invB = 255 - cb
        // The first middle stop is the glow colour lightened 15% toward white, at alpha 0.85×255 =
        // 216.75, which rounds to 217. The next stops use the raw colour at alpha 153 and 46, and
        // the edge is fully transparent.
        val colorMid1 = Color.argb(0.85f.let { 255 * it }.roundToInt(), crFl.plus(invR * 0.15f).roundToInt().coerceIn(0, 255), cgFl.plus(invG * 0.15f).roundToInt().coerceIn(0, 255), cbFl.plus(invB * 0.15f).roundToInt().coerceIn(0, 255))
        val colorMid2 = Color.argb(0.6f.let { 255 * it }.roundToInt(), cr, cg, cb)
        val colorMid3 = Color.argb(0.18f.let { 255 * it }.roundToInt(), cr, cg, cb)
        val colorEdge = Color.argb(0, cr, cg, cb)

        // The colour stops fall at 0, 0.25, 0.55, 0.85 and 1 of the radius. CLAMP keeps the
        // transparent edge colour beyond the radius.
        val shader = RadialGradient(
            cx, cy, radius,
            intArrayOf(colorCenter, colorMid1, colorMid2, colorMid3, colorEdge),
            floatArrayOf(0f, 0.25f, 0.55f, 0.85f, 1f),
            Shader.TileMode.CLAMP
        )
        // Scaling about (cx, cy) keeps the x axis at 96.5/96.5 = 1 and shrinks the y axis by
        // 81.5/96.5 ≈ 0.845. This turns the circular gradient into an ellipse that matches the
        // oval drawn below.
        val matrix = Matrix().apply {
            postScale(ovalHalfW / radius, ovalHalfH / radius, cx, cy)
        }
        shader.setLocalMatrix(matrix)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            setShader(shader)
            isDither = true
        }
        // The oval's bounds are exactly the gradient's scaled extent, so the fade reaches full
        // transparency at the oval's rim.
        canvas.drawOval(
            cx - ovalHalfW, cy - ovalHalfH,
            cx + ovalHalfW, cy + ovalHalfH,
            paint
        )
        return bitmap
    }

    /**
     * Applies the same name processing as the small title: resolve, abbreviate "Grand Prix" to GP,
     * trim, uppercase. It draws one 25sp line with no wrapping or shrinking.
     */
    fun renderSeasonProgressMediumGpTitleBitmap(
        context: Context,
        gpName: String,
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val display = ClassicScheduleRenderer.resolveGrandPrixName(gpName, lang = "en")
            .replace("Grand Prix", "GP", ignoreCase = true)
            .trim()
            .uppercase(Locale.US)
        val typeface = getBebasNeue(context)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 25f * densityScale
            color = Color.WHITE
            isDither = true
        }
        val textWidth = paint.measureText(display)
        val metrics = paint.fontMetrics
        val extraSpace = 2f * densityScale
        val width = (textWidth + extraSpace).roundToInt().coerceAtLeast(1)
        val height = ((metrics.descent - metrics.ascent) + extraSpace).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).drawText(
            display,
            0f,
            -metrics.ascent,
            paint
        )
        return bitmap
    }

    /**
     * Same layout and "--" fallback as renderSeasonProgressRoundsBitmap, at 17/13sp with both
     * parts in opaque white.
     */
    fun renderSeasonProgressMediumCountsBitmap(
        context: Context,
        completedRounds: Int,
        totalRounds: Int,
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val completedStr = if (totalRounds > 0) completedRounds.toString() else "--"
        val totalStr = if (totalRounds > 0) "/$totalRounds" else ""
        val completedPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 17f * densityScale
            color = Color.WHITE
            isDither = true
        }
        val totalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 13f * densityScale
            color = Color.WHITE
            isDither = true
        }
        val completedWidth = completedPaint.measureText(completedStr)
        val extraSpace = 2f * densityScale
        val totalWidth = if (totalStr.isNotEmpty()) {
            totalPaint.measureText(totalStr) + extraSpace
        } else {
            0f
        }
        val totalBitmapWidth = (completedWidth + totalWidth + extraSpace).roundToInt().coerceAtLeast(1)
        val metrics = completedPaint.fontMetrics
        val height = ((metrics.descent - metrics.ascent) + extraSpace).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(totalBitmapWidth, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).apply {
            val baseline = -metrics.ascent
            drawText(completedStr, 0f, baseline, completedPaint)
            if (totalStr.isNotEmpty()) {
                drawText(totalStr, completedWidth + extraSpace, baseline, totalPaint)
            }
        }
        return bitmap
    }

    /**
     * Larger variant of the percent bitmap: 30sp, with the same 2×density extra on the right and
     * bottom.
     */
    fun renderSeasonProgressMediumPercentBitmap(
        context: Context,
        percentText: String,
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 30f * densityScale
            color = Color.WHITE
            isDither = true
        }
        val textWidth = paint.measureText(percentText)
        val metrics = paint.fontMetrics
        val extraSpace = 2f * densityScale
        val width = (textWidth + extraSpace).roundToInt().coerceAtLeast(1)
        val height = ((metrics.descent - metrics.ascent) + extraSpace).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).drawText(
            percentText,
            0f,
            -metrics.ascent,
            paint
        )
        return bitmap
    }

    fun renderSeasonProgressMediumLabelBitmap(
        context: Context,
        label: String,
    ): Bitmap {
        // Larger-layout caption: the same fixed text as the small label, at 9sp in opaque white.
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val display = "COMPLETED"
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = 9f * densityScale
            color = Color.WHITE
            isDither = true
        }
        val textWidth = paint.measureText(display)
        val metrics = paint.fontMetrics
        val extraSpace = 2f * densityScale
        val width = (textWidth + extraSpace).roundToInt().coerceAtLeast(1)
        val height = ((metrics.descent - metrics.ascent) + extraSpace).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).drawText(
            display,
            0f,
            -metrics.ascent,
            paint
        )
        return bitmap
    }

    /** 水印渲染密度：将设备密度限制在 1 与 maxDensity（至少为 1）之间。 */
    internal fun watermarkRenderDensity(deviceDensity: Float, maxDensity: Float = 1.5f): Float {
        // Raising maxDensity to at least 1 keeps coerceIn's minimum from passing its maximum,
        // which would throw. A device density of 3.0 gives 1.5, 0.75 gives 1, and a maxDensity of
        // 0.5 always gives 1.
        return deviceDensity.coerceIn(1f, maxDensity.coerceAtLeast(1f))
    }

    /**
     * 渲染大尺寸水印位图
     *
     * @param text 水印文字（多行用 \n 分隔）
     * @param cardWidthDp 卡片宽度 dp
     * @param cardHeightDp 卡片高度 dp
     * @param centerXDp 水印中心 X 坐标 dp
     * @param centerYDp 水印中心 Y 坐标 dp
     * @param sizeSp 文字大小 sp（转换为像素）
     * @param rotationDeg 旋转角度
     * @param opacity 不透明度 0f~1f
     * @return 带旋转水印文字的 Bitmap
     */
    fun renderWatermarkBitmap(
        context: Context,
        text: String,
        cardWidthDp: Float = 164f,
        cardHeightDp: Float = 164f,
        centerXDp: Float = 76f,
        centerYDp: Float = 85f,
        sizeSp: Float = 110f,
        rotationDeg: Float = -17.37f,
        opacity: Float = 0.10f,
        maxTextWidthDp: Float? = null,
        maxDensity: Float = 1.5f,
    ): Bitmap {
        // The capped density shrinks both the bitmap and the text together. A 164dp card at
        // density 1.5 is 246px square whatever the device density.
        val density = watermarkRenderDensity(context.resources.displayMetrics.density, maxDensity)
        val widthPx = (cardWidthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (cardHeightDp * density).roundToInt().coerceAtLeast(1)
        val typeface = getReskagraf(context)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            textSize = sizeSp * density
            color = Color.WHITE
            // Alpha is set after color, because setting color also replaces the alpha. The default
            // 0.10 gives 25.5, which rounds to 26.
            alpha = (255 * opacity).roundToInt().coerceIn(0, 255)
            textAlign = Paint.Align.CENTER
        }
        // lines() splits on \n, \r\n and \r. Empty text still yields one empty line, so the maxOf
        // below has an element.
        val lines = text.lines()
        // Shrinks the text in proportion so that the widest line fits maxTextWidthDp. Unlike the
        // title renderer, there is no lower bound on the scale.
        if (maxTextWidthDp != null) {
            val maxWidth = lines.maxOf { paint.measureText(it) }
            val maxWidthPx = maxTextWidthDp * density
            if (maxWidth > maxWidthPx) {
                paint.textSize *= (maxWidthPx / maxWidth)
            }
        }
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        // Moves the origin to the watermark centre and rotates about it, so each line is drawn
        // centred at x = 0 in the rotated frame. The restore undoes this for the bitmap's canvas.
        canvas.save()
        canvas.translate(centerXDp * density, centerYDp * density)
        canvas.rotate(rotationDeg)

        // The line height is read after any shrink, so it matches the size used to draw.
        val lineHeight = paint.descent() - paint.ascent()
        val totalHeight = lineHeight * (lines.size - 1)
        // Centres the whole block of lines on the origin. With ascent −100, descent 20, two lines
        // and a line height of 120, startY = −(−80 + 120)/2 = −20. The baselines at −20 and 100
        // give a box from −120 to 120.
        val startY = -(paint.descent() + paint.ascent() + totalHeight) / 2f
        lines.forEachIndexed { index, line ->
            canvas.drawText(line, 0f, startY + index * lineHeight, paint)
        }

        canvas.restore()
        return bitmap
    }

    // ── Stroked single text bitmap (bitmap approach for text with outline) ──

    fun renderStrokedSingleTextBitmap(
        context: Context,
        text: String,
        textSizeSp: Float,
        textColor: Int = Color.WHITE,
        strokeColor: Int = Color.BLACK,
        strokeWidthDp: Float = 2.5f,
        typeface: Typeface = getBebasNeue(context)
    ): Bitmap {
        // The typeface parameter's default calls getBebasNeue with the earlier context argument,
        // so callers only pass a face to override it.
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val textSize = textSizeSp * densityScale
        val strokeWidth = strokeWidthDp * densityScale

        val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = textSize
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            color = strokeColor
            textAlign = Paint.Align.LEFT
        }
        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = textSize
            style = Paint.Style.FILL
            color = textColor
            textAlign = Paint.Align.LEFT
        }

        val bounds = Rect()
        // The bounds are the ink extents relative to the origin and baseline. The width below uses
        // them instead of the advance width, so side bearings are not included.
        strokePaint.getTextBounds(text, 0, text.length, bounds)

        // 四周按 1.5x strokeWidth 留出描边超出 textBounds 的空间
        val padding = strokeWidth * 1.5f
        val width = (bounds.width() + padding * 2f).roundToInt().coerceAtLeast(1)
        // The width comes from the ink bounds, but the height from the fill font's line box. Both
        // get the stroke padding on each side.
        val height = ((fillPaint.descent() - fillPaint.ascent()) + padding * 2f).roundToInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).apply {
            // Subtracting bounds.left moves the ink's left edge to exactly the padding, even when
            // the first glyph's ink starts left of the pen position.
            val x = padding - bounds.left
            val baseline = padding - fillPaint.ascent()
            // The stroke is drawn before the fill. A stroke is centred on the glyph outline, so
            // the fill covers its inner half and only the outer half, strokeWidth/2, shows as the
            // outline.
            drawText(text, x, baseline, strokePaint)
            drawText(text, x, baseline, fillPaint)
        }
        return bitmap
    }

    // ── Stroked metric pair bitmap (two stacked stroked text lines) ──

    fun renderStrokedMetricPairBitmap(
        context: Context,
        value: String,
        label: String,
        valueSizeSp: Float = 21f,
        labelSizeSp: Float = 10f,
        textColor: Int = Color.WHITE,
        strokeColor: Int = Color.BLACK,
        strokeWidthDp: Float = 2f
    ): Bitmap {
        val densityScale = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val typeface = getBebasNeue(context)
        val strokeWidth = strokeWidthDp * densityScale
        // The label outline is three quarters as thick as the value's: 2dp at density 3 gives 6px
        // for the value and 4.5px for the label.
        val labelStrokeWidth = strokeWidth * 0.75f

        val valueStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = valueSizeSp * densityScale
            style = Paint.Style.STROKE
            this.strokeWidth = strokeWidth
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            color = strokeColor
        }
        val valueFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = valueSizeSp * densityScale
            style = Paint.Style.FILL
            color = textColor
        }
        val labelStrokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = labelSizeSp * densityScale
            style = Paint.Style.STROKE
            this.strokeWidth = labelStrokeWidth
            strokeJoin = Paint.Join.ROUND
            strokeCap = Paint.Cap.ROUND
            color = strokeColor
        }
        val labelFillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.typeface = typeface
            this.textSize = labelSizeSp * densityScale
            style = Paint.Style.FILL
            color = textColor
        }

        val valueBounds = Rect()
        valueStrokePaint.getTextBounds(value, 0, value.length, valueBounds)
        val labelBounds = Rect()
        labelStrokePaint.getTextBounds(label, 0, label.length, labelBounds)

        // 四周按 1.5x strokeWidth 留出描边超出 textBounds 的空间
        val padding = strokeWidth * 1.5f
        val lineGap = 1f * densityScale
        // The width comes from the wider of the two ink extents. Each line is shifted by its own
        // bounds.left, so both lines' ink starts at the same padding.
        val contentWidth = maxOf(valueBounds.width(), labelBounds.width()).toFloat()
        val width = (contentWidth + padding * 2f).roundToInt().coerceAtLeast(1)
        val height = ((valueFillPaint.descent() - valueFillPaint.ascent() + lineGap +
            (labelFillPaint.descent() - labelFillPaint.ascent())) + padding * 2f).roundToInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        android.graphics.Canvas(bitmap).apply {
            val valueBaseline = padding - valueFillPaint.ascent()
            val valueX = padding - valueBounds.left
            // For each line the stroke is drawn and then the fill at the same position, which
            // leaves a visible outer outline as in the single stroked renderer.
            drawText(value, valueX, valueBaseline, valueStrokePaint)
            drawText(value, valueX, valueBaseline, valueFillPaint)

            // The label baseline follows the value line box, plus the 1×density gap, plus the
            // label ascent, using the fill paints' metrics.
            val labelBaseline = valueBaseline + valueFillPaint.descent() + lineGap - labelFillPaint.ascent()
            val labelX = padding - labelBounds.left
            drawText(label, labelX, labelBaseline, labelStrokePaint)
            drawText(label, labelX, labelBaseline, labelFillPaint)
        }
        return bitmap
    }
}
