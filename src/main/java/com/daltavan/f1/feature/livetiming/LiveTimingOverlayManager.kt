/*
 * Shows a Compose UI in a full-width system overlay window that the user can drag up and down.
 * show builds a fresh lifecycle and saved-state host, attaches it to a ComposeView and adds the
 * view to the WindowManager; if adding fails, cleanupFailedShow rolls everything back. The single
 * shared layoutParams object holds the window's vertical offset: handleDrag shifts it,
 * finishVerticalDrag reapplies it, and animateToTop brings it back to 0. isShowing gates hide and
 * the drag and animation methods, so they do nothing until show succeeds. createContent connects
 * the floating window's callbacks to these methods.
 */
package com.daltavan.f1.feature.livetiming

import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.daltavan.f1.MainActivity
import kotlinx.coroutines.flow.StateFlow

private const val TAG = "LiveTimingOverlay"

class LiveTimingOverlayManager(private val context: Context) {

    private val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    private var overlayView: ComposeView? = null
    private var overlayHost: OverlayHost? = null
    /**
     * Set to true only after addView succeeds, and cleared by hide or by a failed show.
     */
    private var isShowing = false
    /**
     * Kept so that a new drag, hide or a later animation can cancel a running return before it
     * writes y again.
     */
    private var returnToTopAnimator: ValueAnimator? = null

    /**
     * Mutated in place and reused for every updateViewLayout call. x stays 0 and y starts 200 px
     * below the top. NOT_FOCUSABLE together with NOT_TOUCH_MODAL passes key input and outside
     * touches to whatever is behind the window.
     */
    private val layoutParams = WindowManager.LayoutParams().apply {
        width = WindowManager.LayoutParams.MATCH_PARENT
        height = WindowManager.LayoutParams.WRAP_CONTENT
        type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
        format = PixelFormat.TRANSLUCENT
        gravity = Gravity.TOP or Gravity.START
        x = 0
        y = 200
    }

    fun show(content: @Composable () -> Unit): Boolean {
        // A second call keeps the existing window, ignores the new content and still reports
        // success.
        if (isShowing) {
            Log.d(TAG, "Overlay already showing")
            return true
        }

        // The host has no activity behind it, so it is moved straight to RESUMED to let the
        // content run as soon as it is attached.
        overlayHost = OverlayHost().also {
            it.lifecycleRegistry.currentState = Lifecycle.State.RESUMED
        }
        overlayView = ComposeView(context).apply {
            setViewTreeLifecycleOwner(overlayHost)
            setViewTreeSavedStateHost(this, overlayHost as SavedStateRegistryOwner)
            setContent(content)
        }

        return try {
            Log.d(
                TAG,
                "Adding overlay view, sdk=${Build.VERSION.SDK_INT}, type=${layoutParams.type}, y=${layoutParams.y}"
            )
            windowManager.addView(overlayView, layoutParams)
            isShowing = true
            Log.d(TAG, "Overlay view added")
            true
        } catch (e: SecurityException) {
            Log.e(TAG, "Overlay addView failed: missing or denied overlay permission", e)
            // No removeView is needed because the view was never added.
            cleanupFailedShow()
            false
        } catch (e: WindowManager.BadTokenException) {
            Log.e(TAG, "Overlay addView failed: bad window token", e)
            cleanupFailedShow()
            false
        } catch (e: Exception) {
            Log.e(TAG, "Overlay addView failed", e)
            cleanupFailedShow()
            false
        }
    }

    fun hide() {
        if (!isShowing) return
        returnToTopAnimator?.cancel()
        returnToTopAnimator = null
        overlayView?.let { windowManager.removeView(it) }
        overlayView = null
        // The host is discarded; the next show creates a new one, because a lifecycle cannot leave
        // DESTROYED.
        overlayHost?.lifecycleRegistry?.currentState = Lifecycle.State.DESTROYED
        overlayHost = null
        isShowing = false
    }

