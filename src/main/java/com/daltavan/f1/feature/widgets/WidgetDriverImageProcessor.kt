/*
 * Renders driver portraits, circular avatars and layered backgrounds as bitmaps by decoding
 * drawable resources, sizing them from dp values and screen density, and compositing gradients,
 * tints and masks on a Canvas. Portrait helpers first trim transparent margins with
 * visibleContentBounds, which retries boundsForAlpha at lower alpha thresholds, then place the
 * crop with a right-anchored fit or drawBitmapCenterCropTop. Avatar helpers clip to a circle, fill
 * it with a team surface colour resolved through F1EntityCatalog or a hex fallback, then layer
 * artwork. Background helpers share drawGridPattern and a radial accent glow, and the large
 * standings background reuses the medium stats background and recycles it once copied. Each call
 * decodes its resources afresh and keeps no state between calls.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import androidx.annotation.DrawableRes
import com.daltavan.f1.R
import com.daltavan.f1.design.F1EntityCatalog
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Decodes the drawable, trims its transparent margins, and scales the crop to cover the target
 * box, or to match its width when heightDp is null. It then right-anchors the crop, fades the left
 * side with a DST_IN gradient and, when verticalMask is set, fades the bottom too. Returns null
 * only when the resource cannot be decoded.
 */
internal fun favoriteDriverStatsDriverBitmap(
    context: Context,
    @DrawableRes imageRes: Int,
    widthDp: Float = 206f,
    heightDp: Float? = 257f,
    verticalMask: Boolean = false,
): Bitmap? {
    val source = BitmapFactory.decodeResource(context.resources, imageRes) ?: return null
    // When no pixel passes even the lowest alpha threshold, the bounds fall back to the whole
    // bitmap, so the crop below keeps the image unchanged.
    val contentBounds = visibleContentBounds(source) ?: Rect(0, 0, source.width, source.height)
    val cropped = Bitmap.createBitmap(
        source,
        contentBounds.left,
        contentBounds.top,
        contentBounds.width(),
        contentBounds.height(),
    )
    val density = context.resources.displayMetrics.density
    // coerceAtLeast(1) stops createBitmap from getting a zero size when widthDp is tiny or zero.
    // For example, 206 dp at density 2.0 gives 412 px.
    val targetWidthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
    // A null heightDp makes the output height follow the crop's aspect ratio instead of a fixed
    // box.
    val targetHeightPx = heightDp?.let { (it * density).roundToInt().coerceAtLeast(1) }
    // With a fixed height, the larger ratio is taken so the scaled crop covers the box on both
    // axes. For a 400x600 crop into 412x514 px, that is max(1.03, 0.857) = 1.03.
    val fitScale = if (targetHeightPx != null) {
        maxOf(targetWidthPx / cropped.width.toFloat(), targetHeightPx / cropped.height.toFloat())
    } else {
        // In the width-only fit the crop matches targetWidthPx exactly, and outputHeight below
        // becomes the scaled height, so nothing is cut. For example, 400x600 into 412 px wide
        // gives 618 px tall.
        targetWidthPx / cropped.width.toFloat()
    }
    val scaledWidth = cropped.width * fitScale
    val scaledHeight = cropped.height * fitScale
    val outputHeight = targetHeightPx ?: scaledHeight.roundToInt().coerceAtLeast(1)
    // ARGB_8888 keeps a full alpha channel, which the DST_IN fades below need in order to make
    // pixels transparent.
    val result = Bitmap.createBitmap(targetWidthPx, outputHeight, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    // Because scaledWidth is never below targetWidthPx, left is zero or negative. The image is
    // anchored to the right edge, any overflow is cut on the left, and vertical overflow is cut at
    // the bottom. Example: a 400x600 crop into 412x514 px scales by 1.03 to 412x618, so left is 0
    // and 104 px fall off the bottom.
    val left = targetWidthPx - scaledWidth

    // A null source rect draws the whole crop into the destination rect. Any part outside the
    // output bitmap is simply dropped.
    canvas.drawBitmap(
        cropped,
        null,
        RectF(left, 0f, targetWidthPx.toFloat(), scaledHeight),
        paint,
    )

    // The horizontal ramp spans only the left 62% of the width. CLAMP extends the final white
    // stop, so pixels to the right keep their full alpha. At 412 px the fade ends near x = 255.
    val fadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f,
            0f,
            targetWidthPx * 0.62f,
            0f,
            intArrayOf(
                Color.TRANSPARENT,
                Color.argb(38, 255, 255, 255),
                Color.argb(128, 255, 255, 255),
                Color.WHITE,
            ),
            floatArrayOf(0f, 0.28f, 0.58f, 1f),
            Shader.TileMode.CLAMP,
        )
        // DST_IN multiplies each existing pixel's alpha by the gradient's alpha and ignores the
        // gradient's colour, so it only erases and never tints.
        xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    }
    // The rect covers the whole output, so every pixel is multiplied by the ramp.
    canvas.drawRect(0f, 0f, targetWidthPx.toFloat(), outputHeight.toFloat(), fadePaint)
    // The vertical mask keeps the top 10% fully opaque, thins out through the middle stops, and
    // becomes fully transparent from 90% down, which CLAMP carries to the bottom. On a 514 px
    // output, rows up to about 51 stay opaque and rows from about 463 vanish.
    if (verticalMask) {
        val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f,
                0f,
                0f,
                outputHeight.toFloat(),
                intArrayOf(
                    Color.WHITE,
                    Color.WHITE,
                    Color.argb(199, 255, 255, 255),
                    Color.argb(107, 255, 255, 255),
                    Color.argb(31, 255, 255, 255),
                    Color.TRANSPARENT,
                ),
                floatArrayOf(0f, 0.10f, 0.28f, 0.52f, 0.74f, 0.90f),
                Shader.TileMode.CLAMP,
            )
            xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
        }
        canvas.drawRect(0f, 0f, targetWidthPx.toFloat(), outputHeight.toFloat(), maskPaint)
        maskPaint.xfermode = null
    }
    fadePaint.xfermode = null

    return result
}

