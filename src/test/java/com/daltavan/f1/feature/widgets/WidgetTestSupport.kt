package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import com.daltavan.f1.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowLooper

/** Places widgets the way the home screen does, for the widget tests. */
object WidgetTestSupport {
    private val context get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppWidgetManager.getInstance(context)

    /**
     * Places a widget of this provider and delivers APPWIDGET_UPDATE to that provider alone
     * (Robolectric hands a broadcast to every receiver whose filter matches its action), with the
     * pending result a delivered broadcast has, so goAsync works as on a device.
     */
    fun place(provider: Class<out AppWidgetProvider>, id: Int): Int {
        val info = AppWidgetProviderInfo().apply {
            this.provider = ComponentName(context, provider)
            initialLayout = R.layout.gridone_widget_loading
        }
        shadowOf(manager).addInstalledProvider(info)
        shadowOf(manager).addBoundWidget(id, info)
        val receiver = provider.getDeclaredConstructor().newInstance()
        receiver.setPendingResult(
            ShadowBroadcastPendingResult::class.java
                .getDeclaredMethod("create", Int::class.java, String::class.java, Bundle::class.java, Boolean::class.java)
                .apply { isAccessible = true }
                .invoke(null, 0, null, null, false) as BroadcastReceiver.PendingResult,
        )
        receiver.onReceive(
            context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        ShadowLooper.idleMainLooper()
        return id
    }

    fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    fun rootDescription(id: Int): String? =
        shadowOf(manager).getViewFor(id)?.contentDescription?.toString()
}
