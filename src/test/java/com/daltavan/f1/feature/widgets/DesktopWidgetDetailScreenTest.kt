/*
 * Robolectric tests that render DesktopWidgetDetailScreen for a given preview drawable and check
 * which picker button, tutorial text and size tabs it offers. The first callback is not exercised;
 * the second and third are counted to prove that each picker tap reaches only its own callback.
 * Size mock-ups are checked through content descriptions on the Android view tree, gathered by
 * descriptions.
 */
package com.daltavan.f1.feature.widgets

import android.app.Application
import android.view.View
import android.view.ViewGroup
import com.daltavan.f1.R
import com.daltavan.f1.feature.schedule.ComposeTestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DesktopWidgetDetailScreenTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun driverPreviewOffersTheDriverPickerAndTheTutorial() {
        var driverClicks = 0
        var teamClicks = 0
        val host = ComposeTestHost {
            DesktopWidgetDetailScreen(R.drawable.widget_preview_driver_vip_1, {}, { driverClicks++ }, { teamClicks++ })
        }
        assertTrue(host.has(context.getString(R.string.help_support_faq_add_home)))
        assertTrue(host.has(context.getString(R.string.tutorial_step_home_3)))
        // A driver preview must not offer the team picker at all.
        assertFalse(host.has(context.getString(R.string.desktop_widget_team_title)))
        host.click(context.getString(R.string.desktop_widget_driver_title))
        assertEquals(1, driverClicks)
        // The driver tap must not reach the team callback.
        assertEquals(0, teamClicks)
    }

    @Test
    fun teamPreviewOffersTheTeamPicker() {
        var teamClicks = 0
        val host = ComposeTestHost {
            DesktopWidgetDetailScreen(R.drawable.widget_preview_team_vip_1, {}, {}, { teamClicks++ })
        }
        host.click(context.getString(R.string.desktop_widget_team_title))
        assertEquals(1, teamClicks)
    }

    @Test
    fun sizeTabsShowTheWidgetAtThePickedSize() {
        val host = ComposeTestHost { DesktopWidgetDetailScreen(R.drawable.widget_preview_team_battle_vip_1, {}, {}, {}) }
        // Team battle comes in Medium and Large; the mock-up opens at the preview's size.
        assertFalse(host.has(context.getString(R.string.widgets_tab_small)))
        // The mock-up is found by its view content description rather than Compose semantics, so
        // the whole view tree is searched.
        assertTrue(descriptions(host.activity.window.decorView).contains(context.getString(R.string.widgets_team_battle_medium)))
        // Switching to the large tab must swap the mock-up's description to the large variant.
        host.click(context.getString(R.string.widgets_tab_large))
        assertTrue(descriptions(host.activity.window.decorView).contains(context.getString(R.string.widgets_team_battle_large)))
    }

    /**
     * Depth-first collection of every non-null content description in the view subtree, parent
     * before children.
     */
    private fun descriptions(v: View): List<String> = listOfNotNull(v.contentDescription?.toString()) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descriptions(g.getChildAt(it)) } }.orEmpty())
}