/**
 * Reads only the image header, so no pixel memory is allocated, and returns height divided by
 * width. A 400-wide by 600-tall image gives 1.5. Returns null when the size could not be read.
 */
internal fun driverDrawableHeightRatio(
    context: Context,
    @DrawableRes imageRes: Int,
): Float? {
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    // With inJustDecodeBounds set, the call returns no bitmap. It only fills options.outWidth and
    // options.outHeight, so the return value is not kept.
    BitmapFactory.decodeResource(context.resources, imageRes, options)
    // Requiring both sizes to be positive keeps a failed read or a zero width from producing a
    // division by zero or a negative ratio.
    return if (options.outWidth > 0 && options.outHeight > 0) {
        options.outHeight.toFloat() / options.outWidth.toFloat()
    } else {
        null
    }
}

/**
 * Builds a square bitmap holding a circular avatar. Inside the circle it stacks a team-coloured
 * disc, the water_render texture over the full circle, and the driver image cover-fitted into an
 * oversized, top-anchored frame. After the clip is removed, it adds a thin translucent white ring.
 * Returns null only when the driver image fails to decode; a missing texture is just skipped.
 */
internal fun favoriteDriverSmallAvatarBitmap(
    context: Context,
    @DrawableRes imageRes: Int,
    teamName: String?,
    teamColorHex: String?,
    sizeDp: Float = 42f,
): Bitmap? {
    val source = BitmapFactory.decodeResource(context.resources, imageRes) ?: return null
    val density = context.resources.displayMetrics.density
    val sizePx = (sizeDp * density).roundToInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(
        Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG,
    )
    val size = sizePx.toFloat()
    val circle = RectF(0f, 0f, size, size)
    val clipPath = Path().apply {
        addOval(circle, Path.Direction.CW)
    }
    // Saving before the clip lets restoreToCount remove it later, so the ring is drawn outside the
    // clip.
    val savedCanvas = canvas.save()

    canvas.clipPath(clipPath)

    // The catalog colour wins over teamColorHex. A fixed colour is used when neither parses.
    paint.color = resolvedDriverAvatarSurfaceColorInt(
        teamName = teamName,
        fallbackHex = teamColorHex,
    )
    canvas.drawOval(circle, paint)

    val waterBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.water_render,
    )
    // Because waterSize equals size, left and top are both 0 and the texture fills the whole
    // square, which the circle clip then rounds.
    waterBitmap?.let { water ->
        val waterSize = size
        val left = (size - waterSize) / 2f
        val top = (size - waterSize) / 2f
        canvas.drawBitmap(
            water,
            null,
            RectF(left, top, left + waterSize, top + waterSize),
            paint,
        )
    }

    // Frame is larger than the circle; the clip path trims the overflow.
    drawBitmapCenterCropTop(
        canvas = canvas,
        bitmap = source,
        frame = RectF(-0.24000001f * size, 0.03999996f * size, 1.24f * size, 2.44f * size),
        paint = paint,
    )

    // Restoring removes the clip. The driver frame drawn above is 1.48 × size wide starting at
    // -0.24 × size, so an 84 px avatar gets a frame about 124 px wide from x ≈ -20, cut back to
    // the circle.
    canvas.restoreToCount(savedCanvas)

    val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // The stroke is 0.5 dp wide, and its colour is white at 0.12 × 255 ≈ 31 alpha.
        strokeWidth = 0.5f * density
        color = Color.argb((0.12f * 255f).roundToInt(), 255, 255, 255)
    }
    // A stroke is centred on its path, so insetting the oval by half the stroke width keeps the
    // whole ring inside the bitmap edges.
    val strokeInset = 0.25f * density
    canvas.drawOval(
        RectF(strokeInset, strokeInset, size - strokeInset, size - strokeInset),
        strokePaint,
    )

    return output
}

/**
 * Same circle, disc and texture layering as favoriteDriverSmallAvatarBitmap, at a 90 dp default
 * size and with no outer ring. The texture is inset slightly, and the driver frame is narrower
 * than the circle and runs well below it.
 */
internal fun teamBattleDriverAvatarBitmap(
    context: Context,
    @DrawableRes imageRes: Int,
    teamName: String?,
    teamColorHex: String?,
    sizeDp: Float = 90f,
): Bitmap? {
    val source = BitmapFactory.decodeResource(context.resources, imageRes) ?: return null
    val density = context.resources.displayMetrics.density
    val sizePx = (sizeDp * density).roundToInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output)
    val paint = Paint(
        Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG,
    )
    val size = sizePx.toFloat()
    val circle = RectF(0f, 0f, size, size)
    val clipPath = Path().apply {
        addOval(circle, Path.Direction.CW)
    }
    val savedCanvas = canvas.save()

    canvas.clipPath(clipPath)

    paint.color = resolvedDriverAvatarSurfaceColorInt(
        teamName = teamName,
        fallbackHex = teamColorHex,
    )
    canvas.drawOval(circle, paint)

    val waterBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.water_render,
    )
    waterBitmap?.let { water ->
        val waterSize = size * 0.98f
        val left = (size - waterSize) / 2f
        val top = (size - waterSize) / 2f
        canvas.drawBitmap(
            water,
            null,
            RectF(left, top, left + waterSize, top + waterSize),
            paint,
        )
    }

    // Frame runs below the circle; the clip path trims the overflow.
    drawBitmapCenterCropTop(
        canvas = canvas,
        bitmap = source,
        frame = RectF(0.08000001f * size, 0.03999996f * size, 0.91999996f * size, size * 2.48f),
        paint = paint,
    )

    // The frame drawn above is 0.84 × size wide and reaches 2.48 × size down. The cover fit
    // therefore often scales to the frame's height, which widens the image past the frame until
    // the circle clip trims it.
    canvas.restoreToCount(savedCanvas)

    return output
}

