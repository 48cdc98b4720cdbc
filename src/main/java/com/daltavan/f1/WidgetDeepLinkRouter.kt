/*
 * Turns incoming gridone-scheme URIs into one pending request held in a state flow, which
 * collectors read and then clear with consume. The host picks the kind, and unknown hosts or other
 * schemes change nothing. The widgets host also stamps a separate time trigger, which its consumer
 * resets to zero.
 */
package com.daltavan.f1

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object WidgetDeepLinkRouter {
    private val _requests = MutableStateFlow<WidgetDeepLinkRequest?>(null)
    val requests: StateFlow<WidgetDeepLinkRequest?> = _requests.asStateFlow()
    /** bumped (millis) when gridone://widgets is hit; 0 once consumed. */
    val customWidgetTabTrigger = MutableStateFlow(0L)
    fun consumeCustomWidgetTabTrigger() { customWidgetTabTrigger.value = 0L }

    fun publish(intent: Intent?) {
        publish(intent?.data)
    }

    fun publish(uri: Uri?) {
        if (uri == null || uri.scheme != "gridone") return
        val kind = when (uri.host) {
            "team" -> WidgetDeepLinkKind.Team
            "driver" -> WidgetDeepLinkKind.Driver
            "track" -> WidgetDeepLinkKind.Track
            "news" -> WidgetDeepLinkKind.News
            "widgets" -> { customWidgetTabTrigger.value = System.currentTimeMillis(); WidgetDeepLinkKind.CustomWidget }
            else -> return
        }
        val id = uri.lastPathSegment.orEmpty().trim()
        _requests.value = WidgetDeepLinkRequest(kind, id)
    }

    fun consume(request: WidgetDeepLinkRequest) {
        // Clears only if the stored request still equals the one handled, so a newer link
        // published in the meantime survives.
        if (_requests.value == request) {
            _requests.value = null
        }
    }
}
