/*
 * Controls when the splash screen is dismissed. A startup timeout, a playback timeout that
 * replaces it, and a frame-synchronised normal finish all end in finishImmediately. Its
 * compare-and-set on didFinish lets only the first caller post onFinished. Once finishing has
 * happened, both start methods do nothing.
 */
package com.daltavan.f1.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Choreographer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 统一处理启动页的启动超时、播放超时和播放完成后的关闭。
 *
 * 无论经由哪条路径，onFinished 只会在主线程上回调一次。
 */
internal class LaunchSplashFinishCoordinator(
    private val onFinished: () -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())
    private val didFinish = AtomicBoolean(false)
    private val didRequestFinish = AtomicBoolean(false)

    private val startupTimeout = Runnable {
        finishImmediately("startup timeout")
    }
    private val playbackTimeout = Runnable {
        finishImmediately("playback timeout")
    }

    val isFinished: Boolean
        get() = didFinish.get()

    fun startStartupTimeout() {
        if (didFinish.get()) return
        mainHandler.postDelayed(startupTimeout, STARTUP_TIMEOUT_MILLIS)
    }

    /**
     * Cancelling the startup timer leaves at most one timer pending. Removing any earlier playback
     * timer makes repeated calls restart the 4-second window instead of stacking timers.
     */
    fun startPlaybackTimeout() {
        if (didFinish.get()) return
        mainHandler.removeCallbacks(startupTimeout)
        mainHandler.removeCallbacks(playbackTimeout)
        mainHandler.postDelayed(playbackTimeout, PLAYBACK_TIMEOUT_MILLIS)
    }

    /** 立即关闭启动页：取消所有超时，并在主线程回调 onFinished。 */
    fun finishImmediately(reason: String = "immediate") {
        if (!didFinish.compareAndSet(false, true)) return
        mainHandler.removeCallbacks(startupTimeout)
        mainHandler.removeCallbacks(playbackTimeout)
        Log.d(TAG, "Removing splash: reason=$reason")
        mainHandler.post { onFinished() }
    }

    /**
     * 正常播放完成时使用：先投递到主线程，再等下一次帧回调后关闭启动页；只会请求一次。
     */
    fun finishAfterRenderBarrier() {
        if (didFinish.get()) return
        if (!didRequestFinish.compareAndSet(false, true)) return

        mainHandler.post {
            // Choreographer.getInstance is bound to the calling thread's Looper, so posting first
            // guarantees the main thread's instance. The finish then runs at the next frame.
            Choreographer.getInstance().postFrameCallback {
                finishImmediately("normal playback")
            }
        }
    }

    companion object {
        private const val STARTUP_TIMEOUT_MILLIS = 8_000L
        private const val PLAYBACK_TIMEOUT_MILLIS = 4_000L
        private const val TAG = "LaunchSplash"
    }
}