/**
 * Trims transparent margins, then cover-fits the crop into a fixed widthDp × heightDp box with
 * drawBitmapCenterCropTop. Horizontal overflow is split evenly between both sides, and vertical
 * overflow falls off the bottom. Returns null only when the resource cannot be decoded.
 */
internal fun favoriteDriverHeroDriverBitmap(
    context: Context,
    @DrawableRes imageRes: Int,
    widthDp: Float = 163f,
    heightDp: Float = 202f,
): Bitmap? {
    val source = BitmapFactory.decodeResource(context.resources, imageRes) ?: return null
    val contentBounds = visibleContentBounds(source) ?: Rect(0, 0, source.width, source.height)
    val cropped = Bitmap.createBitmap(
        source,
        contentBounds.left,
        contentBounds.top,
        contentBounds.width(),
        contentBounds.height(),
    )
    val density = context.resources.displayMetrics.density
    val widthPx = (widthDp * density).roundToInt().coerceAtLeast(1)
    val heightPx = (heightDp * density).roundToInt().coerceAtLeast(1)
    val result = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    drawBitmapCenterCropTop(
        canvas = canvas,
        bitmap = cropped,
        frame = RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat()),
        paint = paint,
    )

    return result
}

/**
 * Reference width of the flame artwork. The two offsets below are divided by it to get fractions
 * of the on-screen flame width.
 */
internal const val DRIVER_FLAME_CANVAS_WIDTH = 304
/**
 * 35 / 304 ≈ 0.115 of the flame width, added to the leftmost flame placement, gives the mask's
 * left edge.
 */
internal const val DRIVER_FLAME_VISIBLE_START = 35
/**
 * 260 / 304 ≈ 0.855 of the flame width, added to the rightmost flame placement, gives the mask's
 * right edge.
 */
internal const val DRIVER_FLAME_VISIBLE_END = 260

/**
 * Drops only the transparent rows above the visible content and keeps two rows of margin; width
 * and the other sides stay unchanged. Content starting at row 50 gives a crop from row 48. Returns
 * null only when decoding fails.
 */
internal fun favoriteDriverFlamePortrait(
    context: Context,
    @DrawableRes imageRes: Int,
): Bitmap? {
    val source = BitmapFactory.decodeResource(context.resources, imageRes) ?: return null
    val contentBounds = visibleContentBounds(source)
    // When no bounds are found, top becomes -2, which the clamp turns into 0.
    val top = ((contentBounds?.top ?: 0) - 2).coerceAtLeast(0)
    // A top of 0 means nothing needs trimming, so the decoded bitmap itself is returned without a
    // copy.
    if (top == 0) return source
    return Bitmap.createBitmap(source, 0, top, source.width, source.height - top)
}

/**
 * Computes where the bottom mask image goes inside a box. The flame is placed once at startMargin
 * from the start edge and once at endMargin from the end edge, and the mask spans from the visible
 * start of the leftmost placement to the visible end of the rightmost. Its height is that width
 * times maskHeightToWidth, and it sits on the bottom margin. Returns null when the span is empty.
 */
internal fun driverFlameMaskBounds(
    boxWidth: Int,
    boxHeight: Int,
    flameWidth: Int,
    startMargin: Int,
    endMargin: Int,
    bottomMargin: Int,
    maskHeightToWidth: Float,
    isRtl: Boolean = false,
): DriverFlameMaskBounds? {
    // In RTL the start margin is measured from the right edge, so the flame's left edge is
    // boxWidth − startMargin − flameWidth. In LTR, with box 400, flame 200, start 20 and end 30,
    // the edges are 20 and 170.
    val startEdge = if (isRtl) boxWidth - startMargin - flameWidth else startMargin
    val endEdge = if (isRtl) endMargin else boxWidth - endMargin - flameWidth
    // Taking min and max keeps left and right ordered whatever the direction or margin sizes.
    val actualLeft = minOf(startEdge, endEdge)
    val actualRight = maxOf(startEdge, endEdge)
    // The product flameWidth × 35 is an Int, and dividing it by a Float keeps the fraction. In the
    // example this gives 20 + 7000 / 304 ≈ 43.0.
    val visibleLeft = (actualLeft + flameWidth * DRIVER_FLAME_VISIBLE_START / DRIVER_FLAME_CANVAS_WIDTH.toFloat())
        .coerceAtLeast(0f)
    // In the example the right edge is 170 + 52000 / 304 ≈ 341.1, which is under the 400 clamp.
    val visibleRight = (actualRight + flameWidth * DRIVER_FLAME_VISIBLE_END / DRIVER_FLAME_CANVAS_WIDTH.toFloat())
        .coerceAtMost(boxWidth.toFloat())
    // Margins large enough to push the visible right edge past the left leave no mask area.
    if (visibleRight <= visibleLeft) return null
    val visibleBottom = (boxHeight - bottomMargin).toFloat()
    // In the example, with boxHeight 300, bottomMargin 10 and ratio 0.25, the width is about
    // 298.0, so top ≈ 290 − 74.5 = 215.5.
    return DriverFlameMaskBounds(
        visibleLeft,
        visibleBottom - (visibleRight - visibleLeft) * maskHeightToWidth,
        visibleRight,
        visibleBottom,
    )
}

/**
 * Draws the flame bottom mask into a transparent bitmap the size of the large header container, at
 * the rect from driverFlameMaskBounds, mirrored for RTL layouts. Returns null when the mask image
 * fails to decode or the bounds are empty.
 */