    /**
     * dy is truncated toward zero, so a drag of 12.7 px moves y from 200 to 212, and fractions are
     * lost on each call.
     */
    internal fun handleDrag(dy: Float) {
        if (!isShowing) return
        returnToTopAnimator?.cancel()
        returnToTopAnimator = null
        layoutParams.x = 0
        layoutParams.y += dy.toInt()
        overlayView?.let { windowManager.updateViewLayout(it, layoutParams) }
    }

    /**
     * Leaves y where the drag ended, only reasserts x = 0 and pushes the params.
     */
    internal fun finishVerticalDrag() {
        if (!isShowing) return
        layoutParams.x = 0
        overlayView?.let {
            windowManager.updateViewLayout(it, layoutParams)
        }
    }

    /**
     * The return animation starts asynchronously while the launch proceeds at once.
     */
    internal fun openHomeFromOverlay() {
        animateToTop()
        val launchIntent =
            context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?: Intent(context, MainActivity::class.java)
        // NEW_TASK is required because context may not be an activity.
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK
                    or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                    or Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
        launchIntent.putExtra("com.daltavan.f1.EXTRA_SHAKE_LIVE_TIMING_BANNER", true)
        // Launch failures are logged, not thrown.
        runCatching { context.startActivity(launchIntent) }
            .onFailure { error -> Log.e(TAG, "Failed to bring app to foreground from overlay", error) }
    }

    private fun animateToTop() {
        if (!isShowing) return
        val view = overlayView ?: return
        val startY = layoutParams.y
        // An example: from y = 260 the window slides to 0 over 320 ms, slowing near the top.
        if (startY == 0) return

        returnToTopAnimator?.cancel()
        returnToTopAnimator = ValueAnimator.ofInt(startY, 0).apply {
            duration = 320L
            interpolator = DecelerateInterpolator()
            addUpdateListener { animator ->
                layoutParams.x = 0
                layoutParams.y = animator.animatedValue as Int
                // updateViewLayout throws if the view is no longer attached, so each frame's
                // update is guarded.
                runCatching { windowManager.updateViewLayout(view, layoutParams) }
            }
            start()
        }
    }

    private fun setViewTreeSavedStateHost(view: View, owner: SavedStateRegistryOwner) {
        try {
            // The tag id is looked up by reflection. If it cannot be resolved, the owner is set
            // through the library's view-tree setter instead.
            val registryOwnerId = Class.forName("androidx.savedstate.R\$id")
                .getField("view_tree_saved_state_registry_owner")
                .getInt(null)
            view.setTag(registryOwnerId, owner)
        } catch (e: Exception) {
            // The id could not be resolved; Compose still needs the owner, so set it directly.
            view.setViewTreeSavedStateRegistryOwner(owner)
        }
    }

    /**
     * Unlike hide, this runs regardless of isShowing and never calls removeView.
     */
    private fun cleanupFailedShow() {
        returnToTopAnimator?.cancel()
        returnToTopAnimator = null
        overlayView = null
        overlayHost?.lifecycleRegistry?.currentState = Lifecycle.State.DESTROYED
        overlayHost = null
        isShowing = false
    }

    /**
     * The drag callback drops its horizontal delta. Pass the returned lambda to show.
     */
    fun createContent(
        stateFlow: StateFlow<LiveTimingUiState>
    ): @Composable () -> Unit = {
        LiveTimingFloatingWindow(
            stateFlow,
            { openHomeFromOverlay() },
            { _, dy -> handleDrag(dy) },
            { finishVerticalDrag() }
        )
    }

    private class OverlayHost : LifecycleOwner, SavedStateRegistryOwner {
        val lifecycleRegistry = LifecycleRegistry(this)
        private val savedStateController = SavedStateRegistryController.create(this)

        init {
            // Restoring with null means no prior state; it must run here, while the lifecycle is
            // still INITIALIZED.
            savedStateController.performRestore(null)
        }

        override val lifecycle: Lifecycle get() = lifecycleRegistry
        override val savedStateRegistry: SavedStateRegistry
            get() = savedStateController.savedStateRegistry
    }
}
