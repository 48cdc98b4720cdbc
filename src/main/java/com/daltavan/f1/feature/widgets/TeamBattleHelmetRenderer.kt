/*
 * Turns drawable resources and driver statistics into ARGB_8888 bitmaps for a helmet-style team
 * battle widget. Every function follows the same steps: clamp the display density to 2–3.5,
 * convert the dp sizes to pixel sizes of at least 1, draw on a fresh Canvas and return the bitmap.
 * Nothing is shared between calls. The headshot functions stretch a drawable across the whole
 * bitmap, and one of them mirrors it. The bar functions split two values into proportional fills
 * of two tracks that grow outward from a central gap, and the large section repeats this for five
 * labelled stat rows.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import androidx.core.content.ContextCompat
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Renders Team Battle Widget (helmet style) content as bitmaps.
 *
 * These render headshots, MD progress bars and LG comparison sections.
 */
object TeamBattleHelmetRenderer {

    /**
     * Returns null when resId is null or 0, or when no drawable loads for it. The bounds fill the
     * entire bitmap, so the drawable is stretched to 98x81 dp whatever its own aspect ratio.
     * Example: density 1.5 clamps to 2, giving 196x162 px; density 4 clamps to 3.5, giving 343x284
     * px, because 283.5 rounds up.
     */
    fun renderHeadshotBitmap(
        context: Context,
        resId: Int?,
        widthDp: Float = 98f,
        heightDp: Float = 81f,
    ): Bitmap? {
        if (resId == null || resId == 0) return null
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        // Because of the clamp, the bitmap never falls below 2x or rises above 3.5x its dp size,
        // whatever the device reports.
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, widthPx, heightPx)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Same sizing and null rules as renderHeadshotBitmap, but the image is flipped left-to-right.
     */
    fun renderMirroredHeadshotBitmap(
        context: Context,
        resId: Int?,
        widthDp: Float = 98f,
        heightDp: Float = 81f,
    ): Bitmap? {
        if (resId == null || resId == 0) return null
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.save()
        // Scaling x by -1 about the horizontal centre mirrors everything drawn afterwards into the
        // same bounds. The save/restore pair limits that transform to this single draw.
        canvas.scale(-1f, 1f, widthPx / 2f, heightPx / 2f)
        drawable.setBounds(0, 0, widthPx, heightPx)
        drawable.draw(canvas)
        canvas.restore()
        return bitmap
    }

    /**
     * MD progress bar: 309x3dp.
     */
    fun renderHelmetMediumProgressBar(
        context: Context,
        leftPoints: Double,
        rightPoints: Double,
        accentColor: Int,
        widthDp: Float = 309f,
        heightDp: Float = 3f,
        gapDp: Float = 16f,
    ): Bitmap {
        // Example at density 3: 927x9 px, a gap of 48 px, segmentWidth (927-48)/2 = 439.5 and
        // corner radius 4.5, which makes the ends fully round.
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
        val gapPx = gapDp * density
        val segmentWidth = (widthPx - gapPx) / 2f
        val cornerRadius = heightPx / 2f

        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Background tracks
        val trackPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(25, 255, 255, 255) // rgba(255,255,255,0.1)
                style = Paint.Style.FILL
            }
        val leftTrack = RectF(0f, 0f, segmentWidth, heightPx.toFloat())
        canvas.drawRoundRect(leftTrack, cornerRadius, cornerRadius, trackPaint)
        val rightTrack = RectF(segmentWidth + gapPx, 0f, widthPx.toFloat(), heightPx.toFloat())
        canvas.drawRoundRect(rightTrack, cornerRadius, cornerRadius, trackPaint)

        // The floor of 1.0 avoids dividing by zero when both sides are 0; both fills are then 0
        // and only the tracks are drawn. Example: 30 vs 10 gives a total of 40, so leftFill is
        // 0.75 and rightFill is 0.25. For non-negative inputs whose sum is at least 1, the two
        // fills add up to one segment width.
        val totalPoints = maxOf(leftPoints + rightPoints, 1.0)
        val leftFill = (leftPoints / totalPoints).toFloat().coerceIn(0f, 1f)
        val rightFill = (rightPoints / totalPoints).toFloat().coerceIn(0f, 1f)

