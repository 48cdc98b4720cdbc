package com.daltavan.f1.feature.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.feature.widgets.WidgetTestSupport.place
import com.daltavan.f1.feature.widgets.WidgetTestSupport.rootDescription
import com.daltavan.f1.feature.widgets.WidgetTestSupport.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class FavoriteDriverWidgetsTest {
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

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
