/*
 * Draws the team battle widget's images into ARGB_8888 bitmaps, sizing each from dp values times
 * the screen density clamped to 2–3.5. The card renderers clip to a rounded rectangle with 16dp
 * corners and fill it near-black. The filled variants add an accent-coloured radial glow squashed
 * into a flat ellipse near the top, and the empty variants draw a faint centred "--" instead. The
 * team-name renderer makes a separate bitmap fitted to the measured text, shrinking the font
 * toward a maximum width. The object has no fields, so calls are independent and can come in any
 * order.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import androidx.core.graphics.ColorUtils
import com.daltavan.f1.design.F1EntityCatalog
import java.util.Locale
import kotlin.math.roundToInt

object TeamBattleMediumRenderer {

    fun renderBackgroundBitmap(
        context: Context,
        accentColor: Int,
        widthDp: Float = 349f,
        heightDp: Float = 164f,
    ): Bitmap {
        // Clamping bounds the output size: the default 349x164dp card is 698x328 px even on a
        // density-1 screen, and above 3.5 it stays at 1222x574 px (1221.5 rounded).
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        // coerceAtLeast(1) keeps a zero or negative dp size from reaching createBitmap, which
        // rejects non-positive dimensions.
        val width = (widthDp * density).roundToInt().coerceAtLeast(1)
        val height = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val radius = 16f * density
        val path = Path().apply {
            addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                radius,
                radius,
                Path.Direction.CW,
            )
        }
        // Clipping before any drawing cuts both the fill and the glow to the rounded corners, so
        // the corners stay transparent.
        canvas.clipPath(path)
        canvas.drawColor(Color.rgb(18, 18, 18))

        // Half of the bitmap width, so the glow stays centred for any widthDp (174.5dp at the
        // default 349dp).
        val glowCenterX = width / 2f
        val glowCenterY = 22f * density
        val glowRadius = 165f * density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Accent alpha falls 180, 125, 60, 20, 0 at 0%, 35%, 65%, 85% and 100% of the radius,
            // fading the glow to nothing at its edge.
            shader = RadialGradient(
                glowCenterX,
                glowCenterY,
                glowRadius,
                intArrayOf(
                    ColorUtils.setAlphaComponent(accentColor, 180),
                    ColorUtils.setAlphaComponent(accentColor, 125),
                    ColorUtils.setAlphaComponent(accentColor, 60),
                    ColorUtils.setAlphaComponent(accentColor, 20),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.35f, 0.65f, 0.85f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        // save/restore keeps the vertical scale from applying to anything drawn on this canvas
        // afterwards.
        canvas.save()
        // Scaling y by 75dp/165dp about the centre turns the circle into an ellipse 165dp wide by
        // 75dp tall per side. At density 2 this is 150/330 ≈ 0.45, so the glow reaches from 22dp
        // above the centre down to 97dp from the top.
        canvas.scale(1f, (75f * density) / glowRadius, glowCenterX, glowCenterY)
        canvas.drawCircle(glowCenterX, glowCenterY, glowRadius, paint)
        canvas.restore()

        return bitmap
    }

    /**
     * Same drawing as renderBackgroundBitmap but with a taller default height, and the glow is
     * bounded to the top band.
     */
    fun renderLargeBackgroundBitmap(
        context: Context,
        accentColor: Int,
        widthDp: Float = 349f,
        heightDp: Float = 365f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val width = (widthDp * density).roundToInt().coerceAtLeast(1)
        val height = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val radius = 16f * density
        val path = Path().apply {
            addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                radius,
                radius,
                Path.Direction.CW,
            )
        }
        canvas.clipPath(path)
        canvas.drawColor(Color.rgb(18, 18, 18))

        // Fixed at half the default 349dp width, so this centre does not follow widthDp.
        val glowCenterX = 174.5f * density
        val glowCenterY = 22f * density
        val glowRadius = 165f * density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = RadialGradient(
                glowCenterX,
                glowCenterY,
                glowRadius,
                intArrayOf(
                    ColorUtils.setAlphaComponent(accentColor, 180),
                    ColorUtils.setAlphaComponent(accentColor, 125),
                    ColorUtils.setAlphaComponent(accentColor, 60),
                    ColorUtils.setAlphaComponent(accentColor, 20),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.35f, 0.65f, 0.85f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.save()
        // Limits the glow to the top 164dp, the medium card's default height, regardless of how
        // tall this bitmap is.
        canvas.clipRect(0f, 0f, width.toFloat(), 164f * density)
        canvas.scale(1f, (75f * density) / glowRadius, glowCenterX, glowCenterY)
        canvas.drawCircle(glowCenterX, glowCenterY, glowRadius, paint)
        canvas.restore()

        return bitmap
    }

    fun renderTeamNameBitmap(
        context: Context,
        teamName: String,
        maxWidthDp: Float = 240f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val bebasNeue = DriverOverviewTextRenderer.getBebasNeue(context)
        // Locale.US keeps the uppercasing independent of the device locale's special case rules.
        val upperName = F1EntityCatalog.teamWidgetDisplayName(teamName = teamName).uppercase(Locale.US)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = bebasNeue
            textSize = 47f * density
            textAlign = Paint.Align.CENTER
            isDither = true
        }
        val maxWidthPx = maxWidthDp * density
        var textWidth = paint.measureText(upperName)
        // Shrinks proportionally but never below 55% of 47dp. At density 2, 94px text measuring
        // 600px against a 480px limit becomes 75.2px. Text measuring 1000px is floored to 51.7px
        // and still ends up about 550px wide.
        if (textWidth > maxWidthPx) {
            paint.textSize *= (maxWidthPx / textWidth).coerceAtLeast(0.55f)
            // Remeasured because the bitmap width below is taken from the text width at the final
            // size.
            textWidth = paint.measureText(upperName)
        }

        val metrics = paint.fontMetrics
        // 4dp of horizontal padding in total (2dp per side around the centred text); height is the
        // font's ascent-to-descent span plus 2dp.
        val width = (textWidth + 4f * density).roundToInt().coerceAtLeast(1)
        val height = (metrics.descent - metrics.ascent + 2f * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Putting the baseline at -ascent places the top of the ascent at y = 0.
        val baseline = -metrics.ascent
        // Vertical fade from 80% white (204) at the top to 20% white (51) at the descent line. It
        // is set after measuring, and its coordinates are in bitmap space.
        paint.shader = LinearGradient(
            0f,
            0f,
            0f,
            metrics.descent - metrics.ascent,
            Color.argb(204, 255, 255, 255),
            Color.argb(51, 255, 255, 255),
            Shader.TileMode.CLAMP,
        )
        // With CENTER alignment, x is the midpoint of the padded bitmap.
        canvas.drawText(upperName, width / 2f, baseline, paint)

        return bitmap
    }

    fun renderEmptyBitmap(
        context: Context,
        widthDp: Float = 349f,
        heightDp: Float = 164f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val width = (widthDp * density).roundToInt().coerceAtLeast(1)
        val height = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val radius = 16f * density
        val path = Path().apply {
            addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                radius,
                radius,
                Path.Direction.CW,
            )
        }
        canvas.clipPath(path)
        canvas.drawColor(Color.rgb(18, 18, 18))

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = DriverOverviewTextRenderer.getBebasNeue(context)
            textSize = 20f * density
            color = Color.argb(100, 255, 255, 255)
            textAlign = Paint.Align.CENTER
        }
        val metrics = paint.fontMetrics
        // Ascent is negative, so the baseline sits half the ascent height below the middle. With
        // an ascent of -40px on a 328px bitmap, the baseline is at 184.
        canvas.drawText(
            "--",
            width / 2f,
            height / 2f - metrics.ascent / 2f,
            paint,
        )

        return bitmap
    }

    /**
     * Same as renderEmptyBitmap except for the 365dp default height.
     */
    fun renderLargeEmptyBitmap(
        context: Context,
        widthDp: Float = 349f,
        heightDp: Float = 365f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val width = (widthDp * density).roundToInt().coerceAtLeast(1)
        val height = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val radius = 16f * density
        val path = Path().apply {
            addRoundRect(
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                radius,
                radius,
                Path.Direction.CW,
            )
        }
        canvas.clipPath(path)
        canvas.drawColor(Color.rgb(18, 18, 18))

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = DriverOverviewTextRenderer.getBebasNeue(context)
            textSize = 20f * density
            color = Color.argb(100, 255, 255, 255)
            textAlign = Paint.Align.CENTER
        }
        val metrics = paint.fontMetrics
        canvas.drawText(
            "--",
            width / 2f,
            height / 2f - metrics.ascent / 2f,
            paint,
        )

        return bitmap
    }
}
