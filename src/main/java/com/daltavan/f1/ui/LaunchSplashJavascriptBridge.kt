/*
 * Exposes four methods to the splash page's JavaScript. WebView invokes them on its own background
 * thread, so each method posts its Kotlin callback to the main looper, and diagnostic messages are
 * passed through unchanged.
 */
package com.daltavan.f1.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class LaunchSplashJavascriptBridge(
    private val onFirstFrameCallback: () -> Unit,
    private val onFinishedCallback: () -> Unit,
    private val onErrorCallback: () -> Unit,
    private val onDiagnosticCallback: (String) -> Unit,
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onFirstFrame() {
        mainHandler.post { onFirstFrameCallback() }
    }

    @JavascriptInterface
    fun onFinished() {
        mainHandler.post { onFinishedCallback() }
    }

    @JavascriptInterface
    fun onError() {
        mainHandler.post { onErrorCallback() }
    }

    @JavascriptInterface
    fun onDiagnostic(message: String) {
        mainHandler.post { onDiagnosticCallback(message) }
    }
}
