/*
 * Builds and paints a graffiti-style race schedule widget image. buildLayout turns
 * RaceWidgetContent into a RaceScheduleGraffitiLayout: upper-cased local and Latin titles, a
 * padded round number, a track drawable, a theme colour, session rows with exactly one
 * highlighted, and a separate main race row. render takes that layout, or null, and paints it into
 * a new bitmap, layer by layer: background, blurred glow, tinted splash assets, rotated watermark,
 * track, banner title, then rows that depend on the size. The drawing helpers share one
 * ScheduleGraffitiFonts per call and labelPaint's shrink-to-fit sizing.
 * sampleRaceScheduleGraffitiContent builds demo content relative to a given instant.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.SessionType
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.ui.theme.GridOneTypography
import com.daltavan.f1.util.GridOneLocale
import java.time.Instant
import java.util.Locale
import kotlin.math.roundToInt
import java.time.LocalDate
import java.time.ZoneId

object RaceScheduleGraffitiRenderer {
    fun buildLayout(
        context: Context,
        content: RaceWidgetContent,
        now: Instant = Instant.now(),
    ): RaceScheduleGraffitiLayout {
        val localizedContext = GridOneLocale.localizedContext(context)
        val localeKey = GridOneLocale.currentBackendLocaleKey(context)
        // Synthetic race row built from raceStart, used as the only session when content has none
        // and as a last resort for the main race row.
        val mainRace = mainRaceFromStart(content)
        val sessions = content.sessions.ifEmpty { listOf(mainRace) }
        // Picks the race among the real sessions: explicit Race type, or no type with a name that
        // parses as Race. If several match, maxByOrNull keeps the one with the latest start.
        val raceSession = content.sessions
            .filter { session ->
                session.sessionType == SessionType.Race ||
                    session.sessionType == null && SessionType.fromRaw(null, session.sessionName) == SessionType.Race
            }
            .maxByOrNull { session -> session.start }

        val layout = RaceScheduleRenderer.buildRaceScheduleLayout(localizedContext, content.copy(sessions = sessions), now)
        // Exactly one row is highlighted: the first live row, otherwise the first row not yet
        // completed, otherwise the last row once everything is over.
        val highlightedSession = layout.sessions.firstOrNull { session -> session.isLive }
            ?: layout.sessions.firstOrNull { session -> !session.isCompleted }
            ?: layout.sessions.last()
        // With no real sessions the single synthetic row shows only its start, since
        // substringBefore cuts at the first '-': "14:00-16:00" becomes "14:00". A range without
        // '-' is kept whole.
        val presentations = layout.sessions.map { session ->
            session.copy(
                timeRange = if (content.sessions.isEmpty()) session.timeRange.substringBefore('-') else session.timeRange,
                isHighlighted = session == highlightedSession,
            )
        }
        val raceSessionId = raceSession?.id?.toString()
        // Ids are compared as strings because presentation ids are strings. With no real sessions
        // the layout came from the synthetic race alone, and single() throws unless it produced
        // exactly one row. Otherwise a second layout is built from the synthetic race alone and
        // trimmed to its start time.
        val mainRaceSession = presentations.firstOrNull { session -> session.id == raceSessionId }
            ?: if (content.sessions.isEmpty()) {
                presentations.single()
            } else {
                RaceScheduleRenderer.buildRaceScheduleLayout(localizedContext, content.copy(sessions = listOf(mainRace)), now)
                    .sessions.single().let { session ->
                        session.copy(timeRange = session.timeRange.substringBefore('-'))
                    }
            }
        // The watermark needs a Latin title; fall back to a generic one when the English name is CJK.
        val englishTitle = raceTitle(content, "en").takeUnless { title -> GridOneTypography.isCjk(title) } ?: "Grand Prix"
        val localizedTitle = raceTitle(content, localeKey)
        return RaceScheduleGraffitiLayout(
            grandPrixName = localizedTitle.uppercase(Locale.ROOT),
            watermark = englishTitle.replace("Grand Prix", "GP", ignoreCase = true).uppercase(Locale.ROOT),
            circuitName = layout.circuitName.uppercase(Locale.ROOT),
            roundNumber = (content.roundNumber?.takeIf { round -> round > 0 } ?: 1).toString().padStart(2, '0'),
            trackRes = DesignAssets.track1xResourceId(
                context = context,
                circuitId = content.circuitId,
                circuitName = content.circuitName,
                raceName = content.raceName,
                countryName = content.countryName,
            ),
            themeColor = layout.glowColor,
            raceSession = mainRaceSession,
            sessions = presentations,
        )
    }

    /**
     * Resolves the title through F1EntityCatalog, with ClassicScheduleRenderer's name as the
     * fallback; a null circuitId is passed to the fallback as an empty string.
     */
    private fun raceTitle(content: RaceWidgetContent, localeKey: String): String =
        F1EntityCatalog.grandPrixDisplayName(
            gpName = content.raceName,
            circuitId = content.circuitId,
            circuitName = content.circuitName,
            localeKey = localeKey,
            fallback = ClassicScheduleRenderer.resolveGrandPrixName(
                raceName = content.raceName,
                circuitId = content.circuitId.orEmpty(),
                circuitName = content.circuitName,
                localeKey = localeKey,
            ),
        )

    /**
     * Coordinates below are in logical units: Small is 164x164, Medium 349x164, Large 349x365. The
     * canvas is pre-scaled so the bitmap holds scale times as many pixels, e.g. 698x730 for Large
     * at scale 2.
     */
    fun render(
        context: Context,
        layout: RaceScheduleGraffitiLayout?,
        size: WidgetPreviewSize,
        scale: Int = 2,
    ): Bitmap {
        val width = if (size == WidgetPreviewSize.Small) 164 else 349
        val height = if (size == WidgetPreviewSize.Large) 365 else 164
        val bitmap = Bitmap.createBitmap(width * scale, height * scale, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap).apply { scale(scale.toFloat(), scale.toFloat()) }
        val fonts = ScheduleGraffitiFonts(context)
        // Large gets plain black. The other sizes get a dark fill with a faint vertical gradient
        // over it.
        if (size == WidgetPreviewSize.Large) {
            canvas.drawColor(android.graphics.Color.BLACK)
        } else {
            canvas.drawColor(0xFF121212.toInt())
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), Paint().apply {
                shader = LinearGradient(0f, 0f, 0f, height.toFloat(), 0x33000000, 0x33666666, Shader.TileMode.CLAMP)
            })
        }

        // With no layout only the localized unavailable message is drawn, centred and shrunk to
        // the width minus 12 on each side.
        if (layout == null) {
            val unavailable = GridOneLocale.localizedContext(context)
                .getString(R.string.widgets_schedule_graffiti_unavailable)
            drawLabel(
                canvas = canvas,
                text = unavailable,
                x = width / 2f,
                centerY = height / 2f,
                font = fonts.heading(unavailable),
                size = 14f,
                color = 0xB3FFFFFF.toInt(),
                maxWidth = width - 24f,
                align = Paint.Align.CENTER,
            )
            return bitmap
        }

        val medium = size == WidgetPreviewSize.Medium
        val large = size == WidgetPreviewSize.Large
        // Large centres the art on the full width (174.5). The other sizes keep it at x=82, and
        // Medium moves the glow right to x=90.
        val centerX = if (large) width / 2f else 82f
        val textX = if (medium) 90f else centerX
        val glowHalfWidth = if (large) 110f else 100f
        val glowHalfHeight = if (large) 75f else 70f
        // The glow oval is centred at y=117 with half-height glowHalfHeight. On Large that is 110
        // wide on each side of textX and 75 high.
        canvas.drawOval(
            textX - glowHalfWidth,
            117f - glowHalfHeight,
            textX + glowHalfWidth,
            117f + glowHalfHeight,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = layout.themeColor.withAlpha(0.7f)
                // The blur radius is multiplied by scale, so at scale 2 Medium blurs by 64 and the
                // other sizes by 70.
                maskFilter = BlurMaskFilter((if (medium) 32f else 35f) * scale, BlurMaskFilter.Blur.NORMAL)
            },
        )

        // Medium draws its splash and session column before the watermark, so the watermark paints
        // over them. The other sizes draw the splash after the watermark.
        if (medium) {
            drawAsset(canvas, context, R.drawable.driver_graffiti_splash_right, centerX + 52f, 104f, 100f, layout.themeColor)
            drawMediumSessions(canvas, layout.sessions, fonts)
        }
        if (large) drawRoundNumber(canvas, layout.roundNumber, fonts, 16f)

        // The outer save limits the header art to the top 164 units on Large. It must be restored
        // before the Large session list, which starts at y=156, or rows below 164 would be cut
        // off.
        canvas.save()
        if (large) canvas.clipRect(0f, 0f, width.toFloat(), 164f)
        // The inner save lets the -6.1 degree tilt apply to the watermark only. Its pivot is the
        // label's own centre, so the text turns in place.
        canvas.save()
        canvas.rotate(-6.1f, centerX, if (medium) 66f else 72f)
        drawLabel(
            canvas = canvas,
            text = layout.watermark,
            x = centerX,
            centerY = if (medium) 66f else 72f,
            font = fonts.graffiti,
            size = if (large) 64f else 58f,
            color = layout.themeColor,
            maxWidth = when {
                large -> 340f
                medium -> null
                else -> 280f
            },
            align = Paint.Align.CENTER,
        )
        canvas.restore()
        if (!medium) drawAsset(canvas, context, R.drawable.driver_graffiti_splash_right, centerX + 52f, 104f, 100f, layout.themeColor)
        layout.trackRes?.let { track -> drawAsset(canvas, context, track, centerX, 74f, 104f) }
        canvas.save()
        // The team splash is turned -15 degrees about its own centre, so it tilts without moving;
        // restore returns the canvas to the unrotated state before the banner.
        canvas.rotate(-15f, centerX - 56f, 100f)
        drawAsset(canvas, context, R.drawable.team_graffiti_splash_right, centerX - 56f, 100f, 115f, layout.themeColor)
        canvas.restore()
        drawBannerTitle(canvas, layout, fonts, large, centerX)
        canvas.restore()

        // Small shows only the main race row, in the top-left, with the round number right-aligned
        // at x=148. Medium shows the round number only, because its rows were drawn earlier. Large
        // lists the sessions under the header.
        when (size) {
            WidgetPreviewSize.Small -> {
                val session = layout.raceSession
                drawLabel(canvas, session.sessionName, 16f, 18f, fonts.session(session.sessionName), 10f, android.graphics.Color.WHITE, 101f)
                drawLabel(canvas, session.timeRange, 16f, 30f, fonts.bebas, 10f, android.graphics.Color.WHITE, 101f)
                drawRoundNumber(canvas, layout.roundNumber, fonts, 148f, Paint.Align.RIGHT)
            }
            WidgetPreviewSize.Medium -> drawRoundNumber(canvas, layout.roundNumber, fonts, 16f)
            WidgetPreviewSize.Large -> drawLargeSessions(canvas, layout.sessions, fonts)
        }
        return bitmap
    }

    private fun drawBannerTitle(
        canvas: Canvas,
        layout: RaceScheduleGraffitiLayout,
        fonts: ScheduleGraffitiFonts,
        large: Boolean,
        centerX: Float,
    ) {
        // Large centres the title and circuit on the art, 280 wide. The other sizes left-align
        // them at x=16, 140 wide.
        val align = if (large) Paint.Align.CENTER else Paint.Align.LEFT
        val x = if (large) centerX else 16f
        val width = if (large) 280f else 140f
        val title = layout.grandPrixName
        if (title.isNotBlank()) {
            val cjk = GridOneTypography.isCjk(title)
            // Longer titles get smaller fonts, with lower cut-offs for CJK: a 10-character CJK
            // title gets 24, and a 14-character Latin title gets 32. labelPaint may then shrink it
            // further to fit the width.
            val fontSize = when {
                cjk && title.length >= 12 -> 20f
                cjk && title.length >= 9 -> 24f
                cjk && title.length >= 7 -> 28f
                cjk -> 32f
                title.length >= 16 -> 28f
                title.length >= 12 -> 32f
                else -> 36f
            }
            val paint = labelPaint(title, fonts.heading(title), fontSize, android.graphics.Color.WHITE, width, align)
            val bounds = textBounds(paint, title)
            // The baseline is set so the glyphs' bottom edge lands exactly on y=138, whatever
            // their descent.
            val baseline = 138f - bounds.bottom
            val top = baseline + bounds.top
            val bottom = bounds.bottom + baseline
            // The vertical gradient runs over the glyph box from faint white (alpha 0x33) at the
            // top to solid white at 70% of its height. coerceAtLeast keeps the gradient at least
            // one unit tall when the bounds are empty.
            paint.shader = LinearGradient(
                0f,
                top,
                0f,
                bottom.coerceAtLeast(top + 1f),
                intArrayOf(0x33FFFFFF, android.graphics.Color.WHITE, android.graphics.Color.WHITE),
                floatArrayOf(0f, 0.7f, 1f),
                Shader.TileMode.CLAMP,
            )
            // For left alignment the bounds' left offset is subtracted, so the first glyph's ink,
            // not its side bearing, starts at x.
            canvas.drawText(title, if (align == Paint.Align.LEFT) x - bounds.left else x, baseline, paint)
        }
        if (layout.circuitName.isNotBlank()) {
            val paint = labelPaint(layout.circuitName, fonts.bebas, 9f, android.graphics.Color.WHITE, width, align)
            val bounds = textBounds(paint, layout.circuitName)
            val drawX = if (align == Paint.Align.LEFT) x - bounds.left else x
            // Subtracting exactCenterY puts the middle of the circuit name's glyph box on y=147.
            canvas.drawText(layout.circuitName, drawX, 147f - bounds.exactCenterY(), paint)
        }
    }

    private fun drawRoundNumber(
        canvas: Canvas,
        roundNumber: String,
        fonts: ScheduleGraffitiFonts,
        x: Float,
        align: Paint.Align = Paint.Align.LEFT,
    ) {
        // Round numbers use a fixed faint white (alpha 0x33) at y=24. Callers choose x and the
        // alignment.
        drawLabel(canvas, roundNumber, x, 24f, fonts.bebas, 22f, 0x33FFFFFF, align = align)
    }

    private fun drawMediumSessions(
        canvas: Canvas,
        sessions: List<RaceScheduleSessionPresentation>,
        fonts: ScheduleGraffitiFonts,
    ) {
        // At most four rows, centred on y=82 with a 31-unit pitch. For four rows the centres fall
        // at 35.5, 66.5, 97.5 and 128.5; for one row, at 82.
        val rows = sessions.take(4)
        rows.forEachIndexed { index, row ->
            val y = 82f - ((rows.size - 1) * 31f / 2f) + index * 31f
            // Completed rows are dimmed to alpha 0x59.
            val color = if (row.isCompleted) 0x59FFFFFF else android.graphics.Color.WHITE
            drawWeather(canvas, row.weatherEmoji, 189f, y, color)
            drawSession(canvas, row, fonts, 210f, 228f, y, 105f, color, timeOpacity = 0.9f)
        }
    }

    private fun drawLargeSessions(
        canvas: Canvas,
        sessions: List<RaceScheduleSessionPresentation>,
        fonts: ScheduleGraffitiFonts,
    ) {
        // At most five 40-unit rows starting at y=156; the fifth ends at 356, inside the 365
        // height.
        sessions.take(5).forEachIndexed { index, row ->
            val rowTop = 156f + index * 40f
            val centerY = rowTop + 20f
            // The highlighted row gets a white rounded band, so its text switches to black to stay
            // readable.
            if (row.isHighlighted) {
                canvas.drawRoundRect(
                    8f,
                    rowTop,
                    341f,
                    rowTop + 40f,
                    12f,
                    12f,
                    Paint(Paint.ANTI_ALIAS_FLAG).apply { color = android.graphics.Color.WHITE },
                )
            }
            val color = when {
                row.isHighlighted -> android.graphics.Color.BLACK
                // withAlpha scales the existing alpha: white at 0.6 gives alpha 153, i.e.
                // 0x99FFFFFF.
                row.isCompleted -> android.graphics.Color.WHITE.withAlpha(0.6f)
                else -> android.graphics.Color.WHITE
            }
            drawSession(canvas, row, fonts, 27f, 46f, centerY, 255f, color)
            drawWeather(canvas, row.weatherEmoji, 322f, centerY, color)
        }
    }

    /**
     * Draws a two-line cell: day number over weekday centred at dateX, and session name over time
     * range from textX. Lines sit 5.5 above and below centerY, and each shrinks to its width
     * limit.
     */
    private fun drawSession(
        canvas: Canvas,
        session: RaceScheduleSessionPresentation,
        fonts: ScheduleGraffitiFonts,
        dateX: Float,
        textX: Float,
        centerY: Float,
        textWidth: Float,
        color: Int,
        timeOpacity: Float = 1f,
    ) {
        drawLabel(canvas, session.dayNumber, dateX, centerY - 5.5f, fonts.bebas, 10f, color, 16f, Paint.Align.CENTER)
        drawLabel(canvas, session.weekday, dateX, centerY + 5.5f, fonts.bebas, 10f, color, 16f, Paint.Align.CENTER)
        drawLabel(canvas, session.sessionName, textX, centerY - 5.5f, fonts.session(session.sessionName), 10f, color, textWidth)
        drawLabel(canvas, session.timeRange, textX, centerY + 5.5f, fonts.bebas, 10f, color.withAlpha(timeOpacity), textWidth)
    }

    /**
     * Draws a small outline icon for the weather string, or nothing when it is null. The canvas is
     * shifted so an 11x11 box is centred on (x, centerY), and every coordinate below is local to
     * that box.
     */
    private fun drawWeather(canvas: Canvas, emoji: String?, x: Float, centerY: Float, color: Int) {
        if (emoji == null) return
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = 1f
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        canvas.save()
        canvas.translate(x - 5.5f, centerY - 5.5f)
        when {
            // Strings starting with this code get a circle with eight short rays. Each ray is
            // drawn at the top and the canvas then turns 45 degrees, and eight turns add up to a
            // full circle. Every other string gets the cloud outline.
            emoji.startsWith("\u2600") -> {
                canvas.drawCircle(5.5f, 5.5f, 2.45f, paint)
                repeat(8) {
                    canvas.drawLine(5.5f, 1f, 5.5f, 1.65f, paint)
                    canvas.rotate(45f, 5.5f, 5.5f)
                }
            }
            else -> {
                val cloud = Path().apply {
                    moveTo(2.5f, 7.5f)
                    cubicTo(0.1f, 7.5f, 0.1f, 4.1f, 2.3f, 3.9f)
                    cubicTo(2.6f, 0.5f, 7.1f, 0.3f, 8f, 3.2f)
                    cubicTo(11.2f, 3.2f, 11.2f, 7.5f, 8.7f, 7.5f)
                    close()
                }
                canvas.drawPath(cloud, paint)
                // Only these two codes add an arc peeking out behind the cloud, and only this next
                // code adds a bar underneath.
                if (emoji == "\u26c5" || emoji == "\ud83c\udf26\ufe0f") canvas.drawArc(6.5f, 0.25f, 10.25f, 4f, 195f, 175f, false, paint)
                if (emoji == "\ud83c\udf2b\ufe0f") canvas.drawLine(2f, 9.5f, 9f, 9.5f, paint)
            }
        }
        // These codes add three slanted strokes below the icon, and the other listed code adds
        // three dots there instead. Both run after the when, so they can be added to either shape.
        if (emoji == "\u26c8\ufe0f" || emoji == "\ud83c\udf26\ufe0f" || emoji == "\ud83c\udf27\ufe0f") {
            repeat(3) { index ->
                val dropX = 3.5f + index * 2f
                canvas.drawLine(dropX, 9f, dropX - 0.6f, 10.5f, paint)
            }
        } else if (emoji == "\ud83c\udf28\ufe0f") {
            repeat(3) { index -> canvas.drawPoint(3.5f + index * 2f, 9.7f, paint) }
        }
        canvas.restore()
    }

    /**
     * Fits the bitmap into a square of maxDimension centred on the given point, keeping its aspect
     * ratio. For example, 400x200 with a limit of 100 gives scale 0.25 and a 100x50 rectangle. A
     * resource that fails to decode is skipped.
     */
    private fun drawAsset(
        canvas: Canvas,
        context: Context,
        resId: Int,
        centerX: Float,
        centerY: Float,
        maxDimension: Float,
        tint: Int? = null,
    ) {
        val bitmap = BitmapFactory.decodeResource(context.resources, resId) ?: return
        val scale = maxDimension / maxOf(bitmap.width, bitmap.height)
        val drawWidth = bitmap.width * scale
        val drawHeight = bitmap.height * scale
        val rect = RectF(
            centerX - drawWidth / 2f,
            centerY - drawHeight / 2f,
            centerX + drawWidth / 2f,
            centerY + drawHeight / 2f,
        )
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // SRC_IN keeps the bitmap's alpha shape and replaces every colour with the tint.
        if (tint != null) paint.colorFilter = PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN)
        canvas.drawBitmap(bitmap, null, rect, paint)
    }

    private fun drawLabel(
        canvas: Canvas,
        text: String,
        x: Float,
        centerY: Float,
        font: Typeface,
        size: Float,
        color: Int,
        maxWidth: Float? = null,
        align: Paint.Align = Paint.Align.LEFT,
    ) {
        // Blank text draws nothing. The baseline is offset by the glyph box's exact centre, so the
        // text is centred on centerY: for bounds from -10 to 0, the baseline goes 5 below centerY.
        if (text.isBlank()) return
        val paint = labelPaint(text, font, size, color, maxWidth, align)
        canvas.drawText(text, x, centerY - textBounds(paint, text).exactCenterY(), paint)
    }

    private fun labelPaint(
        text: String,
        font: Typeface,
        size: Float,
        color: Int,
        maxWidth: Float?,
        align: Paint.Align,
    ): Paint {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            typeface = font
            textSize = size
            this.color = color
            textAlign = align
        }
        // Text wider than maxWidth is scaled down in proportion. For example, 200 measured against
        // a 140 limit multiplies textSize by 0.7. Text is never enlarged, and a null maxWidth
        // skips measuring.
        val measuredWidth = maxWidth?.let { paint.measureText(text) }
        if (maxWidth != null && measuredWidth != null && measuredWidth > maxWidth) {
            paint.textSize *= maxWidth / measuredWidth
        }
        return paint
    }

    private fun textBounds(paint: Paint, text: String): Rect =
        Rect().apply { paint.getTextBounds(text, 0, text.length, this) }

    /**
     * Multiplies the colour's existing alpha by opacity and keeps its RGB bits, so an opaque
     * colour at 0.7 ends up with alpha 179.
     */
    private fun Int.withAlpha(opacity: Float): Int {
        val alpha = (android.graphics.Color.alpha(this) * opacity).roundToInt()
        return (alpha shl 24) or (this and 0x00FFFFFF)
    }

    /**
     * The synthetic race uses id -1 and lasts 7,200 seconds (two hours) from raceStart. It has no
     * name or weather.
     */
    private fun mainRaceFromStart(content: RaceWidgetContent): RaceWidgetSessionContent =
        RaceWidgetSessionContent(
            id = -1,
            sessionName = null,
            sessionType = SessionType.Race,
            start = content.raceStart,
            end = content.raceStart.plusSeconds(7_200),
            weatherCode = null,
        )

    /**
     * Loads every typeface once per render call. heading and session choose the CJK face when the
     * text is CJK, and otherwise Bebas or Montserrat.
     */
    private class ScheduleGraffitiFonts(context: Context) {
        val bebas = RaceScheduleRenderer.getBebasNeue(context)
        val graffiti = DriverOverviewTextRenderer.getEdoSz(context)
        private val serif = RaceScheduleRenderer.getSourceHanSerifScHeavy(context)
        private val montserrat = RaceScheduleRenderer.getMontserratBold(context)
        private val cjk = RaceScheduleRenderer.getCjkBold(context)

        fun heading(text: String): Typeface = if (GridOneTypography.isCjk(text)) serif else bebas
        fun session(text: String): Typeface = if (GridOneTypography.isCjk(text)) cjk else montserrat
    }
}

