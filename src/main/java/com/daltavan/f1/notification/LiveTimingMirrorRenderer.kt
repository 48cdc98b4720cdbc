/*
 * Draws the bitmaps for a live timing mirror card and picks the card's colours. The bitmaps are a
 * rounded translucent background with an accent glow, a 55-segment progress bar, and a circular
 * driver avatar that can carry a tyre badge. The object holds three LRU caches: decoded resources,
 * halo backgrounds and finished avatars. The halo and avatar methods return cached bitmaps, so
 * callers share those instances. The bar is drawn fresh on every call. Team colour is looked up
 * from the catalog by team name first, then from the driver's own hex if it is valid, then from
 * catalog driver info. When none of these is a valid hex, parseHexColor's fallback is used.
 */
package com.daltavan.f1.notification

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.text.TextPaint
import android.util.LruCache
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import com.daltavan.f1.R
import com.daltavan.f1.data.remote.LiveTimingDriver
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import kotlin.math.roundToInt

object LiveTimingMirrorRenderer {

    /**
     * Keyed by drawable id and limited to 32 entries, since LruCache counts one unit per entry by
     * default. The driver cutouts and the water texture are decoded once and then reused by every
     * avatar render.
     */
    private val rawBitmapCache = LruCache<Int, Bitmap>(32)
    private val haloCache = LruCache<String, Bitmap>(16)
    private val avatarCache = LruCache<String, Bitmap>(64)

