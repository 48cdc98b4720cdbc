/*
 * Draws the bitmaps for a news widget: a header with a red-tinted logo and "NEWS" text, a dark
 * background with a red radial glow, and rounded square thumbnails downloaded over HTTP. Each
 * render method checks its cache first and returns the stored bitmap unless it has been recycled.
 * The header lives in one volatile field, backgrounds in an LRU cache keyed by widget size, and
 * thumbnails in an LRU cache keyed by URL. getCachedThumbnailBitmap only reads the thumbnail
 * cache, so it finds an entry only after fetchRoundedThumbnailBitmap has stored one for that URL.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.util.LruCache

import androidx.core.content.res.ResourcesCompat

import com.daltavan.f1.R
import com.daltavan.f1.data.remote.HttpClientProvider

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.Request

import kotlin.math.roundToInt

/**
 * As a singleton object, its caches are shared by every caller in the process.
 */
object NewsWidgetRenderer {

    // ─── Brand colours ────────────────────────────────────────────────────
    private const val BG_DARK           = 0xFF121212.toInt()
    private const val BRAND_RED         = 0xFFE40E2A.toInt()
    /**
     * Centre colour of the background glow gradient.
     */
    private const val GLOW_RED          = 0xFF5E000C.toInt()

    // ─── Bitmap scale (0.0 – 1.0) ─────────────────────────────────────────
    private const val BG_SCALE = 0.4f

    // ─── Thumbnail dimensions (fixed) ─────────────────────────────────────
    private const val THUMBNAIL_SIZE_PX     = 64
    /**
     * Thumbnail cache keys use roundToInt on this value, so 14.5 becomes 15 in the key.
     */
    private const val THUMBNAIL_RADIUS_PX   = 14.5f

    // ─── Caches ──────────────────────────────────────────────────────────────
    @Volatile private var cachedHeaderBitmap: Bitmap? = null
    /**
     * LruCache counts entries by default here, so at most six background sizes are kept.
     */
    private val backgroundCache = LruCache<String, Bitmap>(6)

    // ═════════════════════════════════════════════════════════════════════
    // HEADER
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Red logo + "NEWS" text, transparent background.
     * Cached — re-created only if the cached bitmap was recycled.
     */
    fun renderHeaderBitmap(context: Context): Bitmap {
        cachedHeaderBitmap?.takeIf { !it.isRecycled }?.let { hit ->
            return hit
        }

        val res     = context.resources
        val density = res.displayMetrics.density

        // The logo is a square this many pixels wide, and it also sets the bitmap height; at
        // density 2.0 it is 40 px.
        val logoSizePx = (20f * density).roundToInt()
        val gapPx      = (2f * density).roundToInt()

        // Measure text width first
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color     = BRAND_RED
            textSize  = 14f * density
            // If loading the font throws or returns null, sans serif is used instead.
            typeface  = runCatching { ResourcesCompat.getFont(context, R.font.bebas_neue_regular) }
                .getOrNull() ?: Typeface.SANS_SERIF
            isDither  = true
        }
        val textMetrics = android.graphics.Rect()
        val textStr     = "NEWS"
        textPaint.getTextBounds(textStr, 0, textStr.length, textMetrics)
        // The advance width from measureText, not the tight bounds, sizes the bitmap so the full
        // glyph spacing fits.
        val textWidthPx = textPaint.measureText(textStr).roundToInt()

        // Adds 4dp of right padding; at density 2.0 the width is 40 + 4 + text width + 8.
        val totalWidth  = logoSizePx + gapPx + textWidthPx + (4f * density).roundToInt()
        val bitmap      = Bitmap.createBitmap(totalWidth, logoSizePx, Bitmap.Config.ARGB_8888)
        val canvas      = Canvas(bitmap)

