/*
 * Turns screenshots that the user takes of a registered Activity into the app's own copy of that
 * Activity's window: it stamps a brand mark on the copy and saves it as a PNG under a subfolder of
 * Pictures through MediaStore. start() registers an API 34 screen-capture callback. When
 * Build.MANUFACTURER matches NIO_MANUFACTURER, it also registers a MediaStore image observer whose
 * debounced changes act as a second trigger. Both triggers go through requestCapture, which drops
 * repeats within 1.5 s; handleSystemScreenshot then allocates a bitmap, PixelCopy fills it after a
 * short delay (or the decor view is drawn instead), addBrandMark draws onto it, and saveBranded
 * writes it on the IO dispatcher. The isCapturing and isSaving flags, the registered Activity and
 * the suppression deadline are shared by these callbacks, which all run on the main looper, and
 * release() is final: afterwards start and every trigger are ignored.
 */
package com.daltavan.f1.screenshot

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.ContentObserver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Log
import android.view.PixelCopy
import android.view.View
import android.widget.Toast
import androidx.annotation.RequiresApi
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.daltavan.f1.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Only the application context of the constructor argument is kept; the Activity is held
 * separately in registeredActivity between start and stop.
 */
class ScreenshotCaptureCoordinator(context: Context) {
    /**
     * Set when a trigger is accepted and cleared once the PixelCopy result is handled or any step
     * fails; while true, new triggers are rejected.
     */
    var isCapturing by mutableStateOf(false) // 是否正在截屏
        private set

    /**
     * True from the start of saveBranded until the IO write returns, so only one save runs at a
     * time.
     */
    var isSaving by mutableStateOf(false) // 是否正在保存截图
        private set

    private val appContext = context.applicationContext // 应用上下文
    private val mainHandler = Handler(Looper.getMainLooper()) // 主线程Handler
    /**
     * SupervisorJob keeps one failed save from cancelling the scope, and the Main dispatcher makes
     * code after withContext resume on the main thread, where the Compose state and Toasts are
     * touched.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate) // 协程作用域
    private var saveJob: Job? = null // 保存任务引用
    private var registeredActivity: Activity? = null // 已注册的Activity
    /**
     * Typed Any so that the field never names Activity.ScreenCaptureCallback, which exists only
     * from API 34.
     */
    private var screenCaptureCallback: Any? = null // Android 14截屏回调
    private var mediaStoreObserver: ContentObserver? = null // NIO系统的文件存储监听
    private var lastAcceptedCaptureAt = 0L // 最后一次截屏时间（用于去重）
    private var pendingFallbackCapture: Runnable? = null // 待处理的兜底截屏任务
    private var suppressMediaStoreEventsUntil = 0L // MediaStore 事件抑制截止时间（应用自身保存截图时忽略）
    /** 防重复监听：保存是否已 release。 */
    private var isReleased = false

    /**
     * Requires API 34 and an unreleased coordinator. Calling it again with the same Activity does
     * nothing; calling it with a different Activity first tears down the listeners of the previous
     * one.
     */
    fun start(activity: Activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            log("start ignored: API ${Build.VERSION.SDK_INT} < 34")
            return
        }
        if (isReleased) {
            log("start ignored: coordinator already released")
            return
        }
        if (registeredActivity === activity) {
            log("start ignored: callback already registered for ${activity.javaClass.simpleName}")
            return
        }

        log(
            "start: activity=${activity.javaClass.name}, " +
                "sdk=${Build.VERSION.SDK_INT}, " +
                "permission=${activity.checkSelfPermission(android.Manifest.permission.DETECT_SCREEN_CAPTURE)}"
        )