internal fun renderDriverFlameBottomMask(context: Context): Bitmap? {
    val resources = context.resources
    val source = BitmapFactory.decodeResource(resources, R.drawable.widget_driver_flame_bottom_mask) ?: return null
    val containerWidth = resources.getDimensionPixelSize(R.dimen.widget_driver_flame_header_width)
    val containerHeight = resources.getDimensionPixelSize(R.dimen.widget_driver_flame_large_header_height)
    // The mask's own aspect ratio is passed in, so its drawn height follows the computed visible
    // width without distortion.
    val bounds = driverFlameMaskBounds(
        boxWidth = containerWidth,
        boxHeight = containerHeight,
        flameWidth = resources.getDimensionPixelSize(R.dimen.widget_driver_flame_header_frame_width),
        startMargin = resources.getDimensionPixelSize(R.dimen.widget_driver_flame_header_left_margin),
        endMargin = resources.getDimensionPixelSize(R.dimen.widget_driver_flame_header_right_margin),
        bottomMargin = resources.getDimensionPixelSize(R.dimen.widget_driver_flame_large_bottom_margin),
        maskHeightToWidth = source.height.toFloat() / source.width.toFloat(),
        isRtl = resources.configuration.layoutDirection == android.util.LayoutDirection.RTL,
    ) ?: return null
    // Pixels outside the computed bounds stay fully transparent.
    val output = Bitmap.createBitmap(containerWidth, containerHeight, Bitmap.Config.ARGB_8888)
    Canvas(output).drawBitmap(
        source,
        null,
        RectF(bounds.left, bounds.top, bounds.right, bounds.bottom),
        Paint(Paint.FILTER_BITMAP_FLAG),
    )
    return output
}

/**
 * Cover fit centred on both axes: the larger scale fills the frame and overflow is split evenly. A
 * 100x200 bitmap into a 50x50 frame scales by 0.5 to 50x100, so top becomes −25. Nothing here
 * clips to the frame.
 */
private fun drawBitmapCenterCrop(
    canvas: Canvas,
    bitmap: Bitmap,
    frame: RectF,
    paint: Paint,
) {
    val scale = maxOf(frame.width() / bitmap.width, frame.height() / bitmap.height)
    val drawWidth = bitmap.width * scale
    val drawHeight = bitmap.height * scale
    val left = frame.left + (frame.width() - drawWidth) / 2f
    val top = frame.top + (frame.height() - drawHeight) / 2f
    canvas.drawBitmap(bitmap, null, RectF(left, top, left + drawWidth, top + drawHeight), paint)
}

/**
 * Cover fit that is centred horizontally but pinned to the frame's top, so all vertical overflow
 * falls below. A 100x200 bitmap into a 50x50 frame draws 50x100 from the frame top, 50 px past its
 * bottom. Trimming relies on the canvas clip or the bitmap edge.
 */
private fun drawBitmapCenterCropTop(
    canvas: Canvas,
    bitmap: Bitmap,
    frame: RectF,
    paint: Paint,
) {
    val scale = maxOf(frame.width() / bitmap.width, frame.height() / bitmap.height)
    val drawWidth = bitmap.width * scale
    val drawHeight = bitmap.height * scale
    val left = frame.left + (frame.width() - drawWidth) / 2f
    val top = frame.top
    canvas.drawBitmap(bitmap, null, RectF(left, top, left + drawWidth, top + drawHeight), paint)
}

/**
 * The catalog colour for teamName is tried first, and fallbackHex is used only when the catalog
 * returns null. If the chosen string does not parse, the fixed colour is returned and fallbackHex
 * is not tried.
 */
private fun resolvedDriverAvatarSurfaceColorInt(
    teamName: String?,
    fallbackHex: String?,
): Int {
    return colorIntFromHex(F1EntityCatalog.teamSurfaceHexFor(teamName) ?: fallbackHex)
        ?: Color.rgb(42, 3, 8)
}

/**
 * Trims whitespace, removes one leading '#', and accepts only 6 or 8 hex digits. Color.parseColor
 * reads 8 digits as AARRGGBB. The alpha is then dropped, so "#80FF0000" yields opaque red. A parse
 * failure is caught by runCatching and becomes null.
 */
private fun colorIntFromHex(hex: String?): Int? {
    val normalized = hex?.trim()?.removePrefix("#") ?: return null
    if (normalized.length != 6 && normalized.length != 8) return null
    return runCatching {
        val parsed = Color.parseColor("#$normalized")
        Color.rgb(Color.red(parsed), Color.green(parsed), Color.blue(parsed))
    }.getOrNull()
}

/**
 * Tries alpha thresholds 72, 24 and 8 in order, and the first non-null result wins. A lower pass
 * matters only when no pixel clears the higher one: a faint image whose strongest alpha is 30 gets
 * its bounds from the 24 pass. Returns null when every pixel's alpha is 8 or less.
 */
private fun visibleContentBounds(bitmap: Bitmap): Rect? {
    return boundsForAlpha(bitmap, minAlpha = 72)
        ?: boundsForAlpha(bitmap, minAlpha = 24)
        ?: boundsForAlpha(bitmap, minAlpha = 8)
}

/**
 * Scans every row and grows a box around pixels whose alpha is strictly above minAlpha. The result
 * is a half-open Rect, or null when nothing qualifies. Each call reads all width × height pixels.
 */
