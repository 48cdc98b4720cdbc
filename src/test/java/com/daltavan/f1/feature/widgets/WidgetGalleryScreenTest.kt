package com.daltavan.f1.feature.widgets

import android.app.Application
import com.daltavan.f1.R
import com.daltavan.f1.feature.schedule.ComposeTestHost
import com.daltavan.f1.feature.schedule.FakeBillingService
import com.daltavan.f1.feature.schedule.FakeLoginService
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w400dp-h2400dp")
class WidgetGalleryScreenTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun galleryListsTheCategoriesAndTheHowToBanner() {
        val host = ComposeTestHost {
            WidgetGalleryScreen({}, {}, {}, {}, {}, {}, {}, {}, {}, {}, FakeBillingService(), FakeLoginService(false))
        }
        assertTrue(host.has(context.getString(R.string.widget_settings_how_to_add)))
        assertTrue(host.has(context.getString(R.string.widget_gallery_driver_title)))
        assertTrue(host.has(context.getString(R.string.widget_gallery_schedule_title)))
    }
}