        val fillPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = accentColor
                style = Paint.Style.FILL
            }

        // Left fill (right-aligned within left track)
        if (leftFill > 0f) {
            // The left fill is anchored at the inner edge beside the gap, so it grows leftward
            // toward the outer edge as leftFill rises.
            val fillRight = segmentWidth
            val fillLeft = fillRight - (leftFill * segmentWidth)
            val fillRect = RectF(fillLeft, 0f, fillRight, heightPx.toFloat())
            canvas.save()
            // Clipping to the track keeps the fill inside the track's bounds.
            canvas.clipRect(leftTrack)
            canvas.drawRoundRect(fillRect, cornerRadius, cornerRadius, fillPaint)
            canvas.restore()
        }

        // Right fill (left-aligned within right track)
        if (rightFill > 0f) {
            // Mirror of the left fill: it is anchored at the inner edge of the right track and
            // grows rightward.
            val fillLeft = segmentWidth + gapPx
            val fillRight = fillLeft + (rightFill * segmentWidth)
            val fillRect = RectF(fillLeft, 0f, fillRight, heightPx.toFloat())
            canvas.save()
            canvas.clipRect(rightTrack)
            canvas.drawRoundRect(fillRect, cornerRadius, cornerRadius, fillPaint)
            canvas.restore()
        }

        return bitmap
    }

    // Row data: (leftValue, rightValue, leftText, rightText, label)
    private data class ComparisonRowData(
        val leftVal: Double,
        val rightVal: Double,
        val leftText: String,
        val rightText: String,
        val label: String,
    ) {
        /**
         * Lets whole-number stats be passed directly; they are converted to Double so every row
         * uses the same fill arithmetic.
         */
        constructor(leftVal: Int, rightVal: Int, leftText: String, rightText: String, label: String) :
            this(leftVal.toDouble(), rightVal.toDouble(), leftText, rightText, label)
    }

    /**
     * LG comparison section: 5 rows x (text + progress bar).
     * Each row shows values on left/right with a central label and progress bars on each side.
     */
    internal fun renderHelmetLargeComparisonSection(
        context: Context,
        leadingDriver: TeamBattleDriverWidgetLayout,
        trailingDriver: TeamBattleDriverWidgetLayout,
        accentColor: Int,
        widthDp: Float = 309f,
        heightDp: Float = 188f,
    ): Bitmap {
        val density = context.resources.displayMetrics.density.coerceIn(2f, 3.5f)
        val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
        val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)

        val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // Value and label paints share this typeface, and the value paint's alignment is switched
        // per draw.
        val bebasNeue = DriverOverviewTextRenderer.getBebasNeue(context)
        val valuePaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = bebasNeue
                textSize = 15f * density
                color = Color.WHITE
            }
        val labelPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = bebasNeue
                textSize = 10f * density
                color = Color.WHITE
                textAlign = Paint.Align.CENTER
            }
        val trackPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.argb(25, 255, 255, 255)
                style = Paint.Style.FILL
            }

        val rows =
            listOf(
                ComparisonRowData(
                    leadingDriver.pointsRaw,
                    trailingDriver.pointsRaw,
                    leadingDriver.pointsText,
                    trailingDriver.pointsText,
                    "PTS",
                ),
                ComparisonRowData(
                    leadingDriver.winsRaw,
                    trailingDriver.winsRaw,
                    leadingDriver.winsText,
                    trailingDriver.winsText,
                    "Wins",
                ),
                ComparisonRowData(
                    leadingDriver.podiumsRaw,
                    trailingDriver.podiumsRaw,
                    leadingDriver.podiumsText,
                    trailingDriver.podiumsText,
                    "Pod",
                ),
                ComparisonRowData(
                    leadingDriver.polesRaw,
                    trailingDriver.polesRaw,
                    leadingDriver.polesText,
                    trailingDriver.polesText,
                    "POLE",
                ),
                ComparisonRowData(
                    leadingDriver.dnfsRaw,
                    trailingDriver.dnfsRaw,
                    leadingDriver.dnfsText,
                    trailingDriver.dnfsText,
                    "DNFs",
                ),
            )

        // The rows split the height evenly. Example at density 3: heightPx is 564 and rowHeight is
        // 112.8. Within each row the value baseline sits 42 px down, and a 9 px bar starts 60 px
        // down.
        val rowHeight = heightPx.toFloat() / 5f
        val barHeight = 3f * density
        val barRadius = barHeight / 2f
        val labelGap = 24f * density // gap for central label
        val barGap = 8f * density // gap between label and bar

        for ((i, row) in rows.withIndex()) {
            val rowTop = i * rowHeight
            // Value text: top of row
            valuePaint.textAlign = Paint.Align.LEFT
            // Left text is left-aligned at x=0 and right text is right-aligned at the bitmap's
            // right edge. textAlign has to be reset before each draw because one paint serves
            // both.
            canvas.drawText(row.leftText, 0f, rowTop + 14f * density, valuePaint)
            valuePaint.textAlign = Paint.Align.RIGHT
            canvas.drawText(row.rightText, widthPx.toFloat(), rowTop + 14f * density, valuePaint)

            // Progress bar row: bottom part of each row
            val barTop = rowTop + 20f * density
            val centerX = widthPx / 2f

            // Center label
            canvas.drawText(row.label, centerX, barTop + barHeight - 0.5f * density, labelPaint)

            // Left bar
            val leftBarRight = (widthPx.toFloat() - labelGap - barGap * 2f) / 2f
            val leftTrack = RectF(0f, barTop, leftBarRight, barTop + barHeight)
            canvas.drawRoundRect(leftTrack, barRadius, barRadius, trackPaint)

            // Right bar
            val rightBarLeft = centerX + labelGap / 2f + barGap
            val rightTrack = RectF(rightBarLeft, barTop, widthPx.toFloat(), barTop + barHeight)
            canvas.drawRoundRect(rightTrack, barRadius, barRadius, trackPaint)

            // Same zero guard as the medium bar. Example: 5 wins vs 0 gives leftFill 1 and
            // rightFill 0, so the right fill is skipped.
            val totalVal = maxOf(row.leftVal + row.rightVal, 1.0)
            val leftFill = (row.leftVal / totalVal).toFloat().coerceIn(0f, 1f)
            val rightFill = (row.rightVal / totalVal).toFloat().coerceIn(0f, 1f)

            // One width serves both sides, which works because the two tracks are equally wide.
            val leftBarWidth = leftBarRight
            // The side with the greater or equal value gets accentColor, so a tie colours both
            // sides; the smaller side gets white at alpha 76.
            val leftFillColor = if (row.leftVal >= row.rightVal) accentColor else Color.argb(76, 255, 255, 255)
            val rightFillColor = if (row.rightVal >= row.leftVal) accentColor else Color.argb(76, 255, 255, 255)

            // Draw left fill
            if (leftFill > 0f) {
                val fillPaint =
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = leftFillColor
                        style = Paint.Style.FILL
                    }
                // The left fill grows leftward from the inner end of the track, as in the medium
                // bar.
                val fillLeft = leftBarWidth - (leftFill * leftBarWidth)
                val fillRect = RectF(fillLeft, barTop, leftBarWidth, barTop + barHeight)
                canvas.save()
                canvas.clipRect(leftTrack)
                canvas.drawRoundRect(fillRect, barRadius, barRadius, fillPaint)
                canvas.restore()
            }

            // Draw right fill
            if (rightFill > 0f) {
                val fillPaint =
                    Paint(Paint.ANTI_ALIAS_FLAG).apply {
                        color = rightFillColor
                        style = Paint.Style.FILL
                    }
                // The right fill starts at the inner edge of the right track and extends by
                // rightFill times the shared track width.
                val fillRect = RectF(rightBarLeft, barTop, rightBarLeft + (rightFill * leftBarWidth), barTop + barHeight)
                canvas.save()
                canvas.clipRect(rightTrack)
                canvas.drawRoundRect(fillRect, barRadius, barRadius, fillPaint)
                canvas.restore()
            }
        }

        return bitmap
    }
}
