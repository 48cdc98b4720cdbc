package com.daltavan.f1.feature.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.view.View
import com.daltavan.f1.R
import com.daltavan.f1.feature.widgets.custom.CustomWidgetConfig
import com.daltavan.f1.feature.widgets.custom.CustomWidgetSize
import com.daltavan.f1.feature.widgets.custom.CustomWidgetSmallProvider
import com.daltavan.f1.feature.widgets.custom.CustomWidgetStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomWidgetTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    private val store = CustomWidgetStore.getInstance(context)
    private fun bitmap() = Bitmap.createBitmap(42, 42, Bitmap.Config.ARGB_8888)

    @Test
    fun savedDesignRendersOnThePlacedWidget() {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val id = manager.createWidget(CustomWidgetSmallProvider::class.java, R.layout.gridone_widget_small_custom)
        val empty = manager.getViewFor(id)!!
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.custom_widget_small_placeholder)!!.visibility)

        store.save(CustomWidgetConfig(size = CustomWidgetSize.SMALL, name = "mine"), bitmap(), bitmap())
        CustomWidgetSmallProvider().onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(id))
        val views = manager.getViewFor(id)!!
        assertEquals(View.VISIBLE, views.findViewById<View>(R.id.custom_widget_small_image)!!.visibility)
        assertEquals(View.GONE, views.findViewById<View>(R.id.custom_widget_small_placeholder)!!.visibility)
    }

    @Test
    fun oneFreeWidgetAndEditingKeepsItFirst() {
        val first = CustomWidgetConfig(size = CustomWidgetSize.MEDIUM, name = "a", createdAt = 1)
        store.save(first, bitmap(), bitmap())
        assertFalse(store.canAdd(CustomWidgetSize.MEDIUM, isMember = false))
        assertTrue(store.canAdd(CustomWidgetSize.MEDIUM, isMember = true))
        store.save(CustomWidgetConfig(size = CustomWidgetSize.MEDIUM, name = "b", createdAt = 2), bitmap(), bitmap())
        store.save(first.copy(name = "a2"), bitmap(), bitmap())
        assertEquals(first.id, store.firstWidget(CustomWidgetSize.MEDIUM)?.id)
    }
}
