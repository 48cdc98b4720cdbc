/*
 * Reports window attachment and each non-empty size to its owner. Posting runs the callbacks after
 * the superclass has finished handling the event, and sizes with zero in either dimension are
 * dropped.
 */
package com.daltavan.f1.ui

import android.content.Context
import android.webkit.WebView

/** 启动页专用 WebView；附着到窗口后及尺寸变为有效值后，通过 post 通知外部回调。 */
internal class LaunchSplashWebView(
    context: Context,
    private val onAttachedCallback: () -> Unit,
    private val onSizeChangedCallback: (Int, Int) -> Unit,
) : WebView(context) {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post { onAttachedCallback() }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) post { onSizeChangedCallback(w, h) }
    }
}
