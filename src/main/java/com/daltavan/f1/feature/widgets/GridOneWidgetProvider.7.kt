package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import androidx.annotation.DrawableRes
import androidx.core.graphics.createBitmap
import androidx.core.graphics.toColorInt
import com.daltavan.f1.R
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Because of the SupervisorJob, one failed update launched here does not cancel the scope or the
 * other updates running in it.
 */
val widgetUpdateScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

private fun raceCountdownMediumBackgroundBitmap(
    context: Context,
    themeColor: Long,
    geometry: RaceCountdownMediumGeometry,
): Bitmap? {
    // Any Throwable thrown while building, including a failed allocation, becomes null, so callers
    // must cope with having no background.
    return runCatching {
        val density = context.resources.displayMetrics.density
        // The size is kept at 1 px or more because createBitmap rejects a zero or negative width
        // or height.
        val widthPx = (geometry.widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (geometry.heightDp * density).roundToInt().coerceAtLeast(1)
        val scale = geometry.scale
        val colors = raceCountdownMediumThemeColors(themeColor)
        val bitmap = createBitmap(widthPx, heightPx)
        val canvas = Canvas(bitmap)
        canvas.drawColor("#121212".toColorInt())

        val gradientPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f,
                0f,
                0f,
                heightPx.toFloat(),
                colors.deep,
                colors.mid,
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, widthPx.toFloat(), heightPx.toFloat(), gradientPaint)

        val centerX = widthPx / 2f
        val centerY = 185.5f * scale * density
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // 0.95 * 255 rounds to an alpha of 242.
            color = colors.glow.withAlpha((0.95f * 255f).roundToInt())
            maskFilter = BlurMaskFilter(16f * scale * density, BlurMaskFilter.Blur.NORMAL)
        }
        val glowWidth = 456f * scale * density
        val glowHeight = 207f * scale * density
        canvas.drawOval(
            RectF(
                centerX - glowWidth / 2f,
                centerY - glowHeight / 2f,
                centerX + glowWidth / 2f,
                centerY + glowHeight / 2f,
            ),
            glowPaint,
        )

        bitmap
    }.getOrNull()
}

private fun favoriteDriverHeroBackgroundBitmap(
    context: Context,
    accentColor: Int,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val sizePx = (164f * density).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(sizePx, sizePx)
    val canvas = Canvas(bitmap)
    canvas.drawColor("#121212".toColorInt())

    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor.withAlpha((0.26f * 255f).roundToInt())
        maskFilter = BlurMaskFilter(28f * density, BlurMaskFilter.Blur.NORMAL)
    }
    val centerX = sizePx / 2f
    val centerY = 150f * density
    canvas.drawOval(
        RectF(
            centerX - 110f * density,
            centerY - 58f * density,
            centerX + 110f * density,
            centerY + 58f * density,
        ),
        glowPaint,
    )
    return bitmap
}

internal fun favoriteDriverSnapshotBackgroundBitmap(
    context: Context,
    accentColor: Int,
    @DrawableRes driverNumberRes: Int? = null,
): Bitmap {
    val density = context.resources.displayMetrics.density
    // Density is clamped to 1..2 so the bitmap stays bounded on dense screens. At density 3 it is
    // still 164 * 2 = 328 px square.
    val scale = density.coerceIn(1f, 2f)
    val sizePx = (164f * scale).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(sizePx, sizePx)
    val canvas = Canvas(bitmap)

    val widgetBackground = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.widget_small,
    )
    if (widgetBackground != null) {
        // The decoded drawable is stretched to fill the whole target rect, whatever its own aspect
        // ratio.
        canvas.drawBitmap(
            widgetBackground,
            null,
            RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    } else {
        // This flat fill is used only when the drawable cannot be decoded.
        canvas.drawColor("#121212".toColorInt())
    }

    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        maskFilter = BlurMaskFilter(54f * scale, BlurMaskFilter.Blur.NORMAL)
    }
    val centerX = sizePx / 2f
    // The glow is centred above the top edge, so only its lower half shows.
    val centerY = -7f * scale
    canvas.drawOval(
        RectF(
            centerX - (132f * scale) / 2f,
            centerY - (128f * scale) / 2f,
            centerX + (132f * scale) / 2f,
            centerY + (128f * scale) / 2f,
        ),
        glowPaint,
    )

    // A resource id of 0 is treated the same as null, and no number is drawn.
    if (driverNumberRes != null && driverNumberRes != 0) {
        // If decoding fails, the number is skipped and the background is still returned.
        BitmapFactory.decodeResource(context.resources, driverNumberRes)?.let { bitmap ->
            val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                // SRC_IN with white keeps only the source alpha as a mask, so the number draws as
                // a white silhouette at alpha 51 (0.20 * 255).
                colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                alpha = (0.20f * 255f).roundToInt()
            }
            val top = 25f * scale
            // The 160-unit square is centred at y = 25 * scale, so its top reaches -55 * scale and
            // is clipped by the canvas.
            val half = (160f * scale) / 2f
            canvas.drawBitmap(
                bitmap,
                null,
                RectF(centerX - half, top - half, centerX + half, top + half),
                numberPaint,
            )
        }
    }
    return bitmap
}