private fun boundsForAlpha(bitmap: Bitmap, minAlpha: Int): Rect? {
    // The starting values sit beyond the bitmap on purpose, so the first qualifying pixel sets all
    // four edges. If none qualifies, right stays below left.
    var left = bitmap.width
    var top = bitmap.height
    var right = -1
    var bottom = -1
    // A single row buffer is reused for every getPixels call.
    val row = IntArray(bitmap.width)

    for (y in 0 until bitmap.height) {
        bitmap.getPixels(row, 0, bitmap.width, 0, y, bitmap.width, 1)
        for (x in row.indices) {
            // ushr gives the unsigned top byte, 0 to 255. A signed shift would make alphas of 128
            // and above negative.
            val alpha = (row[x] ushr 24)
            if (alpha > minAlpha) {
                if (x < left) left = x
                if (x > right) right = x
                if (y < top) top = y
                if (y > bottom) bottom = y
            }
        }
    }

    return if (right < left || bottom < top) {
        null
    } else {
        // Adding one makes right and bottom exclusive, as Rect expects. A single pixel at (5, 7)
        // becomes Rect(5, 7, 6, 8), with width and height 1.
        Rect(left, top, right + 1, bottom + 1)
    }
}

/**
 * Draws faint white lines every 19 dp in both directions, starting one spacing in from the origin.
 * No line is drawn at 0, and none at an edge that is an exact multiple. At density 2 on a 328 px
 * width, lines fall at 38, 76 … 304, which is eight lines.
 */
private fun drawGridPattern(
    canvas: Canvas,
    widthPx: Float,
    heightPx: Float,
    density: Float,
) {
    val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        // 0.025 × 255 rounds to an alpha of 6.
        alpha = (0.025f * 255f).roundToInt()
        strokeWidth = 1f * density
        style = Paint.Style.STROKE
    }
    val spacing = 19f * density
    var x = spacing
    while (x < widthPx) {
        canvas.drawLine(x, 0f, x, heightPx, gridPaint)
        x += spacing
    }
    var y = spacing
    while (y < heightPx) {
        canvas.drawLine(0f, y, widthPx, y, gridPaint)
        y += spacing
    }
}

/**
 * Renders a 164 dp square. Layers are drawn in order: base fill, grid, accent glow, tinted
 * driver_bg_1 at alpha 76, left splash, bottom-faded driver image, right splash, and a dark bottom
 * fade. Any artwork that fails to decode is skipped, so a bitmap is always returned.
 */
internal fun favoriteDriverHeroCompositeBackgroundBitmap(
    context: Context,
    accentColor: Int,
    @DrawableRes driverRes: Int? = null,
): Bitmap {
    // Clamping density to 2–3 bounds the bitmap between 328 and 492 px on any screen.
    val density = context.resources.displayMetrics.density.coerceIn(2f, 3f)
    val size = (164f * density).roundToInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output).apply {
        // The draw filter adds anti-aliasing and bitmap filtering to every draw on this canvas,
        // even for paints created without those flags.
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    canvas.drawColor(Color.parseColor("#0D0D0D"))
    drawGridPattern(canvas, size.toFloat(), size.toFloat(), density)

    // inScaled = false decodes resources at their stored pixel size instead of density-scaling
    // them. The destination frames below set the final size.
    val decodeOptions = BitmapFactory.Options().apply {
        inScaled = false
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }

    val width = size.toFloat()

    val glowX = 91.5f * density
    val glowY = 70f * density
    val glowRadius = 115f * density
    // The glow fades from 0.22 × 255 ≈ 56 alpha at the centre to about 20 at 55% of the radius,
    // then to transparent at 115 dp.
    val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = RadialGradient(
            glowX,
            glowY,
            glowRadius,
            intArrayOf(
                Color.argb(0.22f.times(255).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                Color.argb(0.08f.times(255).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
    canvas.drawCircle(glowX, glowY, glowRadius, glowPaint)

    val overDriverBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.driver_bg_1,
        decodeOptions,
    )
    if (overDriverBitmap != null) {
        val widthPx = 175f * density
        // At 175 dp the frame is wider than the 164 dp canvas, so centring it lets it overflow 5.5
        // dp on each side.
        val overDriverLeft = (width - widthPx) / 2f
        val overDriverTop = -8f * density
        val frame = RectF(
            overDriverLeft,
            overDriverTop,
            overDriverLeft + widthPx,
            overDriverTop + 180f * density,
        )
        val overDriverPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            // SRC_IN replaces the artwork's colour with accentColor and keeps its alpha, so only
            // the shape survives, recoloured.
            colorFilter = PorterDuffColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_IN,
            )
            alpha = 76
            isDither = true
        }
        canvas.drawBitmap(overDriverBitmap, null, frame, overDriverPaint)
    }

    val leftBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.driver_graffiti_splash_left,
        decodeOptions,
    )
    if (leftBitmap != null) {
        val splashSize = 135f * density
        val splashLeft = -10f * density
        val splashTop = 12f * density
        val frame = RectF(
            splashLeft,
            splashTop,
            splashLeft + splashSize,
            splashTop + splashSize,
        )
        val splashPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            colorFilter = PorterDuffColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_IN,
            )
            isDither = true
        }
        canvas.drawBitmap(leftBitmap, null, frame, splashPaint)
    }

    if (driverRes != null) {
        val driverBitmap = BitmapFactory.decodeResource(
            context.resources,
            driverRes,
            decodeOptions,
        )
        if (driverBitmap != null) {
            val containerWidth = 164f * density
            val containerHeight = 246f * density

            // Clamping the size to at least 1 keeps the scale division below from dividing by
            // zero.
            val origW = driverBitmap.width.toFloat().coerceAtLeast(1f)
            val origH = driverBitmap.height.toFloat().coerceAtLeast(1f)

            // This is a contain fit, not a cover fit: the smaller scale keeps the whole image
            // inside the 164 × 246 dp box. At density 2, a 600x600 image scales by min(0.547,
            // 0.82) to 328x328, centred vertically at top = −68 + 82 = 14.
            val scale = minOf(containerWidth / origW, containerHeight / origH)
            val drawW = origW * scale
            val drawH = origH * scale

            val baseLeft = (width - containerWidth) / 2f
            // The box starts 34 dp above the canvas and extends to 212 dp, past the 164 dp canvas,
            // so the lower part of the image is cut off.
            val baseTop = -34f * density

            val left = baseLeft + (containerWidth - drawW) / 2f
            val top = baseTop + (containerHeight - drawH) / 2f

            val driverFrame = RectF(left, top, left + drawW, top + drawH)

            // The offscreen layer confines the DST_IN mask to the driver's pixels. Drawn straight
            // onto the canvas, the mask would also erase the grid, glow and splash beneath.
            val saveCount = canvas.saveLayer(driverFrame, null)

            // Desenha a imagem antes da máscara
            val driverPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
                isDither = true
            }
            canvas.drawBitmap(driverBitmap, null, driverFrame, driverPaint)

            // Máscara
            val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                // The fade runs from 65% to 95% of the drawn height. CLAMP keeps everything above
                // fully opaque and everything below fully transparent.
                shader = LinearGradient(
                    0f,
                    top + drawH * 0.65f,
                    0f,
                    top + drawH * 0.95f,
                    intArrayOf(
                        Color.WHITE,
                        Color.TRANSPARENT,
                    ),
                    floatArrayOf(0f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }

            canvas.drawRect(driverFrame, maskPaint)

            // Restoring merges the masked layer back onto the canvas with normal alpha blending.
            canvas.restoreToCount(saveCount)
        }
    }

    // The right splash is drawn after the driver, so it sits on top of the image.
    val rightBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.driver_graffiti_splash_right,
        decodeOptions,
    )
    if (rightBitmap != null) {
        val splashSize = 100f * density
        val splashLeft = 82f * density
        val splashTop = 72f * density
        val frame = RectF(
            splashLeft,
            splashTop,
            splashLeft + splashSize,
            splashTop + splashSize,
        )
        val splashPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            colorFilter = PorterDuffColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_IN,
            )
            isDither = true
        }
        canvas.drawBitmap(
            rightBitmap,
            null,
            frame,
            splashPaint,
        )
    }

    val fadeHeight = 72f * density
    // The fade covers the bottom 72 dp. It goes from transparent to black at 0.6 × 255 ≈ 153 alpha
    // halfway down, then holds that value to the edge.
    val fadePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f,
            size - fadeHeight,
            0f,
            size.toFloat(),
            intArrayOf(
                Color.TRANSPARENT,
                Color.argb(0.6f.times(255).roundToInt(), 0, 0, 0),
                Color.argb(0.6f.times(255).roundToInt(), 0, 0, 0),
            ),
            floatArrayOf(0f, 0.5f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
    canvas.drawRect(
        0f,
        size - fadeHeight,
        width,
        size.toFloat(),
        fadePaint,
    )

    return output
}

