/*
 * Tests for three behaviours of the favourite driver widgets. A driver can be stored for one
 * widget id. The consolidated provider picks its layout from a per-widget theme and gates member
 * themes. A refresh broadcast sent after joining redraws a snapshot widget and arms exactly one
 * alarm for it. Each test places providers at fixed ids, polls the root content description with
 * `waitFor`, and reads the hosted view or the shadow alarm manager to assert.
 */
package com.daltavan.f1.feature.widgets

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.TextView
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.feature.widgets.WidgetTestSupport.place
import com.daltavan.f1.feature.widgets.WidgetTestSupport.rootDescription
import com.daltavan.f1.feature.widgets.WidgetTestSupport.waitFor
import com.daltavan.f1.util.GridOnePreferences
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
        // The driver is stored under id 41 before placing, so the first draw already has it.
        val id = place(DriverOverviewSmallWidgetProvider::class.java, 41)
        waitFor { rootDescription(id).orEmpty().contains("Tsunoda") }
        assertTrue(rootDescription(id), rootDescription(id).orEmpty().contains("Tsunoda"))
    }

    @Test
    fun consolidatedDriverWidgetGatesMemberThemesAndRendersClassic() {
        val store = WidgetFavoriteStore(context)
        // Themes are stored per widget id: 51 gets HELMET and 52 gets CLASSIC, and both are placed
        // with the same provider.
        store.saveDriverTheme(51, DriverWidgetTheme.HELMET)
        store.saveDriverTheme(52, DriverWidgetTheme.CLASSIC)
        val helmet = place(FavoriteDriverAppWidgetProvider::class.java, 51)
        val classic = place(FavoriteDriverAppWidgetProvider::class.java, 52)
        // Without a stored driver the classic theme falls back to the standings leader.
        waitFor { rootDescription(classic).orEmpty().contains("· P1 ·") }
        assertTrue(rootDescription(classic), rootDescription(classic).orEmpty().contains("· P1 ·"))
        // The gate text is read straight from the `TextView`, not from the content description,
        // and it must be the small unlock string.
        val gateText = shadowOf(manager).getViewFor(helmet)
            ?.findViewById<TextView>(R.id.widget_subscription_gate_text)?.text?.toString()
        assertEquals(context.getString(R.string.widget_subscribe_unlock_small), gateText)
    }

    @Test
    fun snapshotSmallRefreshDrawsTheWidgetsOwnDriverAndArmsTheNextAlarm() {
        // Placed while not a member (the gate); the refresh pass after joining draws the stored driver.
        WidgetFavoriteStore(context).saveDriverId(44, "tsunoda")
        // Id 44 matches the id the driver was stored under.
        val id = place(FavoriteDriverSnapshotSmallWidgetProvider::class.java, 44)
        GridOnePreferences.saveMemberState(context, true, "plan", false, null)
        GridOnePreferences.setLoggedIn(context, true)
        // The explicit component sends the refresh action only to this provider.
        context.sendBroadcast(
            Intent(context, FavoriteDriverSnapshotSmallWidgetProvider::class.java)
                .setAction("com.daltavan.f1.feature.widgets.FAVORITE_DRIVER_SNAPSHOT_SMALL_REFRESH"),
        )
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        // The filter keeps only alarms whose saved intent targets this provider, so alarms armed
        // by other widgets do not count.
        fun snapshotAlarms() = alarms.scheduledAlarms.filter {
            shadowOf(it.operation).savedIntent.component?.className == FavoriteDriverSnapshotSmallWidgetProvider::class.java.name
        }
        waitFor { snapshotAlarms().isNotEmpty() }
        // Exactly one alarm for this provider, so the refresh does not leave duplicates behind.
        assertEquals(1, snapshotAlarms().size)
        // The alarm is armed before this check runs, and by then the redrawn widget must name the
        // stored driver.
        assertTrue(rootDescription(id), rootDescription(id).orEmpty().contains("Tsunoda"))
    }
}
