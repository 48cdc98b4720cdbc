/*
 * Turns a list of race summaries into a season-progress presentation and paints that presentation
 * into widget bitmaps with Android Canvas. buildPresentation counts the races that have ended and
 * sums their laps and distance. It falls back to the localized samplePresentation when the list is
 * empty. The render functions read only that presentation, or plain strings and counts, and each
 * one allocates and returns a new ARGB_8888 bitmap. Every renderer clamps the display density to
 * 1.5–3.5, so pixel sizes depend on that clamped value and not on the device's raw density.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.RaceSummary
import com.daltavan.f1.util.GridOneLocale
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt

object SeasonProgressBarRenderer {

    private val CARD_BG            = Color.rgb(18, 18, 18)   // #121212
    private val GRADIENT_START     = Color.rgb(0, 0, 0)      // #000000
    private val GRADIENT_END       = Color.rgb(65, 65, 65)   // #414141
    val ACCENT_GREEN          = Color.rgb(50, 255, 139) // #32FF8B
    /**
     * Alpha 26 of 255 is roughly 10% white, so unfinished segments show as faint tracks over the
     * dark card.
     */
    private val BAR_UNFINISHED     = Color.argb(26, 255, 255, 255)
    /**
     * Alpha 128 is about half-opaque white, which keeps stat labels dimmer than their values.
     */
    private val LABEL_MUTED        = Color.argb(128, 255, 255, 255)
    private val TEXT_WHITE          = Color.WHITE

    /**
     * Returns fixed placeholder figures (2 of 24 races, 114 laps) whose text is chosen by the
     * backend locale key.
     */
    fun samplePresentation(context: Context): SeasonProgressBarPresentation {
        val localeKey = GridOneLocale.currentBackendLocaleKey(context)
        // Only the prefix is tested, so any key beginning with "zh" or "ja" counts, whatever
        // region part follows it.
        val isChinese = localeKey.startsWith("zh")
        val isJapanese = localeKey.startsWith("ja")
        return SeasonProgressBarPresentation(
            percentText = "09%",
            summaryText = when {
                // Japanese is tested first in every branch, and any other locale gets the English
                // strings.
                isJapanese -> "24戦中2戦終了"
                isChinese -> "2/24 场大奖赛完成"
                else -> "2/24 GP Completed"
            },
            completedCount = 2,
            totalCount = 24,
            completedLaps = 114,
            completedDistanceText = "611.2 km",
            lapsCompletedLabel = when {
                isJapanese -> "完了周回数"
                isChinese -> "已完成圈数"
                else -> "Laps Completed"
            },
            distanceCoveredLabel = when {
                isJapanese -> "総走行距離"
                isChinese -> "已行驶里程"
                else -> "Distance covered"
            },
        )
    }

    /**
     * Sorts the races by start time and counts as completed each race whose end is already before
     * now. Laps and distance are summed only over those completed races, and the result is
     * formatted into fixed English labels.
     */
    fun buildPresentation(
        context: Context,
        races: List<RaceSummary>,
        now: Instant = Instant.now(),
    ): SeasonProgressBarPresentation {
        // With no races there is nothing to count, so the placeholder presentation is shown
        // instead of a 0/0 bar.
        if (races.isEmpty()) {
            return samplePresentation(context)
        }

        val sortedRaces = races.sortedBy { it.start }
        // The list cannot be empty here, but the floor still keeps the percent divisor nonzero.
        val totalRaces = sortedRaces.size.coerceAtLeast(1)
        // A race's end is taken as weekendEnd, then end, then start. It counts only when that
        // instant is strictly earlier than now, so a race ending exactly at now is still open.
        val completedRaces = sortedRaces.filter { race ->
            val endAt = race.weekendEnd ?: race.end ?: race.start
            endAt < now
        }
        val completedCount = completedRaces.size
        var completedLaps = 0
        var completedDistanceKm = 0.0

        // Lap and distance totals move together. A completed race with no lap count or no usable
        // length adds nothing to either total, so the laps figure and the km figure always
        // describe the same set of races.
        completedRaces.forEach { race ->
            val laps = race.totalLaps ?: 0
            val catalogLength = CircuitStatsCatalog.circuitLengthKm(race.circuitId, race.circuitName, race.raceName)
            // The race's own circuit length takes precedence over the catalog value.
            val trackLength = (race.circuitLengthKm ?: catalogLength).coerceAtLeast(0.0)
            // Example: 57 laps on a 5.412 km track add 57 laps and 308.484 km, which later prints
            // as "308.5 km".
            if (laps > 0 && trackLength > 0.0) {
                completedLaps += laps
                completedDistanceKm += laps * trackLength
            }
        }

        // Example: 5 of 24 completed gives 20.83, which rounds to 21 and prints "21%". The value 1
        // of 24 gives 4 and prints "04%", because %02d pads it to two digits.
        val percentValue = ((completedCount.toFloat() / totalRaces.toFloat()) * 100f).roundToInt()
        return SeasonProgressBarPresentation(
            percentText = String.format(Locale.US, "%02d%%", percentValue),
            summaryText = "$completedCount/$totalRaces GP COMPLETED",
            completedCount = completedCount,
            totalCount = totalRaces,
            completedLaps = completedLaps,
            completedDistanceText = String.format(Locale.US, "%.1f km", completedDistanceKm),
            lapsCompletedLabel = "LAPS COMPLETED",
            distanceCoveredLabel = "DISTANCE COVERED",
        )
    }

    /**
     * The text argument does not affect the result: every call resolves to
     * ClassicScheduleRenderer.getBebasNeue.
     */
    private fun bestTypeface(context: Context, text: String): Typeface =
        ClassicScheduleRenderer.getBebasNeue(context)

    private fun drawTintedDrawable(
        context: Context,
        canvas: Canvas,
        drawableRes: Int,
        tintColor: Int,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
    ) {
        // mutate() lets setTint change only this drawable instance and not state shared with other
        // users of the same resource. If the resource cannot be loaded, nothing is drawn.
        val drawable = ContextCompat.getDrawable(context, drawableRes)?.mutate() ?: return
        drawable.setTint(tintColor)
        // The float box is rounded to integer pixel bounds, so the icon can shift by up to half a
        // pixel.
        drawable.setBounds(
            left.roundToInt(),
            top.roundToInt(),
            (left + width).roundToInt(),
            (top + height).roundToInt(),
        )
        drawable.draw(canvas)
    }

    // ── Small Widget (164×164dp) ────────────────────────────────────────────

    fun renderSmallBitmap(
        context: Context,
        presentation: SeasonProgressBarPresentation,
        widthDp: Float = 164f,
        heightDp: Float = 164f,
    ): Bitmap {
        // Example: a density of 4.0 is clamped to 3.5, so 164dp becomes 574px. A density of 1.0 is
        // raised to 1.5, which gives 246px.
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val w = (widthDp * density).roundToInt().coerceAtLeast(1)
        val h = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // s scales every dp constant below. Taking the smaller ratio keeps the layout proportional
        // when the widget is resized. At the default 164×164, s is 1.
        val s = minOf(widthDp / 164f, heightDp / 164f)
        val pad = 16f * s * density

        // Background
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CARD_BG }
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)

        // Gradient overlay
        val gradPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The vertical gradient at alpha 180 of 255 lets the solid card color show through
            // partly.
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(), GRADIENT_START, GRADIENT_END, Shader.TileMode.CLAMP)
            alpha = 180
        }
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), gradPaint)

        val contentW = w - pad * 2

        val percentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = ClassicScheduleRenderer.getBebasNeue(context)
            textSize = 32f * s * density
            color = ACCENT_GREEN
        }
        // fontMetrics.ascent is negative, so subtracting it places the baseline so that the text's
        // top sits about 15·s dp below the bitmap top.
        var y = 15f * s * density - percentPaint.fontMetrics.ascent
        c.drawText(presentation.percentText, pad, y, percentPaint)
        y += percentPaint.fontMetrics.descent

        val summaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bestTypeface(context, presentation.summaryText)
            textSize = 9f * s * density
            color = TEXT_WHITE
        }
        // Each text line advances y by the previous descent plus a gap minus the next ascent,
        // stacking the lines edge to edge.
        y += 2f * s * density - summaryPaint.fontMetrics.ascent
        c.drawText(presentation.summaryText, pad, y, summaryPaint)
        y += summaryPaint.fontMetrics.descent

        y += 8f * s * density

        // Bar layout: 24 segments share the content width minus 23 gaps. Segments with an index
        // below completedCount are filled green.
        val barH = 24f * s * density
        val segTotal = presentation.totalCount.coerceAtLeast(1)
        val gap = 3.5f * s * density
        val totalGap = gap * (segTotal - 1)
        // Example at density 2 and s 1: w is 328, pad is 32 and contentW is 264. The gaps total
        // 23×7 = 161, so each segment is (264−161)/24 ≈ 4.29px wide.
        val segW = (contentW - totalGap) / segTotal
        // Half the smaller side gives fully rounded capsule ends. With the 4.29px segments above,
        // the radius is about 2.15px.
        val radius = minOf(segW, barH) / 2f

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT_GREEN }
        val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BAR_UNFINISHED }

        for (i in 0 until segTotal) {
            val sx = pad + i * (segW + gap)
            // A completedCount above totalCount fills every segment, and zero fills none. The loop
            // never draws more than segTotal segments.
            val paint = if (i < presentation.completedCount) fillPaint else emptyPaint
            c.drawRoundRect(RectF(sx, y, sx + segW, y + barH), radius, radius, paint)
        }
        y += barH + 11f * s * density

        val statValSize = 12f * s * density
        val statValPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = ClassicScheduleRenderer.getBebasNeue(context)
            textSize = statValSize
            color = TEXT_WHITE
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bestTypeface(context, presentation.lapsCompletedLabel)
            color = LABEL_MUTED
        }

        // Two stat columns share the content width with an 8·s dp gutter between them.
        val halfW = (contentW - 8f * s * density) / 2f

        // Shrink the labels until both fit into half of the content width.
        var labelSize = 9f * s * density
        labelPaint.textSize = labelSize
        // Shrinks the shared label size in 0.5·density steps while the wider label exceeds a
        // column. The floor test runs before each step, so the size can end at most one step below
        // 6.5·s dp.
        while (maxOf(
                labelPaint.measureText(presentation.lapsCompletedLabel),
                labelPaint.measureText(presentation.distanceCoveredLabel),
            ) > halfW && labelSize > 6.5f * s * density
        ) {
            labelSize -= 0.5f * density
            labelPaint.textSize = labelSize
        }

        val statValFm = statValPaint.fontMetrics
        val labelFm = labelPaint.fontMetrics
        val lapsIconWidth = statValSize
        val lapsTextWidth = maxOf(statValPaint.measureText(presentation.completedLaps.toString()), labelPaint.measureText(presentation.lapsCompletedLabel))
        // Each column is as wide as its widest item: the icon, the value or the label. rx below
        // uses these widths.
        val lapsBlockWidth = maxOf(lapsIconWidth, lapsTextWidth)
        val distanceIconWidth = statValSize
        val distanceTextWidth = maxOf(statValPaint.measureText(presentation.completedDistanceText), labelPaint.measureText(presentation.distanceCoveredLabel))
        val distanceBlockWidth = maxOf(distanceIconWidth, distanceTextWidth)
        // Icons are square, one value-text-size on each side, and drawn with their top at y.
        drawTintedDrawable(context, c, R.drawable.laps, ACCENT_GREEN, pad, y, statValSize, statValSize)
        // lapsBaselineY is a vertical coordinate for the left column. y stays at the icon top so the distance
        // column below starts from the same row.
        var lapsBaselineY = y + statValSize + 6f * s * density - statValFm.ascent
        c.drawText(presentation.completedLaps.toString(), pad, lapsBaselineY, statValPaint)
        lapsBaselineY += statValFm.descent + 2f * s * density - labelFm.ascent
        c.drawText(presentation.lapsCompletedLabel, pad, lapsBaselineY, labelPaint)

        // The distance column is right-aligned to the right padding. When the laps block is too
        // wide for that, it is pushed just right of the laps block plus a gutter so the two never
        // overlap.
        val rx = maxOf(pad + lapsBlockWidth + 8f * s * density, w - pad - distanceBlockWidth)
        drawTintedDrawable(context, c, R.drawable.distance, ACCENT_GREEN, rx, y, statValSize, statValSize)
        // y is advanced only now, so the distance column starts at the same icon top as the laps
        // column.
        y += statValSize + 6f * s * density - statValFm.ascent
        c.drawText(presentation.completedDistanceText, rx, y, statValPaint)
        y += statValFm.descent + 2f * s * density - labelFm.ascent
        c.drawText(presentation.distanceCoveredLabel, rx, y, labelPaint)

        return bmp
    }

    // ── Medium Widget (340×164dp) ───────────────────────────────────────────

    fun renderMediumBitmap(
        context: Context,
        presentation: SeasonProgressBarPresentation,
        widthDp: Float = 340f,
        heightDp: Float = 164f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val w = (widthDp * density).roundToInt().coerceAtLeast(1)
        val h = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // The smaller ratio wins, so the medium layout shrinks uniformly whichever dimension is
        // constrained.
        val s = minOf(widthDp / 349f, heightDp / 164f)
        val pad = 16f * s * density

        // Background
        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CARD_BG }
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), bgPaint)

        // Gradient overlay
        val gradPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(0f, 0f, 0f, h.toFloat(), GRADIENT_START, GRADIENT_END, Shader.TileMode.CLAMP)
            alpha = 180
        }
        c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), gradPaint)

        val contentW = w - pad * 2

        val percentSize = 32f * s * density
        val percentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = ClassicScheduleRenderer.getBebasNeue(context)
            textSize = percentSize
            color = ACCENT_GREEN
        }

        // Summary sits to the right of the percent text
        val percentBaseline = 15f * s * density - percentPaint.fontMetrics.ascent
        // The summary starts 8·s dp after the measured end of the percent text.
        val percentEndX = pad + percentPaint.measureText(presentation.percentText)
        val summaryStartX = percentEndX + 8f * s * density

        val summaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bestTypeface(context, presentation.summaryText)
            textSize = 14f * s * density
            color = TEXT_WHITE
        }

        // Align the bottom edge of the summary with the bottom edge of the percent text
        val percentBounds = Rect()
        // getTextBounds gives the inked box relative to the baseline. Its bottom is how far glyphs
        // reach below the baseline, and it is zero for plain digits.
        percentPaint.getTextBounds(presentation.percentText, 0, presentation.percentText.length, percentBounds)
        val percentDrawBottom = percentBaseline + percentBounds.bottom

        val summaryBounds = Rect()
        summaryPaint.getTextBounds(presentation.summaryText, 0, presentation.summaryText.length, summaryBounds)
        // Solves for the summary baseline so that the inked bottoms of the two texts line up. The
        // texts are not placed on a shared baseline.
        val summaryBaseline = percentDrawBottom - summaryBounds.bottom

        c.drawText(presentation.percentText, pad, percentBaseline, percentPaint)
        c.drawText(presentation.summaryText, summaryStartX, summaryBaseline, summaryPaint)

        val summaryDrawBottom = summaryBaseline + summaryBounds.bottom
        // The bar starts below whichever text reaches lower, plus a 10·s dp gap.
        var y = maxOf(percentDrawBottom, summaryDrawBottom)

        y += 10f * s * density

        val segTotal = presentation.totalCount.coerceAtLeast(1)
        val gap = 6f * s * density
        val totalGap = gap * (segTotal - 1)
        val segW = (contentW - totalGap) / segTotal
        // Bars are exactly as tall as the percent text size, and the radius uses that same height.
        val radius = minOf(segW, percentSize) / 2f
        val barH = percentSize

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT_GREEN }
        val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BAR_UNFINISHED }

        for (i in 0 until segTotal) {
            val sx = pad + i * (segW + gap)
            val paint = if (i < presentation.completedCount) fillPaint else emptyPaint
            c.drawRoundRect(RectF(sx, y, sx + segW, y + barH), radius, radius, paint)
        }
        y += barH + 10f * s * density

        val statValSize = 12f * s * density
        val statValPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = ClassicScheduleRenderer.getBebasNeue(context)
            textSize = statValSize
            color = TEXT_WHITE
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bestTypeface(context, presentation.lapsCompletedLabel)
            textSize = 9f * s * density
            color = LABEL_MUTED
        }

        val statValFm = statValPaint.fontMetrics
        val labelFm = labelPaint.fontMetrics

        drawTintedDrawable(context, c, R.drawable.laps, ACCENT_GREEN, pad, y, statValSize, statValSize)

        var lapsBaselineY = y + statValSize + 6f * s * density - statValFm.ascent
        c.drawText(presentation.completedLaps.toString(), pad, lapsBaselineY, statValPaint)
        lapsBaselineY += statValFm.descent + 2f * s * density - labelFm.ascent
        c.drawText(presentation.lapsCompletedLabel, pad, lapsBaselineY, labelPaint)

        val lapsTextWidth = maxOf(statValPaint.measureText(presentation.completedLaps.toString()), labelPaint.measureText(presentation.lapsCompletedLabel))
        // The distance column sits one percent-text-size to the right of the laps column's widest
        // text, with no right alignment.
        val rx = pad + lapsTextWidth + percentSize

        drawTintedDrawable(context, c, R.drawable.distance, ACCENT_GREEN, rx, y, statValSize, statValSize)

        y += statValSize + 6f * s * density - statValFm.ascent
        c.drawText(presentation.completedDistanceText, rx, y, statValPaint)
        y += statValFm.descent + 2f * s * density - labelFm.ascent
        c.drawText(presentation.distanceCoveredLabel, rx, y, labelPaint)

        return bmp
    }

    /**
     * Draws only the segment row, with no padding. Segments span the full bitmap width and height,
     * and the spacing is in dp scaled by density without s.
     */
    fun renderCapsulesBitmap(
        context: Context,
        completedCount: Int,
        totalCount: Int,
        widthDp: Float,
        heightDp: Float,
        barSpacingDp: Float,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val w = (widthDp * density).roundToInt().coerceAtLeast(1)
        val h = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        val segTotal = totalCount.coerceAtLeast(1)
        val gap = barSpacingDp * density
        // Example: 300dp wide at density 2 gives w = 600. With a 2dp spacing, 24 segments are (600
        // − 4×23)/24 ≈ 21.17px each.
        val segW = (w - gap * (segTotal - 1)) / segTotal
        val radius = minOf(segW, h.toFloat()) / 2f

        val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ACCENT_GREEN }
        val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = BAR_UNFINISHED }

        for (i in 0 until segTotal) {
            // The first segment starts at x = 0, and each next one moves by one segment plus one
            // gap.
            val sx = i * (segW + gap)
            val paint = if (i < completedCount) fillPaint else emptyPaint
            c.drawRoundRect(RectF(sx, 0f, sx + segW, h.toFloat()), radius, radius, paint)
        }

        return bmp
    }

    /** Pre-renders "09% 2/24 GP Completed" as a single bitmap (medium widget). */
    fun renderMediumHeaderBitmap(context: Context, percentText: String, summaryText: String): Bitmap {
        // Unlike renderMediumBitmap, sizes here are fixed dp times density with no s factor, and
        // the bitmap is sized to fit the text exactly.
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val percentSize = 32f * density
        val percentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = ClassicScheduleRenderer.getBebasNeue(context)
            textSize = percentSize
            color = ACCENT_GREEN
            isDither = true
        }
        val summarySize = 14f * density
        val summaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bestTypeface(context, summaryText)
            textSize = summarySize
            color = TEXT_WHITE
            isDither = true
        }

        val percentWidth = percentPaint.measureText(percentText)
        val summaryWidth = summaryPaint.measureText(summaryText)
        val gap = 8f * density
        val endPadding = 2f * density
        // The width is the two texts plus an 8dp gap and 2dp of trailing room.
        val totalWidth = (percentWidth + gap + summaryWidth + endPadding).roundToInt().coerceAtLeast(1)

        val percentFm = percentPaint.fontMetrics
        val summaryFm = summaryPaint.fontMetrics

        // Baseline: where both texts sit, measured from top of bitmap.
        // Position so that the text with the larger ascent fits.
        val baseline = maxOf(-percentFm.ascent, -summaryFm.ascent)
        // The baseline sits at the larger ascent, so the taller text fits. Adding the larger
        // descent gives the height, and both texts then share one baseline.
        val totalHeight = (baseline + maxOf(percentFm.descent, summaryFm.descent)).roundToInt().coerceAtLeast(1)

        val bmp = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        c.drawText(percentText, 0f, baseline, percentPaint)
        c.drawText(summaryText, percentWidth + gap, baseline, summaryPaint)

        return bmp
    }

    /** Pre-renders the header text (percent + summary) as a styled bitmap. */
    fun renderSmallHeaderBitmap(context: Context, percentText: String, summaryText: String): Bitmap {
        // Stacks the percent text above the summary in a bitmap sized to the wider line and the
        // two line heights.
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val percentSize = 32f * density
        val percentPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = ClassicScheduleRenderer.getBebasNeue(context)
            textSize = percentSize
            color = ACCENT_GREEN
            isDither = true
        }
        val summarySize = 9f * density
        val summaryPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bestTypeface(context, summaryText)
            textSize = summarySize
            color = TEXT_WHITE
            isDither = true
        }

        val maxWidth = maxOf(percentPaint.measureText(percentText), summaryPaint.measureText(summaryText))
        val lineGap = 2f * density
        // Each line's height is descent minus ascent, with a 2dp gap between the lines.
        val totalHeight = percentPaint.fontMetrics.let { it.descent - it.ascent } +
            lineGap +
            summaryPaint.fontMetrics.let { it.descent - it.ascent }
        // Two dp are added to the measured width as trailing room before rounding.
        val w = (maxWidth + 2f * density).roundToInt().coerceAtLeast(1)
        val h = totalHeight.roundToInt().coerceAtLeast(1)

        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        val percentFm = percentPaint.fontMetrics
        var y = -percentFm.ascent
        c.drawText(percentText, 0f, y, percentPaint)

        // y becomes the top of the summary line, and subtracting its ascent turns that into the
        // summary's baseline.
        y += percentFm.descent + lineGap
        val summaryFm = summaryPaint.fontMetrics
        c.drawText(summaryText, 0f, y - summaryFm.ascent, summaryPaint)

        return bmp
    }

    /**
     * Renders one value over its muted label, left-aligned, with a 3dp gap. It uses the same fixed
     * sizes as the stat rows in the full bitmaps.
     */
    fun renderStatBlockBitmap(context: Context, value: String, label: String): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(1.5f, 3.5f)
        val valuePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = ClassicScheduleRenderer.getBebasNeue(context)
            textSize = 12f * density
            color = TEXT_WHITE
            isDither = true
        }
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bestTypeface(context, label)
            textSize = 9f * density
            color = LABEL_MUTED
            isDither = true
        }

        val maxWidth = maxOf(valuePaint.measureText(value), labelPaint.measureText(label))
        val valueFm = valuePaint.fontMetrics
        val labelFm = labelPaint.fontMetrics
        // The height is the value line plus 3dp plus the label line. It matches the y steps used
        // in drawing below, so nothing is clipped vertically.
        val totalHeight = (valueFm.descent - valueFm.ascent) + 3f * density + (labelFm.descent - labelFm.ascent)

        val w = (maxWidth + 2f * density).roundToInt().coerceAtLeast(1)
        val h = totalHeight.roundToInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        var y = -valueFm.ascent
        c.drawText(value, 0f, y, valuePaint)
        y += valueFm.descent + 3f * density
        // Like the header renderers, the top of the second line is converted to its baseline by
        // subtracting the label's ascent.
        c.drawText(label, 0f, y - labelFm.ascent, labelPaint)

        return bmp
    }
}
