/*
 * Checks that choosing a driver in the favourite picker screen, hosted in Compose, redraws an
 * already placed consolidated driver widget with that driver.
 */
package com.daltavan.f1.feature.widgets

import android.app.Application
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.feature.schedule.ComposeTestHost
import com.daltavan.f1.feature.widgets.WidgetTestSupport.place
import com.daltavan.f1.feature.widgets.WidgetTestSupport.rootDescription
import com.daltavan.f1.feature.widgets.WidgetTestSupport.waitFor
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class FavoritePickerWidgetTest {
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun driverPickedInThePickerShowsOnThePlacedWidget() {
        // No driver is stored yet, so the widget first falls back to the standings leader.
        val id = place(FavoriteDriverAppWidgetProvider::class.java, 61)
        // Waiting for the leader's line first makes sure the change seen later comes from the
        // pick.
        waitFor { rootDescription(id).orEmpty().contains("· P1 ·") }
        val host = ComposeTestHost { FavoriteDriverPickerScreen(onBack = {}) }
        // The picker loads its list, so the test waits for the name before clicking it.
        host.waitFor("Tsunoda")
        host.click("Tsunoda")
        // The widget is polled until it redraws with the picked driver.
        waitFor { rootDescription(id).orEmpty().contains("Tsunoda") }
        assertTrue(rootDescription(id), rootDescription(id).orEmpty().contains("Tsunoda"))
    }
}
