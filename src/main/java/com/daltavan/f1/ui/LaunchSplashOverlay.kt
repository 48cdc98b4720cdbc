/*
 * Shows a full-screen launch splash that plays an animation in a WebView loaded from bundled
 * assets, then reports completion through onFinished. The composable draws a solid backdrop behind
 * the WebView and removes it only two frames after the page reports its first animation frame. The
 * animation starts only once three conditions are met: the page has loaded, the view is attached
 * and the view has a non-zero size. These can arrive in any order. Every exit path visible here
 * goes through one shared finish coordinator, and several callbacks check its isFinished flag so
 * that late events do nothing.
 */
package com.daltavan.f1.ui

import android.graphics.Color as AndroidColor
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.view.Choreographer
import android.view.View
import android.webkit.ConsoleMessage
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewAssetLoader
import java.io.ByteArrayInputStream

private const val LAUNCH_SPLASH_TAG = "LaunchSplash"
/**
 * Requests to this host under /assets/ are served from app assets. interceptLocalAsset refuses
 * every other URL.
 */
private const val APP_ASSET_HOST = "appassets.androidplatform.net"
private const val LAUNCH_SPLASH_URL =
    "https://$APP_ASSET_HOST/assets/launch_splash.html"
/**
 * ARGB value for the Compose backdrop. The WebView's own background is set to the same RGB
 * channels, so no seam shows between them.
 */
private const val LAUNCH_SPLASH_COLOR = 0xFFE40E2AL

private const val LAUNCH_SPLASH_STARTUP_TIMEOUT_MS = 8_000L
private const val LAUNCH_SPLASH_PLAYBACK_TIMEOUT_MS = 4_000L

@Composable
fun LaunchSplashOverlay(
    modifier: Modifier = Modifier,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    // Reads ANIMATOR_DURATION_SCALE once per context. When it is exactly 0, the splash is skipped
    // and no WebView is created.
    val disableAnimations = remember(context) { context.areSystemAnimationsDisabled() }
    // The coordinator is created only once, so rememberUpdatedState lets it call the latest
    // onFinished even if the caller recomposes with a new lambda.
    val currentOnFinished = rememberUpdatedState(onFinished)
    // Remembered without keys, so the same coordinator and its finished state survive
    // recomposition.
    val finishCoordinator = remember {
        LaunchSplashFinishCoordinator { currentOnFinished.value() }
    }

    if (disableAnimations) {
        // Finishing from LaunchedEffect keeps the callback out of the composition pass itself. The
        // return skips building the WebView.
        LaunchedEffect(Unit) { finishCoordinator.finishImmediately() }
        return
    }

    // Stays true until two frames after the first animation frame is reported, covering the
    // WebView before it has drawn anything.
    var splashBackgroundVisible by remember { mutableStateOf(true) }
    // This one-element array is a mutable holder. It lets the frame callback reach the WebView
    // built inside the factory without making it observable state.
    val currentWebView = remember { arrayOfNulls<WebView>(1) }

    // The backdrop is emitted first, so the AndroidView draws on top of it.
    Box(modifier = modifier.fillMaxSize()) {
        if (splashBackgroundVisible) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(LAUNCH_SPLASH_COLOR)),
            )
        }
        // The factory runs once for the view. The update block is empty because nothing from
        // composition is pushed into the WebView afterwards.
        AndroidView(
            factory = { viewContext ->
                createLaunchSplashWebView(
                    context = viewContext,
                    finishCoordinator = finishCoordinator,
                    onFirstFrame = {
                        if (finishCoordinator.isFinished) return@createLaunchSplashWebView
                        Log.d(LAUNCH_SPLASH_TAG, "Rive first frame reported")
                        finishCoordinator.startPlaybackTimeout()
                        // Wait two frames before removing the background.
                        Choreographer.getInstance().postFrameCallback {
                            // The nested post runs this on the second frame after the first-frame
                            // report, so at least two frames pass before the backdrop is removed.
                            Choreographer.getInstance().postFrameCallback {
                                // The splash may finish and release the view between the report
                                // and this frame. In that case nothing is touched.
                                if (finishCoordinator.isFinished) {
                                    return@postFrameCallback
                                }
                                // Clears the WebView's own fill and the Compose backdrop together,
                                // leaving only the page's drawn content over whatever lies beneath
                                // the overlay.
                                currentWebView[0]?.setBackgroundColor(AndroidColor.TRANSPARENT)
                                splashBackgroundVisible = false
                            }
                        }
                    },
                ).also { createdWebView ->
                    currentWebView[0] = createdWebView
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = {},
            onRelease = { webView ->
                webView.stopLoading()
                webView.removeJavascriptInterface("launchSplashBridge")
                webView.loadUrl("about:blank")
                webView.destroy()
            },
        )
    }

    // Arms the startup timeout once, after the first composition, whether or not the page has
    // finished loading.
    LaunchedEffect(Unit) {
        finishCoordinator.startStartupTimeout()
    }
}