        // 如果已有注册的回调，先取消
        registeredActivity?.let(::unregisterListeners)
        // Set before registering, because every callback compares its Activity against this field
        // and drops events from any other.
        registeredActivity = activity
        // A registration failure is logged and leaves the callback null, but start still goes on
        // to try the MediaStore fallback.
        screenCaptureCallback = runCatching {
            Api34Impl.register(activity) {
                log("system screenshot callback entered: activity=${activity.javaClass.simpleName}, thread=${Thread.currentThread().name}")
                // The capture request is queued on the main handler rather than run inside the
                // system callback.
                mainHandler.post { requestCapture(activity, CaptureSource.SYSTEM_CALLBACK) }
            }
        }.onFailure { error ->
            Log.e(TAG, "start failed while registering ScreenCaptureCallback", error)
        }.getOrNull()
        if (screenCaptureCallback == null) {
            log("start: ScreenCaptureCallback was not registered")
        } else {
            log("start: ScreenCaptureCallback registered")
        }

        registerMediaStoreFallback(activity)
        log(
            "start complete: official=${screenCaptureCallback != null}, " +
                "mediaStoreFallback=${mediaStoreObserver != null}"
        )
    }

    /**
     * Only the currently registered Activity can stop the listeners; clearing isCapturing lets a
     * later start accept triggers even if a capture was in flight, whose result is then discarded
     * by the identity checks.
     */
    fun stop(activity: Activity) {
        if (registeredActivity !== activity) {
            log("stop ignored: activity is not registered")
            return
        }
        log("stop: unregistering screenshot listeners")
        unregisterListeners(activity)
        isCapturing = false
        log("stop complete")
    }

    /**
     * The delayed PixelCopy runnable is not removed here; it checks isReleased itself, recycles
     * its bitmap and resets isCapturing.
     */
    fun release() {
        if (isReleased) {
            log("release ignored: already released")
            return
        }
        log("release: registered=${registeredActivity != null}, capturing=$isCapturing")
        isReleased = true
        registeredActivity?.let(::unregisterListeners)
        registeredActivity = null
        screenCaptureCallback = null
        saveJob?.cancel()
        saveJob = null
        scope.cancel()
        log("release complete")
    }

    /**
     * Example: a capture accepted at t=10000 ms makes a trigger at 11200 (elapsed 1200 < 1500) be
     * ignored, while one at 11600 is handled. A value of 0 means nothing has been accepted yet.
     */
    private fun requestCapture(activity: Activity, source: CaptureSource) {
        // 如果是系统回调触发，取消待处理的兜底截屏
        if (source == CaptureSource.SYSTEM_CALLBACK) {
            // An official callback supersedes any MediaStore event waiting out its debounce, so
            // one screenshot does not schedule a second capture.
            cancelPendingFallback("official callback received")
        }
        val now = SystemClock.elapsedRealtime()
        val elapsed = now - lastAcceptedCaptureAt
        // 去重机制：防止重复截屏（1500ms内同一张截屏只处理一次）
        if (lastAcceptedCaptureAt > 0L && elapsed < CAPTURE_DEDUPE_MS) {
            log("capture ignored: source=$source, duplicate after ${elapsed}ms")
            return
        }

        handleSystemScreenshot(
            activity = activity,
            source = source,
            triggerTime = now,
        )
    }

    /**
     * The when picks the first matching reason, so a released coordinator is reported before any
     * busy state.
     */
    private fun handleSystemScreenshot(activity: Activity, source: CaptureSource, triggerTime: Long) {
        // 检查各种状态是否允许截屏
        val blocker = when {
            isReleased -> "coordinator released"
            registeredActivity !== activity -> "activity is no longer registered"
            activity.isFinishing -> "activity finishing"
            activity.isDestroyed -> "activity destroyed"
            isCapturing -> "capture already in progress"
            isSaving -> "save already in progress"
            else -> null
        }
        if (blocker != null) {
            log("capture ignored: source=$source, reason=$blocker")
            return
        }

        val decor = activity.window.decorView
        val frameWidth = decor.width
        val frameHeight = decor.height
        val density = appContext.resources.displayMetrics.density
        val visible = decor.visibility == View.VISIBLE
        val hasFocus = decor.hasWindowFocus()
        log(
            "capture requested: source=$source, decor=${frameWidth}x$frameHeight, " +
                "density=$density, windowVisible=$visible, hasWindowFocus=$hasFocus"
        )
        // The decor view reports 0x0 before layout; such a trigger is dropped without updating the
        // dedupe timestamp.
        if (frameWidth <= 0 || frameHeight <= 0) {
            log("capture ignored: invalid decor dimensions ${frameWidth}x$frameHeight")
            return
        }

        // The dedupe window starts only here, so rejected triggers do not extend it.
        lastAcceptedCaptureAt = triggerTime
        isCapturing = true

        // 创建Bitmap用于截屏
        val bitmap = runCatching {
            Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888)
        }.onFailure { error ->
            Log.e(TAG, "capture failed while allocating bitmap ${frameWidth}x$frameHeight", error)
            isCapturing = false
        }.getOrNull() ?: return

        log("PixelCopy request scheduled in ${CAPTURE_SETTLE_MS} ms: source=$source")
        // isCapturing stays true through the CAPTURE_SETTLE_MS wait, so other triggers are
        // blocked. The runnable rechecks the state because stop or release may have run in the
        // meantime.
        mainHandler.postDelayed(
            {
                if (isReleased || registeredActivity !== activity) {
                    log("PixelCopy cancelled before request: coordinator/activity changed")
                    bitmap.recycleIfAlive()
                    isCapturing = false
                    return@postDelayed
                }
                requestPixelCopy(activity, source, bitmap)
            },
            CAPTURE_SETTLE_MS,
        )
    }

    /**
     * PixelCopy fills the bitmap asynchronously and delivers its result on mainHandler, so the
     * state changes in the listener happen on the main thread.
     */
    private fun requestPixelCopy(activity: Activity, source: CaptureSource, bitmap: Bitmap) {
        try {
            // 使用PixelCopy API进行截屏
            PixelCopy.request(
                activity.window,
                bitmap,
                { result ->
                    val resultName = pixelCopyResultName(result)
                    log("PixelCopy completed: source=$source, result=$result ($resultName)")
                    // The coordinator or Activity may have changed while the copy ran; the result
                    // is then thrown away.
                    if (isReleased || registeredActivity !== activity) {
                        log("PixelCopy result discarded: coordinator/activity changed")
                        bitmap.recycle()
                        isCapturing = false
                        return@request
                    }

                    var screenshot: Bitmap? = bitmap
                    // On any non-success code, the copied bitmap is dropped and the decor view is
                    // drawn into a new one instead.
                    if (result != PixelCopy.SUCCESS) {
                        bitmap.recycle()
                        screenshot = drawDecorViewFallback(activity)
                    }
                    isCapturing = false

                    if (screenshot == null) {
                        log("capture failed: PixelCopy and decor fallback both returned null")
                        return@request
                    }

                    // 添加GridOne品牌标记
                    val brandedBitmap = addBrandMark(screenshot)
                    log(
                        "capture ready: source=$source, " +
                            "${brandedBitmap.width}x${brandedBitmap.height}"
                    )
                    saveBranded(brandedBitmap)
                },
                mainHandler,
            )
        } catch (throwable: Throwable) {
            isCapturing = false
            bitmap.recycleIfAlive()
            Log.e(TAG, "PixelCopy request threw", throwable)
        }
    }

    /**
     * Draws the view hierarchy onto a fresh bitmap through a software Canvas. It returns null on
     * 0x0 dimensions or on any allocation or draw error.
     */
    private fun drawDecorViewFallback(activity: Activity): Bitmap? {
        val decor = activity.window.decorView
        if (decor.width <= 0 || decor.height <= 0) {
            log("fallback capture skipped: invalid decor dimensions ${decor.width}x${decor.height}")
            return null
        }
        return runCatching {
            Bitmap
                .createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
                .also { bitmap -> decor.draw(Canvas(bitmap)) }
        }.onSuccess { bitmap ->
            log("fallback capture succeeded: ${bitmap.width}x${bitmap.height}")
        }.onFailure { error ->
            Log.e(TAG, "fallback capture failed", error)
        }.getOrNull()
    }

    /**
     * Example at density 2.75 on a 1080-wide image: mark 231x66, margin 55,
     * left=(1080-231)/2=424.5, so the mark fills RectF(424.5, 55, 655.5, 121), centred
     * horizontally near the top.
     */
    private fun addBrandMark(source: Bitmap): Bitmap {
        // 品牌标记直接绘制在原图上
        val canvasBitmap = source
        val density = appContext.resources.displayMetrics.density
        val markWidth = 84f * density
        val markHeight = 24f * density
        val margin = 20f * density
        val left = (canvasBitmap.width - markWidth) / 2f
        val top = margin
        // A null decode returns the image unmarked instead of failing the capture.
        val bitmap = BitmapFactory.decodeResource(appContext.resources, R.drawable.screenshot_brand_mark)
        if (bitmap != null) {
            val destination = RectF(left, top, left + markWidth, top + markHeight)
            val drawPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            log(
                "brand mark loaded: source=${bitmap.width}x${bitmap.height}, " +
                    "dest=($left,$top) ${markWidth}x$markHeight, " +
                    "output=${canvasBitmap.width}x${canvasBitmap.height}"
            )
            // A null source rect stretches the whole decoded image into the 84x24 dp box, whatever
            // its own aspect ratio.
            Canvas(canvasBitmap).drawBitmap(bitmap, null, destination, drawPaint)
            // The decoded mark is freed right after drawing; a new copy is decoded on each
            // capture.
            bitmap.recycle()
            return canvasBitmap
        } else {
            log("brand mark missing: R.drawable.screenshot_brand_mark decoded null")
        }

        return canvasBitmap
    }

    /**
     * Returns false if MediaStore gives no URI or if writing or finalizing fails, and in the
     * failure case it deletes the inserted row.
     */
    internal fun saveBitmapToPictures(bitmap: Bitmap): Boolean {
        val resolver = appContext.contentResolver
        val values = ContentValues().apply {
            // The name is made unique by the wall-clock millisecond of the save.
            put(MediaStore.Images.Media.DISPLAY_NAME, "gridone_screenshot_${System.currentTimeMillis()}.png")
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/GridOne")
            // IS_PENDING=1 keeps the entry hidden from other apps until it is set back to 0 after
            // the write.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
        if (uri == null) {
            log("save failed: MediaStore insert returned null")
            return false
        }
        log("save MediaStore insert: uri=$uri")
        // check() throws when compress reports false and error() throws when no stream opens; both
        // reach getOrElse.
        return runCatching {
            // 写入截图数据
            resolver.openOutputStream(uri)?.use { output ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
            } ?: error("Unable to open screenshot output stream")
            // 标记为完成（IS_PENDING=0）
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            log("save MediaStore finalized: uri=$uri")
            true
        }.getOrElse { error ->
            resolver.delete(uri, null, null)
            Log.e(TAG, "save failed: MediaStore write/finalize error, uri=$uri", error)
            false
        }
    }

    /**
     * The observer captures this Activity and watches descendant URIs (notifyForDescendants=true),
     * so inserts of single images also fire it.
     */
    private fun registerMediaStoreFallback(activity: Activity) {
        if (!Build.MANUFACTURER.equals(NIO_MANUFACTURER, ignoreCase = true)) {
            log("MediaStore fallback disabled: manufacturer=${Build.MANUFACTURER}")
            return
        }
        val observer = object : ContentObserver(mainHandler) {
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                handleMediaStoreChange(activity, selfChange, uri)
            }
        }
        runCatching {
            appContext.contentResolver.registerContentObserver(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                true,
                observer,
            )
        }.onSuccess {
            mediaStoreObserver = observer
            log("MediaStore fallback registered: uri=${MediaStore.Images.Media.EXTERNAL_CONTENT_URI}")
        }.onFailure { error ->
            Log.e(TAG, "MediaStore fallback registration failed", error)
        }
    }

    /**
     * Any new image row counts as a possible screenshot, unless the app's own write suppression
     * window is still open or a capture or save is busy.
     */
    private fun handleMediaStoreChange(activity: Activity, selfChange: Boolean, uri: Uri?) {
        val now = SystemClock.elapsedRealtime()
        log("MediaStore changed: selfChange=$selfChange, uri=$uri")
        // 检查触发条件
        val blocker = when {
            isReleased -> "coordinator released"
            registeredActivity !== activity -> "activity is no longer registered"
            // This window covers images written by saveBranded and by callers of
            // suppressMediaStoreCapture.
            now < suppressMediaStoreEventsUntil -> {
                "own write suppression active for ${suppressMediaStoreEventsUntil - now}ms"
            }

            isCapturing -> "capture already in progress"
            isSaving -> "save already in progress"
            else -> null
        }
        if (blocker != null) {
            log("MediaStore event ignored: $blocker")
            return
        }
        // 取消之前待处理的兜底任务
        pendingFallbackCapture?.let(mainHandler::removeCallbacks)
        val runnable = Runnable {
            pendingFallbackCapture = null
            log("MediaStore debounce completed; requesting fallback capture")
            // The fallback still passes through the dedupe check in requestCapture.
            requestCapture(activity, CaptureSource.MEDIA_STORE_FALLBACK)
        }
        pendingFallbackCapture = runnable
        mainHandler.postDelayed(runnable, MEDIA_STORE_DEBOUNCE_MS)
        log("MediaStore fallback scheduled in ${MEDIA_STORE_DEBOUNCE_MS}ms")
    }

    /**
     * The bitmap is owned by this method from here on, so every rejected path recycles it.
     */
    private fun saveBranded(bitmap: Bitmap) {
        if (isSaving) {
            log("saveBranded ignored: save already in progress")
            bitmap.recycleIfAlive()
            return
        }
        if (isReleased) {
            log("saveBranded ignored: coordinator released")
            bitmap.recycleIfAlive()
            return
        }
        isSaving = true
        // Suppression is armed at both the start and the end of the save, so MediaStore events
        // from the app's own insert and update never trigger a capture.
        suppressOwnMediaStoreEvents("save started")
        log("saveBranded started: bitmap=${bitmap.width}x${bitmap.height}")
        saveJob = scope.launch {
            // 执行实际保存操作
            val saved = withContext(Dispatchers.IO) { saveBitmapToPictures(bitmap) }
            // Runs back on the main thread after the IO write.
            isSaving = false
            suppressOwnMediaStoreEvents("save completed")
            bitmap.recycleIfAlive()
            if (saved) {
                log("saveBranded succeeded")
                Toast.makeText(appContext, R.string.screenshot_save_success, Toast.LENGTH_SHORT).show()
            } else {
                log("saveBranded failed")
                Toast.makeText(appContext, R.string.screenshot_save_failed, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Lets other code that writes images to MediaStore keep them from being taken for screenshots
     * for the next 3 s.
     */
    fun suppressMediaStoreCapture(reason: String) {
        if (isReleased) {
            log("MediaStore capture suppression ignored: coordinator released, reason=$reason")
            return
        }

        cancelPendingFallback("MediaStore capture suppression requested: $reason")
        suppressOwnMediaStoreEvents(reason)
    }

    /**
     * maxOf never shortens a window already set: a save started at t=5000 suppresses until 8000,
     * and its completion at 6200 extends that to 9200.
     */
    private fun suppressOwnMediaStoreEvents(reason: String) {
        val until = SystemClock.elapsedRealtime() + OWN_MEDIA_WRITE_SUPPRESSION_MS
        suppressMediaStoreEventsUntil = maxOf(suppressMediaStoreEventsUntil, until)
        log("MediaStore events suppressed: reason=$reason, duration=${OWN_MEDIA_WRITE_SUPPRESSION_MS}ms")
    }

    /**
     * Clears the field as well as the handler queue, so a later debounce starts fresh.
     */
    private fun cancelPendingFallback(reason: String) {
        pendingFallbackCapture?.let { runnable ->
            mainHandler.removeCallbacks(runnable)
            pendingFallbackCapture = null
            log("pending MediaStore fallback cancelled: $reason")
        }
    }

    /**
     * The pending fallback is cancelled before the observer and callback are removed, so no queued
     * capture runs for an Activity that is going away.
     */
    private fun unregisterListeners(activity: Activity) {
        cancelPendingFallback("listeners stopping")
        unregisterMediaStoreFallback()
        unregisterCallback(activity)
    }

    private fun unregisterMediaStoreFallback() {
        val observer = mediaStoreObserver ?: return
        runCatching {
            appContext.contentResolver.unregisterContentObserver(observer)
        }.onSuccess {
            log("MediaStore fallback unregistered")
        }.onFailure { error ->
            Log.e(TAG, "MediaStore fallback unregister failed", error)
        }
        mediaStoreObserver = null
    }

    /**
     * The fields are cleared only when this Activity is still the registered one.
     */
    private fun unregisterCallback(activity: Activity) {
        val callback = screenCaptureCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && callback != null) {
            runCatching {
                Api34Impl.unregister(activity, callback)
            }.onFailure { error ->
                Log.e(TAG, "unregister ScreenCaptureCallback failed", error)
            }
        }
        if (registeredActivity === activity) {
            registeredActivity = null
            screenCaptureCallback = null
        }
        log("callback unregistered")
    }

    /**
     * Maps PixelCopy result codes to readable names, used only in log output.
     */
    private fun pixelCopyResultName(result: Int): String = when (result) {
        PixelCopy.SUCCESS -> "SUCCESS"
        PixelCopy.ERROR_SOURCE_INVALID -> "ERROR_SOURCE_INVALID"
        PixelCopy.ERROR_SOURCE_NO_DATA -> "ERROR_SOURCE_NO_DATA"
        PixelCopy.ERROR_DESTINATION_INVALID -> "ERROR_DESTINATION_INVALID"
        PixelCopy.ERROR_TIMEOUT -> "ERROR_TIMEOUT"
        PixelCopy.ERROR_UNKNOWN -> "ERROR_UNKNOWN"
        else -> "UNKNOWN"
    }

    private fun Bitmap.recycleIfAlive() {
        if (!isRecycled) recycle()
    }

    /**
     * Keeps the API 34 calls behind one class that is marked RequiresApi; callers reach it only
     * after an SDK check.
     */
    @RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    private object Api34Impl {
        fun register(activity: Activity, onCaptured: () -> Unit): Any {
            val callback = Activity.ScreenCaptureCallback { onCaptured() }
            activity.registerScreenCaptureCallback(activity.mainExecutor, callback)
            return callback
        }

        fun unregister(activity: Activity, callback: Any) {
            activity.unregisterScreenCaptureCallback(callback as Activity.ScreenCaptureCallback)
        }
    }

    /**
     * The source appears in logs and decides whether a pending MediaStore fallback is cancelled.
     */
    private enum class CaptureSource {
        SYSTEM_CALLBACK,
        MEDIA_STORE_FALLBACK,
    }

    private fun log(message: String) {
        Log.d(TAG, message)
    }

    /**
     * The timings are in milliseconds of SystemClock.elapsedRealtime or Handler delays: 1500 for
     * dedupe, 100 to settle before PixelCopy, 150 for the MediaStore debounce and 3000 for
     * suppressing the app's own writes.
     */
    private companion object {
        const val TAG = "GridOneScreenshot"
        const val CAPTURE_DEDUPE_MS = 1_500L
        const val CAPTURE_SETTLE_MS = 100L
        const val MEDIA_STORE_DEBOUNCE_MS = 150L
        const val OWN_MEDIA_WRITE_SUPPRESSION_MS = 3_000L
        const val NIO_MANUFACTURER = "NIO"
    }
}