/**
 * Renders a 164 dp square with the base fill, the grid, and an accent spotlight at 50% across and
 * 55% down, fading from alpha 76 to 25 at 55% of its radius, then to transparent. It always
 * returns a bitmap and decodes no artwork.
 */
internal fun favoriteDriverSignatureSmallBackgroundBitmap(
    context: Context,
    accentColor: Int,
): Bitmap {
    val density = context.resources.displayMetrics.density.coerceIn(2f, 3f)
    val size = (164f * density).roundToInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output).apply {
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    canvas.drawColor(Color.parseColor("#0D0D0D"))
    drawGridPattern(canvas, size.toFloat(), size.toFloat(), density)

    val spotlightCenterX = size * 0.5f
    val spotlightCenterY = size * 0.55f
    val spotlightRadius = 115f * density
    val spotlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = android.graphics.RadialGradient(
            spotlightCenterX,
            spotlightCenterY,
            spotlightRadius,
            intArrayOf(
                Color.argb(76, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                Color.argb(25, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
    canvas.drawCircle(spotlightCenterX, spotlightCenterY, spotlightRadius, spotlightPaint)

    return output
}

/**
 * Renders a 349 × 164 dp bitmap with the base fill, grid, and a spotlight centred at 20% across
 * and 65% down, 120 dp in radius.
 */
internal fun favoriteDriverSignatureMediumBackgroundBitmap(
    context: Context,
    accentColor: Int,
    scaleOverride: Float? = null,
): Bitmap {
    val density = context.resources.displayMetrics.density
    // A given scaleOverride is used as is and skips the 2–3 density clamp.
    val effectiveDensity = scaleOverride ?: density.coerceIn(2f, 3f)
    val widthPx = (349f * effectiveDensity).roundToInt().coerceAtLeast(1)
    val heightPx = (164f * effectiveDensity).roundToInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output).apply {
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    canvas.drawColor(Color.parseColor("#0D0D0D"))
    drawGridPattern(canvas, widthPx.toFloat(), heightPx.toFloat(), effectiveDensity)

    val spotlightCenterX = widthPx * 0.2f
    val spotlightCenterY = heightPx * 0.65f

    val spotlightRadius = 120f * effectiveDensity

    val spotlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = android.graphics.RadialGradient(
            spotlightCenterX,
            spotlightCenterY,
            spotlightRadius,
            intArrayOf(
                Color.argb(89, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                Color.argb(30, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
    }

    canvas.drawCircle(spotlightCenterX, spotlightCenterY, spotlightRadius, spotlightPaint)

    return output
}

/**
 * Renders a 349 × 365 dp bitmap with the grid over its full height. The spotlight is placed
 * relative to the top 164 dp band and limited to it. Density is clamped to 2–2.5.
 */
internal fun favoriteDriverSignatureLargeBackgroundBitmap(
    context: Context,
    accentColor: Int,
): Bitmap {
    val density = context.resources.displayMetrics.density.coerceIn(2f, 2.5f)
    val widthPx = (349f * density).roundToInt().coerceAtLeast(1)
    val heightPx = (365f * density).roundToInt().coerceAtLeast(1)
    val componentHeight = 164f * density
    val output = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output).apply {
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    canvas.drawColor(Color.parseColor("#0D0D0D"))
    drawGridPattern(canvas, widthPx.toFloat(), heightPx.toFloat(), density)

    val spotlightCenterX = widthPx * 0.2f
    val spotlightCenterY = componentHeight * 0.65f
    val spotlightRadius = 120f * density
    val spotlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = android.graphics.RadialGradient(
            spotlightCenterX,
            spotlightCenterY,
            spotlightRadius,
            intArrayOf(
                Color.argb(89, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                Color.argb(30, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.55f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
    canvas.save()
    // The clip keeps the glow inside the top band. Centred at 0.65 × 164 ≈ 106.6 dp with a 120 dp
    // radius, it would otherwise reach about 226.6 dp down.
    canvas.clipRect(0f, 0f, widthPx.toFloat(), componentHeight)
    canvas.drawCircle(spotlightCenterX, spotlightCenterY, spotlightRadius, spotlightPaint)
    canvas.restore()

    return output
}

/**
 * Renders a 349 dp wide background of heightDp height. Layers are drawn in order: base fill, grid,
 * spotlight, an optional rotated driver code, left splash, bottom-faded driver image, right
 * splash. Missing artwork is skipped and a bitmap is always returned.
 * driverStandingsLargeCompositeBackgroundBitmap draws this as its top band.
 */
internal fun favoriteDriverStatsMediumCompositeBackgroundBitmap(
    context: Context,
    accentColor: Int,
    @DrawableRes driverRes: Int? = null,
    scaleOverride: Float? = null,
    includeDriverBg: Boolean = true,
    heightDp: Float = 164f,
    driverCode: String? = null,
    surfaceColor: Int? = null,
): Bitmap {
    val density = context.resources.displayMetrics.density
    // A given scaleOverride replaces the clamped density, which lets a caller match its own
    // bitmap's scale exactly.
    val effectiveDensity = scaleOverride ?: density.coerceIn(2f, 2.75f)
    val widthPx = (349f * effectiveDensity).roundToInt().coerceAtLeast(1)
    val heightPx = (heightDp * effectiveDensity).roundToInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output).apply {
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    canvas.drawColor(Color.parseColor("#0D0D0D"))
    drawGridPattern(canvas, widthPx.toFloat(), heightPx.toFloat(), effectiveDensity)

    val spotlightCenterX = widthPx * 0.56f
    val spotlightCenterY = heightPx * 0.63f
    val spotlightRadius = 110f * effectiveDensity
    // The spotlight fades from alpha 76 to 0.08 × 255 ≈ 20 at 60% of its 110 dp radius.
    val spotlightPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = android.graphics.RadialGradient(
            spotlightCenterX,
            spotlightCenterY,
            spotlightRadius,
            intArrayOf(
                Color.argb(76, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                Color.argb((0.08f * 255).roundToInt(), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)),
                Color.TRANSPARENT,
            ),
            floatArrayOf(0f, 0.6f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
    canvas.drawCircle(spotlightCenterX, spotlightCenterY, spotlightRadius, spotlightPaint)

    val decodeOptions = BitmapFactory.Options().apply {
        inScaled = false
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }

    // The code is trimmed and uppercased. A null or blank code draws no text at all.
    val overDriverText = driverCode?.trim()?.uppercase().orEmpty()
    if (overDriverText.isNotEmpty()) {
        val overDriverPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = DriverOverviewTextRenderer.getEdoSz(context)
            // The text size equals the spotlight radius, 110 dp scaled.
            textSize = spotlightRadius
            // surfaceColor wins over accentColor when given.
            color = surfaceColor ?: accentColor
            // Setting color also sets alpha from the colour's own alpha byte, so forcing 255
            // afterwards makes the text fully opaque even for a translucent colour.
            alpha = 255
        }
        val textStartX = -23f * effectiveDensity
        val textBaselineY = 46f * effectiveDensity
        // Ascent is negative, so subtracting it moves the baseline down by the font's ascent. That
        // places the tops of the glyphs near textBaselineY instead of the baseline.
        val textY = textBaselineY - overDriverPaint.fontMetrics.ascent
        canvas.save()
        // The canvas is turned 6.1 degrees counter-clockwise around the text start point.
        // Restoring afterwards keeps the rotation from affecting later layers.
        canvas.rotate(-6.1f, textStartX, textBaselineY)
        canvas.drawText(overDriverText, textStartX, textY, overDriverPaint)
        canvas.restore()
    }

    val leftBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.driver_graffiti_splash_left,
        decodeOptions,
    )
    if (leftBitmap != null) {
        // Compared with the hero composite, this splash is larger and sits further right.
        val splashSize = 170f * effectiveDensity
        val splashLeft = 41f * effectiveDensity
        val splashTop = -6f * effectiveDensity
        val frame = RectF(
            splashLeft,
            splashTop,
            splashLeft + splashSize,
            splashTop + splashSize,
        )
        val splashPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            colorFilter = PorterDuffColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_IN,
            )
            isDither = true
        }
        canvas.drawBitmap(leftBitmap, null, frame, splashPaint)
    }

    if (driverRes != null) {
        val driverBitmap = BitmapFactory.decodeResource(
            context.resources,
            driverRes,
            decodeOptions,
        )
        if (driverBitmap != null) {
            val containerWidth = 164f * effectiveDensity
            val containerHeight = 246f * effectiveDensity
            val containerLeftBias = 0f
            val containerTopBias = -34f * effectiveDensity

            val sourceWidth = driverBitmap.width.toFloat().coerceAtLeast(1f)
            val sourceHeight = driverBitmap.height.toFloat().coerceAtLeast(1f)
            // This is the same contain fit and 34 dp upward offset as the hero composite, applied
            // to a wider canvas.
            val scale = minOf(containerWidth / sourceWidth, containerHeight / sourceHeight)
            val drawWidth = sourceWidth * scale
            val drawHeight = sourceHeight * scale
            // The box starts 68 dp left of the horizontal centre. At density 2 on a 698 px width,
            // that gives 349 − 136 = 213 px.
            val containerLeft = (widthPx * 0.5f) - (68f * effectiveDensity) + containerLeftBias
            val left = containerLeft + (containerWidth - drawWidth) / 2f
            val top = containerTopBias + (containerHeight - drawHeight) / 2f
            val driverFrame = RectF(left, top, left + drawWidth, top + drawHeight)
            val maskFrame = driverFrame
            // The layer is bounded to the driver frame, so the DST_IN mask below touches only the
            // driver's pixels.
            val saveCount = canvas.saveLayer(maskFrame, null)
            val driverPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
                isDither = true
            }
            canvas.drawBitmap(driverBitmap, null, driverFrame, driverPaint)
            val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
                shader = LinearGradient(
                    0f,
                    top + drawHeight * 0.65f,
                    0f,
                    top + drawHeight * 0.95f,
                    intArrayOf(
                        Color.WHITE,
                        Color.TRANSPARENT,
                    ),
                    floatArrayOf(0f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRect(maskFrame, maskPaint)
            canvas.restoreToCount(saveCount)
        }
    }

    val rightBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.driver_graffiti_splash_right,
        decodeOptions,
    )
    if (rightBitmap != null) {
        // This splash is placed after the driver image, so it overlaps it from above.
        val splashSize = 100f * effectiveDensity
        val splashLeft = 199f * effectiveDensity
        val splashTop = 62f * effectiveDensity
        val frame = RectF(
            splashLeft,
            splashTop,
            splashLeft + splashSize,
            splashTop + splashSize,
        )
        val splashPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            colorFilter = PorterDuffColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_IN,
            )
            isDither = true
        }
        canvas.drawBitmap(
            rightBitmap,
            null,
            frame,
            splashPaint,
        )
    }

    return output
}

/**
 * Stretches driver_bg_1, tinted with accentColor at alpha 76, over a 159 × 164 dp transparent
 * bitmap, ignoring its aspect ratio. If decoding fails, the bitmap is returned fully transparent.
 */
internal fun favoriteDriverStatsBadgeBitmap(
    context: Context,
    accentColor: Int,
    scaleOverride: Float? = null,
): Bitmap {
    val density = context.resources.displayMetrics.density
    val effectiveDensity = scaleOverride ?: density.coerceIn(2f, 2.75f)
    val widthPx = (159f * effectiveDensity).roundToInt().coerceAtLeast(1)
    val heightPx = (164f * effectiveDensity).roundToInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output).apply {
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    val decodeOptions = BitmapFactory.Options().apply {
        inScaled = false
        inPreferredConfig = Bitmap.Config.ARGB_8888
    }

    val frame = RectF(0f, 0f, widthPx.toFloat(), heightPx.toFloat())
    val overDriverBitmap = BitmapFactory.decodeResource(
        context.resources,
        R.drawable.driver_bg_1,
        decodeOptions,
    )
    if (overDriverBitmap != null) {
        val overDriverPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG or Paint.DITHER_FLAG).apply {
            colorFilter = PorterDuffColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_IN,
            )
            alpha = 76
            isDither = true
        }
        canvas.drawBitmap(overDriverBitmap, null, frame, overDriverPaint)
    }

    return output
}

/**
 * Renders a 349 × 365 dp bitmap. The medium stats composite, at its default 164 dp height, fills
 * the top band. A gradient to black runs from 110 dp to 164 dp, and solid black fills the rest.
 */
internal fun driverStandingsLargeCompositeBackgroundBitmap(
    context: Context,
    accentColor: Int,
    @DrawableRes driverRes: Int? = null,
    driverCode: String? = null,
    surfaceColor: Int? = null,
): Bitmap {
    val density = context.resources.displayMetrics.density.coerceIn(2f, 2.5f)
    val widthPx = (349f * density).roundToInt().coerceAtLeast(1)
    val heightPx = (365f * density).roundToInt().coerceAtLeast(1)
    val output = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(output).apply {
        drawFilter = PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    }

    canvas.drawColor(Color.parseColor("#0D0D0D"))

    // Passing density as scaleOverride makes the medium composite exactly 349 dp wide at this same
    // scale, so it lines up pixel for pixel at the origin.
    val sourceBitmap = favoriteDriverStatsMediumCompositeBackgroundBitmap(
        context = context,
        accentColor = accentColor,
        driverRes = driverRes,
        scaleOverride = density,
        driverCode = driverCode,
        surfaceColor = surfaceColor,
    )
    canvas.drawBitmap(sourceBitmap, 0f, 0f, null)
    // Recycling frees its pixels once they have been copied into output. The bitmap must not be
    // used after this.
    sourceBitmap.recycle()

    val blurTop = 110f * density
    val blurBottom = 164f * density
    // The gradient rises from transparent to alpha 120 at 40%, to 220 at 75%, and to opaque black
    // at 164 dp, where the solid band below takes over.
    val blurPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        shader = LinearGradient(
            0f,
            blurTop,
            0f,
            blurBottom,
            intArrayOf(
                Color.TRANSPARENT,
                Color.argb(120, 0, 0, 0),
                Color.argb(220, 0, 0, 0),
                Color.BLACK,
            ),
            floatArrayOf(0f, 0.4f, 0.75f, 1f),
            Shader.TileMode.CLAMP,
        )
    }
    canvas.drawRect(0f, blurTop, widthPx.toFloat(), blurBottom, blurPaint)

    val solidPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
    }
    // The solid band runs from 164 dp to the bottom, 201 dp tall, and covers the base fill
    // entirely.
    canvas.drawRect(0f, blurBottom, widthPx.toFloat(), heightPx.toFloat(), solidPaint)

    return output
}