    fun renderCardHaloBackgroundBitmap(
        accentArgb: Int,
        cornerRadiusPx: Float = 12f,
    ): Bitmap {
        val (w, h) = LiveTimingMirrorLayoutRules.haloBitmapDimensions()
        // The corner radius is rounded in the key, so radii of 12.0 and 12.4 share one cached
        // bitmap.
        val key = buildString {
            append(accentArgb)
            append('|')
            append(w)
            append('|')
            append(h)
            append('|')
            append(cornerRadiusPx.roundToInt())
        }
        // A cached bitmap that some holder has recycled is ignored and drawn again.
        haloCache.get(key)?.takeIf { !it.isRecycled }?.let { return it }

        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val clipPath = Path().apply {
            addRoundRect(
                RectF(0f, 0f, w.toFloat(), h.toFloat()),
                cornerRadiusPx,
                cornerRadiusPx,
                Path.Direction.CW,
            )
        }
        // All later fills stay inside the rounded corners because of this clip.
        canvas.clipPath(clipPath)

        val base = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xCC090B0F.toInt()
        }
        canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), base)

        // The glow covers only the top 64% of the height; for h = 100 that is 64 px. It fades from
        // the accent at 35% alpha down to fully transparent.
        val glowHeight = h * 0.64f
        val halo = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f,
                0f,
                0f,
                glowHeight,
                intArrayOf(
                    applyAlpha(accentArgb, 0.35f),
                    0,
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP,
            )
            isDither = true
        }
        canvas.drawRect(0f, 0f, w.toFloat(), glowHeight, halo)

        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1f
            color = applyAlpha(0xFFFFFFFF.toInt(), 0.12f)
        }
        // Insetting by half the 1 px stroke keeps the whole line inside the bitmap.
        canvas.drawRoundRect(
            RectF(0.5f, 0.5f, w - 0.5f, h - 0.5f),
            cornerRadiusPx,
            cornerRadiusPx,
            stroke,
        )

        haloCache.put(key, bitmap)
        return bitmap
    }

    fun renderSegmentedBarBitmap(
        progress: Float,
        accentArgb: Int,
    ): Bitmap {
        val (w, h) = LiveTimingMirrorLayoutRules.barBitmapDimensions()
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val safeProgress = progress.coerceIn(0f, 1f)
        val segments = 55
        // For progress 0.5, 0.5 × 55 = 27.5 rounds to 28 lit segments. A progress of 0 lights
        // none, and 1 lights all 55.
        val fill = (safeProgress * segments).roundToInt().coerceIn(0, segments)
        // The gap is 45% of the pitch, capped at 3.6 px. For w = 400 the gap is 400 / 54 × 0.45 ≈
        // 3.33. Each segment is then (400 − 180) / 55 = 4 px wide, so the last segment ends
        // exactly at 400.
        val gap = minOf(
            3.6f,
            (w.toFloat() / (segments - 1)) * 0.45f,
        )
        val segmentWidth = ((w.toFloat() - gap * (segments - 1)) / segments)
            .coerceAtLeast(1f)
        // A corner radius of half the height makes each segment pill-shaped.
        val radius = h / 2f

        val activePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = accentArgb
        }
        val inactivePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = applyAlpha(0xFFFFFFFF.toInt(), 0.12f)
        }

        for (index in 0 until segments) {
            val left = index * (segmentWidth + gap)
            canvas.drawRoundRect(
                RectF(left, 0f, left + segmentWidth, h.toFloat()),
                radius,
                radius,
                if (index < fill) activePaint else inactivePaint,
            )
        }

        return bitmap
    }

    fun renderDriverAvatarBitmap(
        context: Context,
        driver: LiveTimingDriver,
        sizeDp: Float,
        showTyre: Boolean,
        badgeSizeDp: Float = 14f,
    ): Bitmap {
        // Uses a fixed 2.8 px per dp rather than the screen density, so sizeDp 20 gives 56 px.
        val diameterPx = (sizeDp * PREVIEW_DP_TO_PX).roundToInt().coerceAtLeast(1)
        val driverResId = resolveDriverResource(context, driver)
        val surfaceArgb = resolvedAvatarSurfaceColorArgb(driver)
        // A badge appears only when showTyre is set and the compound is recognised.
        val badge = if (showTyre) tyreBadge(driver.tyreCompound) else null
        // The key holds the badge letter (empty when there is no badge) but not the ring colour,
        // because tyreBadge gives each letter one fixed colour.
        val avatarKey = buildString {
            append(driverResId)
            append('|')
            append(surfaceArgb)
            append('|')
            append(diameterPx)
            append('|')
            append(badge?.first.orEmpty())
            append('|')
            append(badgeSizeDp.roundToInt())
        }
        avatarCache.get(avatarKey)?.takeIf { !it.isRecycled }?.let { return it }

        // Badge diameter and how far the badge overhangs the avatar's bottom-right edge.
        val badgeDiameterPx = if (badge != null) badgeSizeDp * PREVIEW_DP_TO_PX else 0f
        // The overhang is 3/14 of the badge size. A 14 dp badge is 39.2 px across and overhangs by
        // 8.4 px, so a 56 px avatar gets a 64 px bitmap.
        val overlayInset = if (badge != null) badgeSizeDp / 14f * 3f * PREVIEW_DP_TO_PX else 0f
        val totalPx = (diameterPx + overlayInset.roundToInt()).coerceAtLeast(diameterPx)
        val bitmap = Bitmap.createBitmap(totalPx, totalPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val d = diameterPx.toFloat()
        val bounds = RectF(0f, 0f, d, d)

        val clip = Path().apply {
            addOval(bounds, Path.Direction.CW)
        }
        // The circular clip applies only to the fill, the water texture and the cutout. Restoring
        // it later lets the outline and the badge draw past the circle.
        val save = canvas.save()
        canvas.clipPath(clip)

        paint.color = surfaceArgb
        canvas.drawOval(bounds, paint)

        // A null source rect stretches the whole texture over the circle. If decoding fails, the
        // texture is simply skipped.
        decodeRawBitmap(context, R.drawable.water_render)?.let { water ->
            canvas.drawBitmap(water, null, bounds, paint)
        }

        decodeRawBitmap(context, driverResId)?.let { cutout ->
            val renderWidth = 1.9f * d
            val dest = RectF(
                (d - renderWidth) / 2f,
                5.6f,
                (renderWidth + d) / 2f,
                2.5f * d + 5.6f,
            )
            drawBitmapCropTopCenter(canvas, cutout, dest, paint)
        }

        canvas.restoreToCount(save)

        val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.4f
            color = applyAlpha(0xFFFFFFFF.toInt(), 0.12f)
        }
        // The 0.7 px inset is half of the 1.4 px stroke, which keeps the ring inside the avatar
        // circle.
        canvas.drawOval(RectF(0.7f, 0.7f, d - 0.7f, d - 0.7f), outline)

        badge?.let { (letter, ringColor) ->
            val badgeRadius = badgeDiameterPx / 2f
            // The same value serves as x and y, so the badge sits on the diagonal at the
            // bottom-right. For d = 56 its centre is 56 − 39.2 + 8.4 + 19.6 = 44.8.
            val center = d - badgeDiameterPx + overlayInset + badgeRadius
            val backdrop = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = applyAlpha(0xFF000000.toInt(), 0.92f)
            }
            canvas.drawCircle(center, center, badgeRadius, backdrop)
            // Ring width, ring inset and text size all scale against a 14 dp baseline badge.
            val scale = badgeSizeDp / 14f
            val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1.4f * scale * PREVIEW_DP_TO_PX
                color = ringColor
            }
            canvas.drawCircle(center, center, badgeRadius - 2.2f * scale * PREVIEW_DP_TO_PX, ring)
            val label = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
                textSize = scale * 6f * PREVIEW_DP_TO_PX
                color = 0xFFFFFFFF.toInt()
                typeface = miSansBold(context)
                textAlign = Paint.Align.CENTER
            }
            // Ascent is negative and descent positive, so subtracting their average centres the
            // glyph box on the badge centre.
            val baseline = center - (label.ascent() + label.descent()) / 2f
            canvas.drawText(letter, center, baseline, label)
        }

        avatarCache.put(avatarKey, bitmap)
        return bitmap
    }

    /**
     * The pair's first colour is the card's main colour; the second is an accent chosen by track
     * status. The yellow flag uses yellow for both colours, and red replaces the team colour.
     */
    fun resolveLiveTheme(trackStatus: String, leader: LiveTimingDriver?): Pair<Int, Int> {
        val catalogHex = F1EntityCatalog.teamHexFor(resolvedTeamName(leader))
        val team = parseHexColor(catalogHex ?: resolvedTeamColour(leader))
        // Keyed by the live timing track status code.
        return when (trackStatus) {
            "4" -> team to 0xFFB9FFF7.toInt()
            "6", "7" -> team to 0xFFCFFCF6.toInt()
            "2" -> COLOR_YELLOW_FLAG to COLOR_YELLOW_FLAG
            "5" -> COLOR_RED_FLAG to 0xFFFF3B30.toInt()
            else -> team to applyAlpha(0xFFFFFFFF.toInt(), 0.72f)
        }
    }

    fun staticThemeColor(
        circuitId: String? = null,
        gpName: String? = null,
        circuitName: String? = null,
    ): Int {
        // The order of checking is circuitId, then circuitName, then gpName, with blank values
        // skipped. The first value whose catalog token has a colour wins.
        val candidates = listOfNotNull(
            circuitId?.takeIf(String::isNotBlank),
            circuitName?.takeIf(String::isNotBlank),
            gpName?.takeIf(String::isNotBlank),
        )
        val circuitColor = candidates.firstNotNullOfOrNull { raw ->
            when (F1EntityCatalog.liveTimingCircuitToken(raw)) {
                "albertpark" -> 0xFFD58F00.toInt()
                "shanghai" -> 0xFF810A18.toInt()
                "suzuka" -> 0xFF810A18.toInt()
                "bahrain" -> 0xFF810A18.toInt()
                "jeddah" -> 0xFF00683E.toInt()
                "miami" -> 0xFF042850.toInt()
                "imola" -> 0xFF00683E.toInt()
                "monaco" -> 0xFF810A18.toInt()
                "barcelona" -> 0xFF810A18.toInt()
                "montreal" -> 0xFF810A18.toInt()
                "spa" -> 0xFFC6B534.toInt()
                "monza" -> 0xFF00683E.toInt()
                "madrid" -> 0xFF810A18.toInt()
                "baku" -> 0xFF00683E.toInt()
                "interlagos" -> 0xFF00683E.toInt()
                "lasvegas" -> 0xFF042850.toInt()
                "yasmarina" -> 0xFF00683E.toInt()
                "singapore" -> 0xFF810A18.toInt()
                "hungaroring" -> 0xFF00683E.toInt()
                "silverstone" -> 0xFF042850.toInt()
                "cota" -> 0xFF042850.toInt()
                "mexicocity" -> 0xFF00683E.toInt()
                "zandvoort" -> 0xFFAA5200.toInt()
                "redbullring" -> 0xFF810A18.toInt()
                "losail" -> 0xFF600E28.toInt()
                else -> null
            }
        }
        // When nothing matches, the result is COLOR_DEFAULT_GLOW, which is mostly transparent,
        // unlike the opaque circuit colours.
        return circuitColor ?: COLOR_DEFAULT_GLOW
    }

    fun resolveTeamCarResource(
        context: Context,
        leader: LiveTimingDriver?,
        trackStatus: String,
    ): Int {
        // Status "4" always shows the safe car, whoever the leader is.
        if (trackStatus == "4") return R.drawable.safe_car
        val teamName = resolvedTeamName(leader)
        return DesignAssets.teamHeroLiveCarResourceId(context, null, teamName.orEmpty())
    }

    fun resolvedTeamName(driver: LiveTimingDriver?): String? {
        if (driver == null) return null
        // A blank team falls back to a catalog lookup by TLA, full name and racing number.
        return driver.team.takeIf { it.isNotBlank() } ?: F1EntityCatalog.driverTeamInfo(
            tla = driver.tla,
            fullName = driver.fullName,
            racingNumber = driver.racingNumber,
        )?.teamName
    }

    fun resolvedTeamColorArgb(driver: LiveTimingDriver): Int {
        val hex = F1EntityCatalog.teamHexFor(resolvedTeamName(driver))
        return parseHexColor(hex ?: resolvedTeamColour(driver))
    }

    private fun resolvedTeamColour(driver: LiveTimingDriver?): String? {
        if (driver == null) return null
        // The colour is accepted only if it is exactly six hex digits after trimming and dropping
        // '#'. The raw string is returned, and parseHexColor normalises it again.
        val normalized = driver.teamColour.trim().removePrefix("#")
        return if (
            normalized.length == 6 &&
            normalized.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        ) {
            driver.teamColour
        } else {
            F1EntityCatalog.driverTeamInfo(
                tla = driver.tla,
                fullName = driver.fullName,
                racingNumber = driver.racingNumber,
            )?.teamColour
        }
    }

    /**
     * Prefers the catalog's surface colour for the team, then the team colour, then a fixed opaque
     * fallback.
     */
    private fun resolvedAvatarSurfaceColorArgb(driver: LiveTimingDriver): Int {
        return parseHexColor(
            hex = F1EntityCatalog.teamSurfaceHexFor(resolvedTeamName(driver)) ?: resolvedTeamColour(driver),
            fallback = 0xFF1C1C1E.toInt(),
        )
    }

    private fun resolveDriverResource(
        context: Context,
        driver: LiveTimingDriver,
    ): Int {
        // Names with the "_03" suffix come first, then plain names. distinct() drops repeats and
        // keeps the first position of each.
        val candidates = (
            F1EntityCatalog.driverResourceNameCandidates(
                driverId = driver.racingNumber,
                driverName = driver.fullName,
                driverCode = driver.tla,
                suffix = MONO_RENDER_STEM,
            ) + F1EntityCatalog.driverResourceNameCandidates(
                driverId = driver.racingNumber,
                driverName = driver.fullName,
                driverCode = driver.tla,
            )
            ).distinct()
        // getIdentifier returns 0 for a missing drawable. If no candidate resolves, the generic
        // driver_unknow_03 image is used.
        return candidates.firstNotNullOfOrNull { candidate ->
            context.resources.getIdentifier(candidate, "drawable", context.packageName)
                .takeIf { it != 0 }
        } ?: R.drawable.driver_unknow_03
    }

    private fun drawBitmapCropTopCenter(
        canvas: Canvas,
        source: Bitmap,
        dest: RectF,
        paint: Paint,
    ) {
        val destW = dest.width()
        val destH = dest.height()
        // This guard returns early for empty bitmaps or rects, which would otherwise cause a
        // division by zero.
        if (source.width <= 0 || source.height <= 0 || destW <= 0f || destH <= 0f) return
        // Taking the larger ratio makes the source cover the destination. A 200×400 source into a
        // 106.4×140 rect gives scale 0.532, so all 200 columns and the top 263 rows are drawn.
        val scale = maxOf(destW / source.width, destH / source.height)
        val srcW = (destW / scale).roundToInt().coerceIn(1, source.width)
        val srcH = (destH / scale).roundToInt().coerceIn(1, source.height)
        // The crop is centred horizontally and always anchored at the top row.
        val srcLeft = ((source.width - srcW) / 2f).roundToInt().coerceIn(0, source.width - srcW)
        canvas.drawBitmap(
            source,
            Rect(srcLeft, 0, srcLeft + srcW, srcH),
            dest,
            paint,
        )
    }

    private fun decodeRawBitmap(context: Context, resId: Int): Bitmap? {
        rawBitmapCache.get(resId)?.takeIf { !it.isRecycled }?.let { return it }
        // A failed decode is not cached, so it is tried again on the next call.
        val bitmap = BitmapFactory.decodeResource(context.resources, resId) ?: return null
        rawBitmapCache.put(resId, bitmap)
        return bitmap
    }

    /**
     * Only six hex digits are accepted, so eight-digit ARGB strings also get the fallback.
     * runCatching covers parseColor's exception path.
     */
    private fun parseHexColor(hex: String?, fallback: Int = 0xFF00D7B6.toInt()): Int {
        val normalized = hex.orEmpty().trim().removePrefix("#")
        if (
            normalized.length != 6 ||
            normalized.any { it.lowercaseChar() !in '0'..'9' && it.lowercaseChar() !in 'a'..'f' }
        ) {
            return fallback
        }
        return runCatching { Color.parseColor("#$normalized") }.getOrDefault(fallback)
    }

    /**
     * Matching trims and ignores case. An unrecognised compound gives null, and then no badge is
     * drawn.
     */
    private fun tyreBadge(compound: String): Pair<String, Int>? {
        return when (compound.trim().lowercase()) {
            "s", "soft" -> "S" to 0xFFFF2D2D.toInt()
            "m", "medium" -> "M" to 0xFFFFD21E.toInt()
            "i", "inter", "intermediate" -> "I" to 0xFF21C45A.toInt()
            "w", "wet" -> "W" to 0xFF2D8CFF.toInt()
            "h", "hard" -> "H" to applyAlpha(0xFFFFFFFF.toInt(), 0.92f)
            else -> null
        }
    }

    /**
     * Set on first use and never reloaded. The DEFAULT_BOLD fallback is cached the same way.
     */
    private var cachedMiSansBold: Typeface? = null

    private fun miSansBold(context: Context): Typeface {
        return cachedMiSansBold ?: (ResourcesCompat.getFont(
            context,
            R.font.misans_bold,
        ) ?: Typeface.DEFAULT_BOLD).also { cachedMiSansBold = it }
    }

    /**
     * Replaces the colour's alpha rather than multiplying it; for example, 0.12 gives 30.6, which
     * rounds to 31.
     */
    private fun applyAlpha(colorArgb: Int, alpha: Float): Int {
        val a = (255 * alpha.coerceIn(0f, 1f)).roundToInt()
        return ColorUtils.setAlphaComponent(colorArgb, a)
    }

    private const val MONO_RENDER_STEM = "_03"
    private const val PREVIEW_DP_TO_PX = 2.8f
    private const val COLOR_DEFAULT_GLOW = 0x3300D7B6
    private const val COLOR_RED_FLAG = 0xFFE20700.toInt()
    private const val COLOR_YELLOW_FLAG = 0xFFF7E811.toInt()
}
