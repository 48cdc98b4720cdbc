package com.daltavan.f1.feature.widgets

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import com.daltavan.f1.R
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Places widgets the way the home screen does, for the widget tests. */
object WidgetTestSupport {
    private val context get() = RuntimeEnvironment.getApplication()
    private val manager get() = AppWidgetManager.getInstance(context)

    /**
     * Places a widget of this provider and delivers APPWIDGET_UPDATE to that provider alone
     * (Robolectric hands a broadcast to every receiver whose filter matches its action).
     */
    fun place(provider: Class<out AppWidgetProvider>, id: Int): Int {
        val info = AppWidgetProviderInfo().apply {
            this.provider = ComponentName(context, provider)
            initialLayout = R.layout.gridone_widget_loading
        }
        shadowOf(manager).addInstalledProvider(info)
        shadowOf(manager).addBoundWidget(id, info)
        provider.getDeclaredConstructor().newInstance().onReceive(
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
