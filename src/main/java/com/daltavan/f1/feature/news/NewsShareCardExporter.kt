/*
 * Turns a news headline and optional cover image into a fixed-size PNG share card and sends it to
 * the photo album, the clipboard or the system share sheet. A caller first fetches the cover with
 * loadCoverBitmap, passes it (or null) to renderCardBitmap, then hands the result to
 * saveBitmapToAlbum, copyBitmapToClipboard or shareBitmapViaSystemSheet. The object holds only
 * constants and no mutable state. The clipboard and share paths both write the card to the same
 * cache folder through writeSharePngUri, and each call to it empties that folder first.
 */
package com.daltavan.f1.feature.news

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.toBitmap
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.daltavan.f1.R
import com.daltavan.f1.screenshot.ScreenshotCaptureCoordinator
import com.daltavan.f1.ui.theme.GridOneTypography
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object NewsShareCardExporter {
    /**
     * Every layout length below is written in base units times this factor, so the card is laid
     * out at 345×460 and exported at three times that density.
     */
    private const val EXPORT_SCALE = 3f
    /**
     * 345 × 3 = 1035 px wide; the height below is 460 × 3 = 1380 px, keeping the 3:4 aspect.
     */
    internal val EXPORT_WIDTH_PX = (345f * EXPORT_SCALE).roundToInt()
    internal val EXPORT_HEIGHT_PX = (460f * EXPORT_SCALE).roundToInt()
    private const val CARD_BASE_COLOR = 0xFF090A0A.toInt()
    private const val BRAND_RED = 0xFFE40E2A.toInt()
    /**
     * Title size multipliers tried in order by buildFittedTitleLayout; with a 72 px base they give
     * 72, 67.68, 63.36, 59.76 and 56.16 px.
     */
    private val TITLE_SCALE_STEPS = floatArrayOf(1f, 0.94f, 0.88f, 0.83f, 0.78f)

    suspend fun loadCoverBitmap(
        context: Context,
        imageUrl: String?,
    ): Bitmap? {
        // A null, empty or whitespace-only URL becomes empty and returns null, so the card falls
        // back to its placeholder cover.
        val trimmed = imageUrl?.trim().orEmpty()
        if (trimmed.isEmpty()) return null

        return withContext(Dispatchers.IO) {
            // Any load or conversion error is swallowed and yields null, as does a non-success
            // Coil result.
            runCatching {
                val request = ImageRequest.Builder(context)
                    .data(trimmed)
                    .allowHardware(false)
                    .build()
                val bitmap = (Coil.imageLoader(context).execute(request) as? SuccessResult)
                    ?.drawable
                    ?.toBitmap()
                    ?: return@runCatching null
                // Hardware bitmaps cannot be drawn into a software Canvas, so a hardware result is
                // copied to ARGB_8888 even though allowHardware(false) was requested.
                if (bitmap.config == Bitmap.Config.HARDWARE) {
                    bitmap.copy(Bitmap.Config.ARGB_8888, false)
                } else {
                    bitmap
                }
            }.getOrNull()
        }
    }

    /**
     * Draws the card off the main thread into a new 1035×1380 bitmap, which the caller owns;
     * coverBitmap is only read and is never recycled here.
     */
    suspend fun renderCardBitmap(
        context: Context,
        title: String,
        coverBitmap: Bitmap?,
    ): Bitmap {
        return withContext(Dispatchers.Default) {
            val width = EXPORT_WIDTH_PX.toFloat()
            val height = EXPORT_HEIGHT_PX.toFloat()
            val bitmap = Bitmap.createBitmap(EXPORT_WIDTH_PX, EXPORT_HEIGHT_PX, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)

            val clipPath = Path().apply {
                addRoundRect(RectF(0f, 0f, width, height), 32f * EXPORT_SCALE, 32f * EXPORT_SCALE, Path.Direction.CW)
            }

            canvas.save()
            // Everything up to the clip pop below is clipped to the card's rounded corners (radius
            // 96 px); the border is drawn after the pop so its stroke is not cut.
            canvas.clipPath(clipPath)
            canvas.drawColor(CARD_BASE_COLOR)

            if (coverBitmap != null && !coverBitmap.isRecycled && coverBitmap.width > 0 && coverBitmap.height > 0) {
                // Center-crop scale: the larger ratio makes the cover cover the whole card. For a
                // 1920×1080 cover, scale = max(0.539, 1.278) = 1.278, giving 2453×1380 drawn at
                // left ≈ −709, so the sides are cropped evenly.
                val scale = max(width / coverBitmap.width.toFloat(), height / coverBitmap.height.toFloat())
                val drawWidth = coverBitmap.width * scale
                val drawHeight = coverBitmap.height * scale
                val left = (width - drawWidth) / 2f
                val top = (height - drawHeight) / 2f
                canvas.drawBitmap(
                    coverBitmap,
                    null,
                    RectF(left, top, left + drawWidth, top + drawHeight),
                    Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
                )
            } else {
                // Placeholder when there is no usable cover: dark fill plus a 168 px logo centered
                // and tinted white at alpha round(102 × 0.6) = 61.
                canvas.drawColor(0xFF141414.toInt())
                BitmapFactory.decodeResource(context.resources, R.drawable.widget_logo)?.let { logo ->
                    val logoSize = 56f * EXPORT_SCALE
                    val left = (width - logoSize) / 2f
                    val top = (height - logoSize) / 2f
                    val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                        alpha = (102 * 0.6f).roundToInt()
                        colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                    }
                    canvas.drawBitmap(logo, null, RectF(left, top, left + logoSize, top + logoSize), paint)
                    // The logo is decoded fresh for this draw and recycled right after, since
                    // nothing else holds it.
                    logo.recycle()
                }
            }

            // 0.47826087 is 220/460, so the shade starts 660 px above the bottom at y = 720. It
            // fades from transparent to 80% black by about y = 1072 and stays there to the bottom,
            // keeping white text readable over bright covers.
            val footerTop = height - (height * 0.47826087f)
            val footerPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                shader = LinearGradient(
                    0f,
                    footerTop,
                    0f,
                    height,
                    intArrayOf(0x00000000, 0xCC000000.toInt(), 0xCC000000.toInt()),
                    floatArrayOf(0f, 0.533f, 1f),
                    Shader.TileMode.CLAMP,
                )
            }
            canvas.drawRect(0f, footerTop, width, height, footerPaint)

            // Footer row is badge, gap, wordmark, centered as one group. Total 60 + 24 + 139 = 223
            // px starts at x = 406, with the badge bottom 48 px above the card edge at y = 1332.
            val badgeSize = 20f * EXPORT_SCALE
            val brandHeight = 9f * EXPORT_SCALE
            // The wordmark width is a fixed 139 px and is not multiplied by EXPORT_SCALE, unlike
            // the height beside it.
            val brandWidth = 139.15385f.roundToInt().toFloat()
            val labelGap = 8f * EXPORT_SCALE
            val totalWidth = badgeSize + labelGap + brandWidth
            val footerStart = (width - totalWidth) / 2f
            val footerBottom = height - (16f * EXPORT_SCALE)
            // Row center y = 1332 − 30 = 1302; the 27 px wordmark is centered on it at top
            // round(1288.5) = 1289.
            val footerCenterY = footerBottom - (badgeSize / 2f)

            val badgeRect = RectF(footerStart, footerBottom - badgeSize, footerStart + badgeSize, footerBottom)
            val badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = BRAND_RED
            }
            canvas.drawRoundRect(badgeRect, 6f * EXPORT_SCALE, 6f * EXPORT_SCALE, badgePaint)

            // The same logo resource is decoded again, tinted white and stretched to the 60 px
            // badge square over the red rounded badge.
            BitmapFactory.decodeResource(context.resources, R.drawable.widget_logo)?.let { logo ->
                val logoPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG).apply {
                    colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
                }
                canvas.drawBitmap(logo, null, badgeRect, logoPaint)
                logo.recycle()
            }

            // Drawable bounds must be whole pixels, so the wordmark's left at 406 + 60 + 24 = 490
            // and its top are rounded before setBounds.
            ContextCompat.getDrawable(context, R.drawable.news_brand_vector)?.let { drawable ->
                val brandLeft = (footerStart + badgeSize + labelGap).roundToInt()
                val brandTop = (footerCenterY - (brandHeight / 2f)).roundToInt()
                drawable.setBounds(
                    brandLeft,
                    brandTop,
                    (brandLeft + brandWidth).roundToInt(),
                    (brandTop + brandHeight).roundToInt(),
                )
                drawable.draw(canvas)
            }

            val normalizedTitle = title.trim()
            // A blank title skips the headline entirely and leaves only the cover and footer.
            if (normalizedTitle.isNotEmpty()) {
                val horizontalPadding = (39f * EXPORT_SCALE).roundToInt()
                // 117 px of padding on each side leaves 801 px for text; the floor of 10 only
                // guards a degenerate width.
                val textWidth = (width - horizontalPadding * 2).roundToInt().coerceAtLeast(10)
                val typeface = resolveHeadlineTypeface(context, normalizedTitle)
                val titleLayout = buildFittedTitleLayout(
                    text = normalizedTitle,
                    typeface = typeface,
                    baseTextSizePx = 24f * EXPORT_SCALE,
                    maxWidthPx = textWidth,
                )
                // The title is bottom-anchored 48 px above the badge (y = 1224) and grows upward
                // by its layout height, so longer titles rise into the gradient rather than
                // overlapping the footer.
                val titleBottom = badgeRect.top - (16f * EXPORT_SCALE)
                val titleTop = titleBottom - titleLayout.height
                canvas.save()
                canvas.translate(horizontalPadding.toFloat(), titleTop)
                titleLayout.draw(canvas)
                canvas.restore()
            }

            // Pops the rounded clip saved before drawing the card content.
            canvas.restoreToCount(canvas.save().let { count ->
                canvas.restoreToCount(count)
                // save() returns the depth before it saves. With the clip save still open that is
                // 2, so restoring to 2 drops this temporary save, and restoring to 2 − 1 = 1 pops
                // the clip.
                count - 1
            })

            val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1f * EXPORT_SCALE
                // 10% white hairline; insetting the rectangle by half the stroke and using radius
                // 31.5 × 3 keeps the whole 3 px stroke inside the bitmap and on the rounded edge.
                color = 0x1AFFFFFF
            }
            canvas.drawRoundRect(
                RectF(0.5f * EXPORT_SCALE, 0.5f * EXPORT_SCALE, width - 0.5f * EXPORT_SCALE, height - 0.5f * EXPORT_SCALE),
                31.5f * EXPORT_SCALE,
                31.5f * EXPORT_SCALE,
                borderPaint,
            )

            bitmap
        }
    }

    internal fun resolveHeadlineTypeface(
        context: Context,
        text: String,
    ): Typeface {
        // CJK text uses the heavy serif font and everything else the display font. If loading
        // fails or returns null, the system bold default is used instead, so this never throws.
        val fontRes = if (GridOneTypography.isCjk(text)) R.font.source_han_serif_sc_heavy else R.font.bebas_neue_regular
        return runCatching { ResourcesCompat.getFont(context, fontRes) }.getOrNull() ?: Typeface.DEFAULT_BOLD
    }

    internal fun buildFittedTitleLayout(
        text: String,
        typeface: Typeface,
        baseTextSizePx: Float,
        maxWidthPx: Int,
    ): StaticLayout {
        val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = Color.WHITE
            this.typeface = typeface
        }

        // Returns the first, largest size whose centered layout fits in five lines or fewer at
        // 1.18 line spacing; includePad is off so the layout height measures only the lines
        // themselves.
        TITLE_SCALE_STEPS.forEach { scale ->
            textPaint.textSize = baseTextSizePx * scale
            val layout = StaticLayout.Builder.obtain(text, 0, text.length, textPaint, maxWidthPx)
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setLineSpacing(0f, 1.18f)
                .setIncludePad(false)
                .build()
            if (layout.lineCount <= 5) {
                return layout
            }
        }

        // Reached only when even the smallest step exceeds five lines; the text is rebuilt at that
        // size and cut to five lines with a trailing ellipsis.
        textPaint.textSize = baseTextSizePx * TITLE_SCALE_STEPS.last()
        return StaticLayout.Builder.obtain(text, 0, text.length, textPaint, maxWidthPx)
            .setAlignment(Layout.Alignment.ALIGN_CENTER)
            .setLineSpacing(0f, 1.18f)
            .setIncludePad(false)
            .setMaxLines(5)
            .setEllipsize(TextUtils.TruncateAt.END)
            .build()
    }

    suspend fun saveBitmapToAlbum(
        context: Context,
        bitmap: Bitmap,
        screenshotCaptureCoordinator: ScreenshotCaptureCoordinator?,
    ): Boolean {
        // Marks the start and, in the finally block, the end of this app's own MediaStore write
        // for the screenshot coordinator; a null coordinator skips both calls.
        screenshotCaptureCoordinator?.suppressMediaStoreCapture("news share save started")
        return try {
            withContext(Dispatchers.IO) {
                runCatching {
                    val resolver = context.contentResolver
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, "GridOne_News_${System.currentTimeMillis()}.png")
                        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                        put(MediaStore.Images.Media.RELATIVE_PATH, "${Environment.DIRECTORY_PICTURES}/GridOne")
                        // IS_PENDING = 1 keeps the half-written image hidden from other apps until
                        // the flag is cleared after a full write.
                        put(MediaStore.Images.Media.IS_PENDING, 1)
                    }
                    // The timestamp in the display name keeps repeated saves from colliding.
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                        ?: error("Unable to create MediaStore asset")

                    try {
                        resolver.openOutputStream(uri)?.use { out ->
                            val saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                            check(saved) { "Failed to encode news share PNG" }
                        } ?: error("Unable to open MediaStore output stream")

                        val clearPending = ContentValues().apply {
                            put(MediaStore.Images.Media.IS_PENDING, 0)
                        }
                        resolver.update(uri, clearPending, null, null)
                    } catch (throwable: Throwable) {
                        // On any failure after the row exists, the row is deleted so no empty or
                        // broken image is left in the album, then the error is rethrown to
                        // runCatching, which turns it into false.
                        resolver.delete(uri, null, null)
                        throw throwable
                    }
                }.isSuccess
            }
        } finally {
            screenshotCaptureCoordinator?.suppressMediaStoreCapture("news share save completed")
        }
    }

    suspend fun copyBitmapToClipboard(
        context: Context,
        bitmap: Bitmap,
    ): Boolean {
        val uri = writeSharePngUri(
            context = context,
            bitmap = bitmap,
        ) ?: return false

        // The PNG is written on IO first; the clipboard is then set on the main thread. A missing
        // clipboard service or any exception returns false.
        return withContext(Dispatchers.Main.immediate) {
            runCatching {
                val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                    ?: return@runCatching false
                clipboard.setPrimaryClip(ClipData.newUri(context.contentResolver, "GridOne News", uri))
                true
            }.getOrDefault(false)
        }
    }

    suspend fun shareBitmapViaSystemSheet(
        context: Context,
        bitmap: Bitmap,
    ): Boolean {
        val uri = writeSharePngUri(
            context = context,
            bitmap = bitmap,
        ) ?: return false

        // The intent is built before switching threads; only startActivity runs on the main
        // dispatcher, and a failure to launch returns false.
        val chooserIntent = buildSystemShareChooserIntent(
            context = context,
            uri = uri,
        )

        return withContext(Dispatchers.Main.immediate) {
            runCatching {
                context.startActivity(chooserIntent)
                true
            }.getOrDefault(false)
        }
    }

    internal fun buildSystemShareChooserIntent(
        context: Context,
        uri: Uri,
    ): Intent {
        val sendIntent = Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            // Setting clipData alongside EXTRA_STREAM attaches the URI to the intent's clip, so
            // the read-grant flag covers it when the chooser forwards the intent to the chosen
            // app.
            clipData = ClipData.newUri(context.contentResolver, "GridOne News", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        return Intent.createChooser(sendIntent, null).apply {
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            if (!hasActivityHost(context)) {
                // Starting an activity from a context with no activity behind it requires
                // FLAG_ACTIVITY_NEW_TASK.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
        }
    }

    /**
     * Walks the ContextWrapper chain through baseContext; it returns true on the first Activity
     * found and false as soon as a context is neither an Activity nor a wrapper.
     */
    private fun hasActivityHost(context: Context): Boolean {
        var current = context
        while (current !is Activity) {
            val wrapper = current as? ContextWrapper ?: return false
            current = wrapper.baseContext
        }
        return true
    }

    private suspend fun writeSharePngUri(
        context: Context,
        bitmap: Bitmap,
    ): Uri? {
        return withContext(Dispatchers.IO) {
            runCatching {
                // Every file in the share folder is deleted before the new one is written, so only
                // this call's card stays there; a URI from an earlier call stops resolving.
                val shareDir = File(context.cacheDir, "news_share").apply {
                    if (!exists()) {
                        mkdirs()
                    }
                    listFiles()?.forEach { file ->
                        runCatching { file.delete() }
                    }
                }
                val shareFile = File(shareDir, "gridone_news_share_${System.currentTimeMillis()}.png")
                FileOutputStream(shareFile).use { out ->
                    check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                        "Failed to encode share card PNG"
                    }
                }
                // The authority is the package name plus ".fileprovider". getUriForFile throws if
                // no matching provider exposes this cache path, and runCatching turns that, like
                // any write error, into a null URI.
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    shareFile,
                )
            }.getOrNull()
        }
    }
}