private fun createLaunchSplashWebView(
    context: Context,
    finishCoordinator: LaunchSplashFinishCoordinator,
    onFirstFrame: () -> Unit,
): WebView {
    // AssetsPathHandler maps the path after "/assets/" onto the app's assets folder. So
    // LAUNCH_SPLASH_URL resolves to launch_splash.html at the root of the assets.
    val assetLoader = WebViewAssetLoader.Builder()
        .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(context))
        .build()

    // Callbacks set these readiness flags in no fixed order. hasStarted makes the start happen
    // only once.
    var documentFinished = false
    var hasAttachedToWindow = false
    var hasStableSize = false
    var hasStarted = false
    // lateinit is needed because the constructor callbacks refer to the view itself. They must not
    // run before the assignment below.
    lateinit var webView: LaunchSplashWebView

    fun startAfterLayoutStabilizes() {
        // Each of the three callbacks calls this, and only the one that completes the set gets
        // through. Example: the page finishes, then the view attaches with width 0, then the size
        // changes to 1080x2400. The size change is the call that starts the animation.
        if (!documentFinished || !hasAttachedToWindow || !hasStableSize) return
        if (hasStarted || finishCoordinator.isFinished) return
        hasStarted = true
        // Posting defers the start to a later turn of the main loop. isFinished is checked again
        // because a finish may happen in between.
        webView.post {
            if (finishCoordinator.isFinished) return@post
            Log.d(LAUNCH_SPLASH_TAG, "Starting Rive after page and WebView layout are ready")
            // The script calls window.startLaunchAnimation only if the page defines it, and
            // returns a string either way. The logged result therefore shows whether the hook
            // existed.
            webView.evaluateJavascript(
                "window.startLaunchAnimation ? " +
                    "(window.startLaunchAnimation(), 'started') : " +
                    "'missing startLaunchAnimation';",
            ) { result ->
                Log.d(LAUNCH_SPLASH_TAG, "Launch animation start script result=$result")
            }
        }
    }

    webView = LaunchSplashWebView(
        context = context,
        onAttachedCallback = {
            hasAttachedToWindow = true
            Log.d(LAUNCH_SPLASH_TAG, "Splash WebView attached")
            if (webView.width > 0 && webView.height > 0) {
                hasStableSize = true
                Log.d(
                    LAUNCH_SPLASH_TAG,
                    "Splash WebView size: width=${webView.width}, height=${webView.height}",
                )
            }
            startAfterLayoutStabilizes()
        },
        onSizeChangedCallback = { width, height ->
            if (width > 0 && height > 0) {
                hasStableSize = true
                Log.d(LAUNCH_SPLASH_TAG, "Splash WebView size: width=$width, height=$height")
                startAfterLayoutStabilizes()
            }
        },
    )

    val bridge = LaunchSplashJavascriptBridge(
        onFirstFrameCallback = onFirstFrame,
        onFinishedCallback = {
            Log.d(LAUNCH_SPLASH_TAG, "Rive playback finished")
            finishCoordinator.finishAfterRenderBarrier()
        },
        onErrorCallback = {
            Log.e(LAUNCH_SPLASH_TAG, "Rive playback failed")
            finishCoordinator.finishImmediately("javascript error")
        },
        onDiagnosticCallback = { message ->
            Log.d(LAUNCH_SPLASH_TAG, "Web Rive: $message")
        },
    )

    // Both overloads go through interceptLocalAsset, so each request is either served from assets
    // or answered with a 403.
    webView.webViewClient = object : WebViewClient() {
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest,
        ): WebResourceResponse? {
            return interceptLocalAsset(assetLoader, request.url)
        }

        // Older overload that receives only the URL string.
        @Suppress("DEPRECATION")
        override fun shouldInterceptRequest(
            view: WebView,
            url: String,
        ): WebResourceResponse? {
            return interceptLocalAsset(assetLoader, Uri.parse(url))
        }

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            // Matches the exact URL, so the about:blank loaded on release never sets
            // documentFinished.
            if (url == LAUNCH_SPLASH_URL && !finishCoordinator.isFinished) {
                Log.d(LAUNCH_SPLASH_TAG, "Splash page finished loading")
                documentFinished = true
                startAfterLayoutStabilizes()
            }
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError,
        ) {
            super.onReceivedError(view, request, error)
            // Subresource failures are ignored. Only a main-document failure ends the splash.
            if (request.isForMainFrame) {
                Log.e(
                    LAUNCH_SPLASH_TAG,
                    "Splash page failed: code=${error.errorCode}, description=${error.description}",
                )
                finishCoordinator.finishImmediately("main page error")
            }
        }

        override fun onRenderProcessGone(
            view: WebView,
            detail: RenderProcessGoneDetail,
        ): Boolean {
            Log.e(
                LAUNCH_SPLASH_TAG,
                "Splash WebView renderer exited: didCrash=${detail.didCrash()}",
            )
            finishCoordinator.finishImmediately("renderer exited")
            // Returning true tells the WebView the app handled the renderer exit, so the app
            // process is not killed along with the renderer.
            return true
        }
    }

    webView.webChromeClient = object : WebChromeClient() {
        override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
            Log.d(
                LAUNCH_SPLASH_TAG,
                "Web console: ${consoleMessage.message()} " +
                    "(${consoleMessage.sourceId()}:${consoleMessage.lineNumber()})",
            )
            // Returning true marks the message as handled, so the WebView does not log it a second
            // time.
            return true
        }
    }

    // JavaScript is the only feature switched on. Storage, file and content access, zoom and mixed
    // content are all off, and the cache is bypassed.
    webView.settings.apply {
        javaScriptEnabled = true
        domStorageEnabled = false
        allowFileAccess = false
        allowContentAccess = false
        setSupportZoom(false)
        builtInZoomControls = false
        displayZoomControls = false
        mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        cacheMode = WebSettings.LOAD_NO_CACHE
    }

    // Same channels as LAUNCH_SPLASH_COLOR, so the WebView matches the backdrop until the
    // second-frame callback clears it.
    webView.setBackgroundColor(AndroidColor.rgb(0xE4, 0x0E, 0x2A))
    webView.overScrollMode = View.OVER_SCROLL_NEVER
    webView.isVerticalScrollBarEnabled = false
    webView.isHorizontalScrollBarEnabled = false

    webView.addJavascriptInterface(bridge, "launchSplashBridge")
    // Consumes every touch, so the page cannot be scrolled or tapped.
    webView.setOnTouchListener { _, _ -> true }
    // Loading starts before the view attaches, so onPageFinished can arrive before or after the
    // layout callbacks.
    webView.loadUrl(LAUNCH_SPLASH_URL)
    Log.d(LAUNCH_SPLASH_TAG, "Splash WebView created")
    return webView
}

private fun interceptLocalAsset(
    assetLoader: WebViewAssetLoader,
    uri: Uri,
): WebResourceResponse? {
    // All three checks must hold. For example, http on the same host, or a path like /other/x,
    // fails and gets a 403.
    val isAppAssetRequest =
        uri.scheme == "https" &&
            uri.host == APP_ASSET_HOST &&
            uri.path.orEmpty().startsWith("/assets/")

    if (isAppAssetRequest) {
        return assetLoader.shouldInterceptRequest(uri)
    }

    // Every non-asset URL gets an empty 403 body, so the page cannot load anything from outside
    // the app's assets.
    return WebResourceResponse(
        "text/plain",
        "UTF-8",
        403,
        "Forbidden",
        emptyMap(),
        ByteArrayInputStream(ByteArray(0)),
    )
}

/**
 * Falls back to 1f when the setting is absent. Only an exact 0 counts as disabled, so a 0.5x scale
 * still plays the splash.
 */
private fun Context.areSystemAnimationsDisabled(): Boolean =
    Settings.Global.getFloat(
        contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        1f,
    ) == 0f