internal fun favoriteDriverSnapshotMediumBackgroundBitmap(
    context: Context,
    accentColor: Int,
    @DrawableRes driverNumberRes: Int? = null,
): Bitmap {
    val density = context.resources.displayMetrics.density
    // The scale is capped at 1.35, so the widest bitmap is 349 * 1.35 = 471 px by 164 * 1.35 = 221
    // px.
    val scale = density.coerceIn(1f, 1.35f)
    val widthPx = (349f * scale).roundToInt().coerceAtLeast(1)
    val heightPx = (164f * scale).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(widthPx, heightPx)
    val canvas = Canvas(bitmap)

    val widgetBackground = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.widget_medium,
    )
    if (widgetBackground != null) {
        canvas.drawBitmap(
            widgetBackground,
            null,
            RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    } else {
        canvas.drawColor("#121212".toColorInt())
    }

    val heroGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        maskFilter = BlurMaskFilter(70f * scale, BlurMaskFilter.Blur.NORMAL)
    }
    val glowCenterX = 262f * scale
    val glowCenterY = 52.5f * scale
    val glowHalfWidth = 180f * scale / 2f
    val glowHalfHeight = 160f * scale / 2f
    canvas.drawOval(
        RectF(
            glowCenterX - glowHalfWidth,
            glowCenterY - glowHalfHeight,
            glowCenterX + glowHalfWidth,
            glowCenterY + glowHalfHeight,
        ),
        heroGlowPaint,
    )

    if (driverNumberRes != null && driverNumberRes != 0) {
        BitmapFactory.decodeResource(context.resources, driverNumberRes)?.let { bitmap ->
            val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                alpha = (0.20f * 255f).roundToInt()
            }
            val centerX = 267f * scale
            val centerY = 20f * scale
            val half = 80f * scale
            canvas.drawBitmap(
                bitmap,
                null,
                RectF(centerX - half, centerY - half, centerX + half, centerY + half),
                numberPaint,
            )
        }
    }
    return bitmap
}

internal fun favoriteDriverSnapshotLargeBackgroundBitmap(
    context: Context,
    accentColor: Int,
    @DrawableRes driverNumberRes: Int? = null,
): Bitmap {
    val density = context.resources.displayMetrics.density
    // This uses the same clamp and glow and number positions as the medium variant, so on this
    // taller canvas the glow stays in the top-right corner.
    val scale = density.coerceIn(1f, 1.35f)
    val widthPx = (349f * scale).roundToInt().coerceAtLeast(1)
    val heightPx = (365f * scale).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(widthPx, heightPx)
    val canvas = Canvas(bitmap)

    val widgetBackground = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.widget_large,
    )
    if (widgetBackground != null) {
        canvas.drawBitmap(
            widgetBackground,
            null,
            RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    } else {
        canvas.drawColor("#121212".toColorInt())
    }

    val heroGlowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        maskFilter = BlurMaskFilter(70f * scale, BlurMaskFilter.Blur.NORMAL)
    }
    val glowCenterX = 262f * scale
    val glowCenterY = 52.5f * scale
    val glowHalfWidth = 180f * scale / 2f
    val glowHalfHeight = 160f * scale / 2f
    canvas.drawOval(
        RectF(
            glowCenterX - glowHalfWidth,
            glowCenterY - glowHalfHeight,
            glowCenterX + glowHalfWidth,
            glowCenterY + glowHalfHeight,
        ),
        heroGlowPaint,
    )

    if (driverNumberRes != null && driverNumberRes != 0) {
        BitmapFactory.decodeResource(context.resources, driverNumberRes)?.let { bitmap ->
            val numberPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                alpha = (0.20f * 255f).roundToInt()
            }
            val centerX = 267f * scale
            val centerY = 20f * scale
            val half = 80f * scale
            canvas.drawBitmap(
                bitmap,
                null,
                RectF(centerX - half, centerY - half, centerX + half, centerY + half),
                numberPaint,
            )
        }
    }
    return bitmap
}

