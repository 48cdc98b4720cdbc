/*
 * Builds a widget image synchronously. The background is center-cropped to the requested pixel
 * size. When an element is given, a dark vertical gradient covers the bottom 48%, and the
 * element's drawable is fitted and centered inside that band. The finished bitmap then passes
 * through sanitizeBitmap, which scales it down proportionally if its pixel count exceeds the cap.
 */
package com.daltavan.f1.feature.widgets.custom

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import androidx.core.content.ContextCompat
import com.daltavan.f1.design.DesignAssets
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.sqrt

/**
 * 自定义小部件位图生成器
 *
 * - 按目标小部件尺寸生成 bitmap（由调用方传入）
 * - 底部 48% 区域渐变背景
 * - 内容自适应缩放，不做强拉伸
 *
 * 该生成器不调用任何 Glance/Compose API，可在任意线程同步使用。
 */
object CustomWidgetBitmapGenerator {
    /**
     * Glance 远程图像/RemoteViews 的 bitmap 面积上限。
     *
     * 按 600x600 的总像素上限做保守截断，超出时等比缩小后再交给 RemoteViews。
     */
    const val MAX_REMOTE_VIEWS_AREA: Int = 360000

    /**
     * @param rawBgBitmap 用户原始选择的背景原图
     * @param element 要在底部渐变区域中央展示的元素（可空：若只要看底图，传 null）
     * @param targetWidth 目标小部件像素宽度
     * @param targetHeight 目标小部件像素高度
     */
    fun generateCompositeBitmap(
        context: Context,
        rawBgBitmap: Bitmap,
        element: CustomWidgetElement?,
        targetWidth: Int,
        targetHeight: Int,
    ): Bitmap {
        // ARGB_8888 keeps the alpha channel that the gradient blends through; both sizes must be
        // positive, or createBitmap throws.
        val composite = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(composite)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // 底图全屏充满（保持长宽比 center-crop）
        drawCenterCropBitmap(canvas, rawBgBitmap, targetWidth, targetHeight, paint)

        // With a null element, the result is the cropped background alone, with no gradient.
        if (element != null) {
            // 底部 48% 渐变区域（纵方向）
            val gH = targetHeight * 0.48f
            // Example: targetHeight 400 gives gH 192 and gTop 208, so the band spans rows 208 to
            // 400.
            val gTop = targetHeight - gH
            // Alpha rises from 0x00 through 0x4C and 0xAD to 0xE5 at stops 0, 35%, 70% and 100% of
            // the band; CLAMP holds the edge colors outside it.
            val shader = LinearGradient(
                0f,
                gTop,
                0f,
                targetHeight.toFloat(),
                intArrayOf(
                    0x00000000,
                    0x4C000000,
                    0xAD000000.toInt(),
                    0xE5000000.toInt(),
                ),
                floatArrayOf(0.0f, 0.35f, 0.70f, 1.0f),
                Shader.TileMode.CLAMP,
            )
            val gradPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader }
            canvas.drawRect(0f, gTop, targetWidth.toFloat(), targetHeight.toFloat(), gradPaint)

            // 在渐变区中央绘制元素（等比缩放，不拉伸）
            val resId = resolveElementDrawableResId(context, element)
            // A null or zero id skips the element but keeps the gradient.
            if (resId != null && resId != 0) {
                val drawable = ContextCompat.getDrawable(context, resId)
                if (drawable != null) {
                    // Drawables without an intrinsic size report -1, so clamping to 1 keeps the
                    // aspect ratio finite and positive.
                    val iW = max(1, drawable.intrinsicWidth)
                    val iH = max(1, drawable.intrinsicHeight)
                    val aspect = iW.toFloat() / iH.toFloat()
                    // 元素区域：渐变区中心 88% 高度，同时限制最大宽度 ≤ targetWidth * 0.88
                    var drawH = gH * 0.88f
                    var drawW = aspect * drawH
                    val maxW = targetWidth * 0.88f
                    if (drawW > maxW) {
                        val shrink = maxW / drawW
                        drawW *= shrink
                        drawH *= shrink
                    }
                    // Centers across the full width and vertically inside the band; Int truncation
                    // can shift the position by less than a pixel.
                    val left = ((targetWidth - drawW) / 2f).toInt()
                    val top = (gTop + (gH - drawH) / 2f).toInt()
                    drawable.setBounds(
                        left,
                        top,
                        (left + drawW).toInt(),
                        (top + drawH).toInt(),
                    )
                    drawable.draw(canvas)
                }
            }
        }

        // The result is a smaller scaled copy whenever targetWidth times targetHeight exceeds
        // 360000.
        return sanitizeBitmap(composite, MAX_REMOTE_VIEWS_AREA) ?: composite
    }

    /** 等比例缩放填满 dst 并居中裁剪（center-crop），不会拉伸变形 */
    private fun drawCenterCropBitmap(
        canvas: Canvas,
        src: Bitmap,
        dstW: Int,
        dstH: Int,
        paint: Paint,
    ) {
        val sW = src.width
        val sH = src.height
        // Taking the larger ratio makes both sides cover the destination. Example: 1000x500 into
        // 400x400 gives scale 0.8, a scaled size of 800x400 and dstX -200, so 200 pixels are
        // clipped on each side.
        val scale = max(dstW.toFloat() / sW.toFloat(), dstH.toFloat() / sH.toFloat())
        val scaledW = sW * scale
        val scaledH = sH * scale
        val dstX = (dstW - scaledW) / 2f
        val dstY = (dstH - scaledH) / 2f
        val dstRect = RectF(dstX, dstY, dstX + scaledW, dstY + scaledH)
        canvas.drawBitmap(src, Rect(0, 0, sW, sH), dstRect, paint)
    }

    /** 将元素映射到 drawable resId。 */
    fun resolveElementDrawableResId(context: Context, element: CustomWidgetElement): Int? = when (element) {
        is CustomWidgetElement.TeamLogo -> DesignAssets.teamLogoResourceId(context, element.teamId, null)
        is CustomWidgetElement.DriverNumber -> DesignAssets.driverNumberResourceId(context, element.driverId, null, null)
        is CustomWidgetElement.DriverSignature -> DesignAssets.driverSignatureResourceId(context, element.driverId, null, null)
    }

    /** 像素总数超出 maxArea 时按比例缩小，否则原样返回 */
    fun sanitizeBitmap(bitmap: Bitmap?, maxArea: Int = MAX_REMOTE_VIEWS_AREA): Bitmap? {
        if (bitmap == null) return null
        val area = bitmap.width * bitmap.height
        if (area <= maxArea) return bitmap
        // Scaling each side by the square root of the ratio scales the area by the ratio. Example:
        // 800x600 has 480000 pixels; a scale of about 0.866 gives 692x519, which is 359148 pixels.
        val scale = sqrt(maxArea.toDouble() / area)
        // Flooring keeps the new area at or below maxArea, and clamping to 1 prevents zero-size
        // sides.
        val targetWidth = max(1, floor(bitmap.width * scale).toInt())
        val targetHeight = max(1, floor(bitmap.height * scale).toInt())
        return Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true)
    }
}