        // Draw logo
        val bmp: Bitmap? = runCatching {
            BitmapFactory.decodeResource(res, R.drawable.widget_logo)
        }.getOrNull()
        // If the logo resource fails to decode, only the text is drawn.
        if (bmp != null) {
            val tinted = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                // SRC_IN keeps the logo's alpha and replaces its colours with brand red.
                colorFilter   = PorterDuffColorFilter(BRAND_RED, PorterDuff.Mode.SRC_IN)
                isFilterBitmap = true
            }
            canvas.drawBitmap(bmp, null, Rect(0, 0, logoSizePx, logoSizePx), tinted)
        }

        // Draw "NEWS" text to the right of logo
        val x = logoSizePx + gapPx
        // Ascent is negative, so subtracting the mean of descent and ascent centres the text
        // vertically within the logo height.
        val y = logoSizePx / 2f -
                (textPaint.fontMetrics.descent + textPaint.fontMetrics.ascent) / 2f
        canvas.drawText(textStr, x.toFloat(), y, textPaint)

        cachedHeaderBitmap = bitmap
        return bitmap
    }

    // ═════════════════════════════════════════════════════════════════════
    // BACKGROUND
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Dark background bitmap with a red radial glow towards the bottom-right corner.
     * Cached per (width, height) — renders once per distinct widget size.
     */
    fun renderBackgroundBitmap(
        context: Context,
        widthDp: Float,
        heightDp: Float,
    ): Bitmap {
        // The key uses the float dp values plus the scale, for example "250.0x110.0_0.4".
        val key = "${widthDp}x${heightDp}_$BG_SCALE"
        backgroundCache.get(key)?.let { hit ->
            if (!hit.isRecycled) return hit
        }

        // The bitmap holds 0.4 px per dp, so 250dp becomes 100 px; the floor of 1 stops
        // createBitmap from getting a zero size.
        val bitmapWidth  = (widthDp  * BG_SCALE).roundToInt().coerceAtLeast(1)
        val bitmapHeight = (heightDp * BG_SCALE).roundToInt().coerceAtLeast(1)

        // RGB_565 has no alpha channel, which works because the dark fill covers every pixel
        // first.
        val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.RGB_565)
        val canvas = Canvas(bitmap)
        canvas.drawColor(BG_DARK)

        val wF = bitmapWidth.toFloat(); val hF = bitmapHeight.toFloat()
        // The glow radius is 45% of the width but never below 60 px; a 100 px width gives 45,
        // which is raised to 60.
        val radius = (wF * 0.45f).coerceAtLeast(60f)
        val glowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Centred at 95% of each axis. CLAMP repeats the final transparent stop beyond the
            // radius, so only the corner area is tinted.
            shader       = RadialGradient(
                wF * 0.95f, hF * 0.95f, radius,
                intArrayOf(GLOW_RED, 0x88450007.toInt(), 0x00000000),
                floatArrayOf(0f, 0.45f, 1f),
                Shader.TileMode.CLAMP,
            )
        }
        canvas.drawRect(0f, 0f, wF, hF, glowPaint)
        backgroundCache.put(key, bitmap)
        return bitmap
    }

    // ═════════════════════════════════════════════════════════════════════
    // THUMBNAIL — one call per cache miss, returns fixed 64×64 bitmap
    // ═════════════════════════════════════════════════════════════════════

    /**
     * Returns a cached rounded thumbnail if available.
     */
    fun getCachedThumbnailBitmap(
        context: Context,
        imageUrl: String?,
        sizeDp: Int = 52,
        radiusDp: Int = 12,
    ): Bitmap? {
        // sizeDp and radiusDp are unused; the fixed THUMBNAIL_SIZE_PX and
        // THUMBNAIL_RADIUS_PX are used instead
        if (imageUrl.isNullOrBlank()) return null
        // Must build the same key as fetchRoundedThumbnailBitmap, or cached thumbnails are never
        // found.
        val key = "${imageUrl}_${THUMBNAIL_SIZE_PX}_${THUMBNAIL_RADIUS_PX.roundToInt()}"
        return thumbnailCache.get(key)?.takeIf { !it.isRecycled }
    }

    /**
     * Network thumbnail fetch with downsampling to THUMBNAIL_SIZE_PX.
     * Produces a single [THUMBNAIL_SIZE_PX] × [THUMBNAIL_SIZE_PX] bitmap.
     */
    suspend fun fetchRoundedThumbnailBitmap(
        context: Context,
        imageUrl: String?,
        sizeDp: Int  = 52,
        radiusDp: Int = 12,
    ): Bitmap? = withContext(Dispatchers.IO) {
        if (imageUrl.isNullOrBlank()) return@withContext null

        val key = "${imageUrl}_${THUMBNAIL_SIZE_PX}_${THUMBNAIL_RADIUS_PX.roundToInt()}"
        thumbnailCache.get(key)?.takeIf { !it.isRecycled }?.let { return@withContext it }

        val raw = runCatching {
            val req  = Request.Builder().url(imageUrl).build()
            // A blocking call, made on the IO dispatcher set by withContext.
            val resp = HttpClientProvider.client.newCall(req).execute()
            resp.use {
                // A non-2xx response or a missing body makes the whole fetch return null.
                if (!it.isSuccessful) return@use null
                val srcBytes = it.body?.bytes() ?: return@use null

                // Decode bounds only
                val boundsOpts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                // Reads only the dimensions into boundsOpts without allocating pixels.
                BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.size, boundsOpts)

                val sourceW = boundsOpts.outWidth
                val sourceH = boundsOpts.outHeight

                // Calculate sample size — decode near the target size
                var inSampleSize = 1
                // Doubles the sample size while both halved dimensions still reach the target. For
                // a 1000×600 source, half is 500×300, and the loop stops at 8, giving a 125×75
                // decode.
                if (sourceW > THUMBNAIL_SIZE_PX || sourceH > THUMBNAIL_SIZE_PX) {
                    val halfW = sourceW / 2; val halfH = sourceH / 2
                    while (halfW / inSampleSize >= THUMBNAIL_SIZE_PX &&
                        halfH / inSampleSize >= THUMBNAIL_SIZE_PX) {
                        inSampleSize *= 2
                    }
                }

                val decodeOpts = BitmapFactory.Options().apply {
                    this.inSampleSize      = inSampleSize.coerceAtLeast(1)
                    // The decoded source is opaque RGB_565; the output below uses ARGB_8888 so its
                    // rounded corners can be transparent.
                    inPreferredConfig      = Bitmap.Config.RGB_565
                }
                // Returns null if the bytes are not a decodable image, which ends the fetch with
                // null.
                BitmapFactory.decodeByteArray(srcBytes, 0, srcBytes.size, decodeOpts)
            }
        }.getOrNull() ?: return@withContext null

        val output = runCatching {
            val bmp    = Bitmap.createBitmap(
                THUMBNAIL_SIZE_PX, THUMBNAIL_SIZE_PX, Bitmap.Config.ARGB_8888,
            )
            val canvas = Canvas(bmp)

            // Centre-crop
            val scaleFactor: Float
            val offsetX: Float
            val offsetY: Float
            // Scales the shorter side to 64 px and centres the overflow. For 125×75 the scale is
            // about 0.853, the width becomes about 106.7, and offsetX is about -21.3.
            if (raw.width > raw.height) {
                scaleFactor = THUMBNAIL_SIZE_PX.toFloat() / raw.height
                offsetX     = (THUMBNAIL_SIZE_PX - raw.width * scaleFactor) * 0.5f
                offsetY     = 0f
            } else {
                scaleFactor = THUMBNAIL_SIZE_PX.toFloat() / raw.width
                offsetY     = (THUMBNAIL_SIZE_PX - raw.height * scaleFactor) * 0.5f
                offsetX     = 0f
            }

            val matrix = Matrix().apply {
                setScale(scaleFactor, scaleFactor)
                postTranslate(offsetX, offsetY)
            }
            val shader = BitmapShader(raw, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
                .apply { setLocalMatrix(matrix) }

            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.shader = shader; isDither = true }
            val bounds = RectF(0f, 0f, THUMBNAIL_SIZE_PX.toFloat(), THUMBNAIL_SIZE_PX.toFloat())
            // Pixels outside the rounded rectangle stay transparent, which gives the rounded
            // corners.
            canvas.drawRoundRect(bounds, THUMBNAIL_RADIUS_PX, THUMBNAIL_RADIUS_PX, paint)

            bmp
        }.getOrNull() ?: return@withContext null

        thumbnailCache.put(key, output)
        return@withContext output
    }

    /**
     * Holds up to 30 thumbnails by entry count. It is initialised with the object, before any
     * method can run.
     */
    private val thumbnailCache = LruCache<String, Bitmap>(30)
}