/**
 * Unlike the driver snapshot, the size here follows the unclamped density, so this bitmap grows
 * with the screen density.
 */
internal fun favoriteTeamSnapshotBackgroundBitmap(
    context: Context,
    accentColor: Int,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val sizePx = (164f * density).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(sizePx, sizePx)
    val canvas = Canvas(bitmap)

    val widgetBackground = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.widget_small,
    )
    if (widgetBackground != null) {
        canvas.drawBitmap(
            widgetBackground,
            null,
            RectF(0f, 0f, sizePx.toFloat(), sizePx.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    } else {
        canvas.drawColor("#121212".toColorInt())
    }

    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accentColor
        maskFilter = BlurMaskFilter(54f * density, BlurMaskFilter.Blur.NORMAL)
    }
    val centerX = sizePx / 2f
    // The centre lies at 171dp, below the 164dp canvas, so only the upper part of the glow is
    // visible.
    val centerY = 171f * density
    canvas.drawOval(
        RectF(
            centerX - (132f * density) / 2f,
            centerY - (128f * density) / 2f,
            centerX + (132f * density) / 2f,
            centerY + (128f * density) / 2f,
        ),
        glowPaint,
    )
    return bitmap
}

/**
 * Maps progress onto the 13 lightable pills. For example, 0.5 gives 6.5, which rounds to 7. A NaN
 * fraction passes through coerceIn and makes roundToInt throw, so callers must pass a real number.
 */
internal fun seasonProgressSnapshotHighlightCount(progressFraction: Float): Int {
    return (progressFraction.coerceIn(0f, 1f) * 13f)
        .roundToInt()
        .coerceIn(0, 13)
}

