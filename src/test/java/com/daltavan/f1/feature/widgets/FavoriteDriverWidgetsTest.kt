package com.daltavan.f1.feature.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class FavoriteDriverWidgetsTest {
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    /** Places a widget and delivers APPWIDGET_UPDATE to its provider, as a home screen does. */
    private fun place(provider: Class<out AppWidgetProvider>, id: Int): Int {
        val info = AppWidgetProviderInfo().apply {
            this.provider = ComponentName(context, provider)
            initialLayout = R.layout.gridone_widget_loading
        }
        shadowOf(manager).addInstalledProvider(info)
        shadowOf(manager).addBoundWidget(id, info)
        // Robolectric hands a broadcast to every receiver whose filter matches, so the update goes
        // to this provider alone, with the pending result a delivered broadcast has (for goAsync).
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

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun rootDescription(id: Int): String? =
        shadowOf(manager).getViewFor(id)?.contentDescription?.toString()

    @Test
    fun driverOverviewSmallShowsTheWidgetsOwnDriverFromTheServer() {
        // A free widget: the driver stored for this widget, not the leader, is loaded and shown.
        WidgetFavoriteStore(context).saveDriverId(41, "tsunoda")
        val id = place(DriverOverviewSmallWidgetProvider::class.java, 41)
        waitFor { rootDescription(id).orEmpty().contains("Tsunoda") }
        assertTrue(rootDescription(id), rootDescription(id).orEmpty().contains("Tsunoda"))
    }

    @Test
    fun consolidatedDriverWidgetGatesMemberThemesAndRendersClassic() {
        val store = WidgetFavoriteStore(context)
        store.saveDriverTheme(51, DriverWidgetTheme.HELMET)
        store.saveDriverTheme(52, DriverWidgetTheme.CLASSIC)
        val helmet = place(FavoriteDriverAppWidgetProvider::class.java, 51)
        val classic = place(FavoriteDriverAppWidgetProvider::class.java, 52)
        // Without a stored driver the classic theme falls back to the standings leader.
        waitFor { rootDescription(classic).orEmpty().contains("· P1 ·") }
        assertTrue(rootDescription(classic), rootDescription(classic).orEmpty().contains("· P1 ·"))
        val gateText = shadowOf(manager).getViewFor(helmet)
            ?.findViewById<TextView>(R.id.widget_subscription_gate_text)?.text?.toString()
        assertEquals(context.getString(R.string.widget_subscribe_unlock_small), gateText)
    }
}
