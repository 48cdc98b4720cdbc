/*
 * Drives the widget settings screen under Robolectric: it places a FavoriteDriverAppWidgetProvider
 * widget with id 71, opens WidgetConfigActivity for that id, and works the Compose screen through
 * its semantics tree. Nodes are found by searching the window's views for the Compose root, then
 * flattening its semantics tree. A tap picks a clickable node by exact text and then idles the
 * main looper, so each tap's effects run before the next step or assertion reads state.
 */
package com.daltavan.f1.feature.widgets.config

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.feature.widgets.DriverWidgetTheme
import com.daltavan.f1.feature.widgets.FavoriteDriverAppWidgetProvider
import com.daltavan.f1.feature.widgets.WidgetFavoriteStore
import com.daltavan.f1.feature.widgets.WidgetTestSupport.place
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class WidgetConfigActivityTest {
    /**
     * Runs in the constructor, so every test instance starts the server before its test body runs.
     */
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()

    private fun nodes(activity: Activity): List<SemanticsNode> {
        // Depth first: returns the view itself if it is a RootForTest, otherwise the first match
        // among its children in order; null when none is found, which makes the !! below throw.
        fun find(v: View): RootForTest? = v as? RootForTest
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(find(activity.window.decorView)!!.semanticsOwner.rootSemanticsNode)
        return out
    }

    /**
     * Joins all Text entries with ", ", so a node showing "A" and "B" yields "A, B" and never
     * matches "A"; a node without Text yields "".
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text).orEmpty().joinToString { it.text }

    private fun tap(activity: Activity, text: String) {
        // Throws NoSuchElementException when no node has exactly this text together with a click
        // action.
        nodes(activity).first { it.text() == text && it.config.getOrNull(SemanticsActions.OnClick) != null }
            .config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    /** A non-member sees the Go+ notice; a Go+ theme picked anyway is stored. */
    @Test
    fun doneStoresTheChosenThemeForTheWidget() {
        val id = place(FavoriteDriverAppWidgetProvider::class.java, 71)
        val intent = Intent(context, WidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
        val activity = Robolectric.buildActivity(WidgetConfigActivity::class.java, intent).setup().get()
        ShadowLooper.idleMainLooper()
        assertTrue(nodes(activity).any { it.text() == context.getString(R.string.widget_theme_membership_gate_notice) })
        tap(activity, context.getString(R.string.widget_theme_helmet_go))
        tap(activity, context.getString(R.string.common_done))
        // Reads back under the same id the widget was placed with, so this passes only if Done
        // stored the choice for id 71.
        assertEquals(DriverWidgetTheme.HELMET, WidgetFavoriteStore(context).loadDriverTheme(id))
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
    }
}