internal fun seasonProgressSnapshotSmallBitmap(
    context: Context,
    progressFraction: Float,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val sizePx = (164f * density).roundToInt().coerceAtLeast(1)
    val bitmap = createBitmap(sizePx, sizePx)
    val canvas = Canvas(bitmap)

    canvas.drawColor("#121212".toColorInt())

    fun drawGlow(color: Int, centerX: Float, centerY: Float, widthPx: Float, heightPx: Float, blurDp: Float) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            maskFilter = BlurMaskFilter(blurDp * density, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawOval(
            RectF(
                centerX - widthPx / 2f,
                centerY - heightPx / 2f,
                centerX + widthPx / 2f,
                centerY + heightPx / 2f,
            ),
            paint,
        )
    }

    drawGlow(
        color = "#D0250048".toColorInt(),
        centerX = 112f * density,
        centerY = 72f * density,
        widthPx = 150f * density,
        heightPx = 142f * density,
        blurDp = 48f,
    )
    drawGlow(
        color = "#FF5A04DB".toColorInt(),
        centerX = 160f * density,
        centerY = 121f * density,
        widthPx = 108f * density,
        heightPx = 126f * density,
        blurDp = 54f,
    )

    val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb((0.10f * 255f).roundToInt(), 255, 255, 255)
    }
    // There are 35 ticks, 5dp apart, starting at -4dp. The last one sits at 166dp, so the ticks
    // run past both edges. Every fifth tick starts at 99dp instead of 103dp, which makes it
    // longer.
    repeat(35) { index ->
        val y = (-4f + index * 5f) * density
        val left = if (index % 5 == 0) 99f * density else 103f * density
        canvas.drawRect(left, y, 107f * density, y + density, linePaint)
    }

    val highlightCount = seasonProgressSnapshotHighlightCount(progressFraction)
    val pillLeft = 114f * density
    val pillWidth = 40f * density
    val pillHeight = 8f * density
    val pillGap = 12f * density
    val firstPillTop = -6f * density
    val pillCornerRadius = (pillHeight / 2f)
    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.argb(190, 255, 225, 0)
        maskFilter = BlurMaskFilter(6f * density, BlurMaskFilter.Blur.NORMAL)
    }

    // There are 15 pills spaced 12dp apart from -6dp, so their tops run from -6dp to 162dp.
    repeat(15) { index ->
        val top = firstPillTop + index * pillGap
        val centerY = top + pillHeight / 2f
        val screenEdgeDistance = min(centerY, sizePx - centerY)
        // Pills near the top and bottom edges fade down to 32% opacity.
        val fade = (screenEdgeDistance / (30f * density)).coerceIn(0f, 1f) * 0.68f + 0.32f
        // Pills fill from the bottom up and only indices 1..13 can light, since 0 and 14 sit
        // partly off the canvas. For example, a count of 3 lights indices 11, 12 and 13, and a
        // count of 13 lights 1 through 13.
        val isHighlighted = index in 1..13 && index >= 14 - highlightCount
        val rect = RectF(pillLeft, top, pillLeft + pillWidth, top + pillHeight)

        if (isHighlighted) {
            // The blurred glow is drawn before the fill so that it sits underneath it.
            canvas.drawRoundRect(rect, pillCornerRadius, pillCornerRadius, glowPaint)
        }

        canvas.drawRoundRect(
            rect,
            pillCornerRadius,
            pillCornerRadius,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = if (isHighlighted) {
                    Color.argb(
                        (255f * fade).roundToInt(),
                        255,
                        225,
                        0,
                    )
                } else {
                    // Unlit pills reach at most alpha 77, and less near the edges.
                    Color.argb(
                        (77f * fade).roundToInt(),
                        255,
                        255,
                        255,
                    )
                }
            },
        )
    }
    return bitmap
}

/**
 * This replaces the top byte with the clamped alpha and keeps the RGB bits.
 */
private fun Int.withAlpha(alpha: Int): Int {
    return (this and 0x00FFFFFF) or ((alpha.coerceIn(0, 255)) shl 24)
}

/**
 * The Long is converted through toWidgetColorInt before its alpha byte is replaced.
 */
private fun Long.withAlpha(alpha: Int): Int {
    val base = toWidgetColorInt()
    val clamped = alpha.coerceIn(0, 255)
    return (base and 0x00FFFFFF) or (clamped shl 24)
}

private fun RaceWidgetContent.mediumSecondaryText(
    context: Context,
): String {
    // When live, the text joins the live label and the session name with " · ". A null session
    // name leaves just the label.
    return if (isLive()) {
        listOfNotNull(
            context.getString(R.string.race_detail_live),
            activeSessionName,
        ).joinToString(" · ")
    } else {
        dateText
    }
}

private fun seasonProgressRingBitmap(
    context: Context,
    progressFraction: Float,
    sizeDp: Float,
    strokeDp: Float,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val sizePx = (sizeDp * density).roundToInt().coerceAtLeast(1)
    // The stroke is at least 1 px, and the rect is inset by half of it so the stroke is not
    // clipped at the bitmap edges.
    val strokePx = (strokeDp * density).coerceAtLeast(1f)
    val bitmap = createBitmap(sizePx, sizePx)
    val canvas = Canvas(bitmap)

    val inset = strokePx / 2f
    val arcRect = RectF(inset, inset, sizePx - inset, sizePx - inset)

    // Progress arc — the sweep is clamped to at least 0.1% so the round cap still draws a dot.
    val safeProgress = progressFraction.coerceIn(0.001f, 1f)
    val sweep = safeProgress * 360f
    val progressPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = strokePx
        strokeCap = Paint.Cap.ROUND
    }
    // Starting at -90 degrees begins the arc at 12 o'clock, and a positive sweep runs clockwise.
    // Only the progress arc is drawn, with no track behind it.
    canvas.drawArc(arcRect, -90f, sweep, false, progressPaint)

    return bitmap
}
