/*
 * Builds the tap action opening one news item, or the news list, in MainActivity, and holds an IO
 * scope for widget updates.
 */
package com.daltavan.f1.feature.widgets

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.daltavan.f1.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * SupervisorJob stops one failed update from cancelling the rest.
 */
internal val newsWidgetUpdateScope =
    CoroutineScope(SupervisorJob() + Dispatchers.IO)

internal fun newsDeepLinkPendingIntent(
    context: Context,
    newsId: Int?,
): PendingIntent {
    // Null or non-positive ids, e.g. -1, open the news list.
    val uri = if (newsId != null && newsId > 0) {
        Uri.parse("gridone://news/$newsId")
    } else {
        Uri.parse("gridone://news")
    }
    val intent = Intent(Intent.ACTION_VIEW, uri).apply {
        setClass(context, MainActivity::class.java)
        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
    }
    // The request code is the URI hash, so each link gets its own code.
    return PendingIntent.getActivity(
        context,
        uri.hashCode(),
        intent,
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
}