internal fun sampleRaceScheduleGraffitiContent(
    now: Instant = Instant.now(),
): RaceWidgetContent {
    // The race falls three days after now's local date, at 14:00 in the system zone.
    val zone = ZoneId.systemDefault()
    val raceDay = LocalDate.ofInstant(now, zone).plusDays(3)
    val raceStart = raceDay.atTime(14, 0).atZone(zone).toInstant()
    // Each entry: session type, days before the race day, start hour.
    val sessions = listOf(
        Triple(SessionType.Practice1, 2L, 13),
        Triple(SessionType.Practice2, 2L, 17),
        Triple(SessionType.Practice3, 1L, 12),
        Triple(SessionType.Qualifying, 1L, 16),
        Triple(SessionType.Race, 0L, 14),
    ).mapIndexed { index, (sessionType, daysBefore, hour) ->
        val start = raceDay.minusDays(daysBefore).atTime(hour, 0).atZone(zone).toInstant()
        // The list index is used as the session id (0 to 4). The race lasts two hours and every
        // other session one hour, and all of them share weather code 2.
        RaceWidgetSessionContent(
            index,
            null,
            sessionType,
            start,
            if (sessionType == SessionType.Race) start.plusSeconds(7200) else start.plusSeconds(3600),
            2,
        )
    }

    // Arguments are positional in RaceWidgetContent's constructor order, and the sessions list
    // built above is passed in. Round 11 becomes "11" in buildLayout.
    return RaceWidgetContent(
        "Austrian Grand Prix",
        "Austria",
        "Red Bull Ring",
        "",
        null,
        R.drawable.widget_track_red_bull_ring,
        R.drawable.track_red_bull_ring_1x,
        raceStart,
        0xFF810A18,
        null,
        null,
        null,
        null,
        false,
        sessions,
        "red_bull_ring",
        11,
    )
}
