/*
 * Robolectric tests for custom home-screen widgets. A shared CustomWidgetStore saves each design
 * with two bitmaps, and CustomWidgetSmallProvider draws a saved small design onto a placed widget,
 * showing the image and hiding the placeholder. Widgets are placed through the shadow
 * AppWidgetManager and redrawn by calling onUpdate directly. The store instance outlives a test,
 * so a test that needs no small design clears them first and deletes its own at the end. One test
 * drives the config screen through the photo picker result, the crop step and saving.
 */
package com.daltavan.f1.feature.widgets

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.view.View
import com.daltavan.f1.R
import com.daltavan.f1.feature.schedule.ComposeTestHost
import com.daltavan.f1.feature.widgets.custom.CustomWidgetConfigScreen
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CustomWidgetTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * A single store per context; designs saved in one test can still be present in the next.
     */
    private val store = CustomWidgetStore.getInstance(context)
    /**
     * Small placeholder bitmap; each save takes two, whose contents these tests do not check.
     */
    private fun bitmap() = Bitmap.createBitmap(42, 42, Bitmap.Config.ARGB_8888)

    @Test
    fun savedDesignRendersOnThePlacedWidget() {
        val manager = shadowOf(AppWidgetManager.getInstance(context))
        // Places a widget with the custom small layout and returns its id; before any save it must
        // show the placeholder.
        val id = manager.createWidget(CustomWidgetSmallProvider::class.java, R.layout.gridone_widget_small_custom)
        val empty = manager.getViewFor(id)!!
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.custom_widget_small_placeholder)!!.visibility)

        store.save(CustomWidgetConfig(size = CustomWidgetSize.SMALL, name = "mine"), bitmap(), bitmap())
        // onUpdate is called directly so the widget is redrawn from the store right after the
        // save.
        CustomWidgetSmallProvider().onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(id))
        val views = manager.getViewFor(id)!!
        assertEquals(View.VISIBLE, views.findViewById<View>(R.id.custom_widget_small_image)!!.visibility)
        assertEquals(View.GONE, views.findViewById<View>(R.id.custom_widget_small_placeholder)!!.visibility)
    }

    @Test
    fun oneFreeWidgetAndEditingKeepsItFirst() {
        val first = CustomWidgetConfig(size = CustomWidgetSize.MEDIUM, name = "a", createdAt = 1)
        store.save(first, bitmap(), bitmap())
        // With one medium design saved, a non-member may not add another while a member may.
        assertFalse(store.canAdd(CustomWidgetSize.MEDIUM, isMember = false))
        assertTrue(store.canAdd(CustomWidgetSize.MEDIUM, isMember = true))
        store.save(CustomWidgetConfig(size = CustomWidgetSize.MEDIUM, name = "b", createdAt = 2), bitmap(), bitmap())
        // Same id and a new name, so this is an edit; firstWidget must still return it ahead of
        // design "b", which was created later.
        store.save(first.copy(name = "a2"), bitmap(), bitmap())
        assertEquals(first.id, store.firstWidget(CustomWidgetSize.MEDIUM)?.id)
    }

    @Test
    fun photoPickedInTheEditorIsSavedAndShownOnThePlacedWidget() {
        // The store outlives a test; start from no small widget, so the save below gets the free slot.
        store.loadWidgets(CustomWidgetSize.SMALL).forEach { store.delete(it.id) }
        // The photo picker's answer: a file Uri handed back as the GET_CONTENT result.
        val photo = File(context.cacheDir, "photo.png")
        // Writes a real 300x200 PNG into the cache dir, so the editor has a file it can decode and
        // crop.
        photo.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val host = ComposeTestHost { CustomWidgetConfigScreen(CustomWidgetSize.SMALL, null, false, false, {}, {}, {}) }
        host.click(context.getString(R.string.custom_widget_choose_photo))
        val shadow = shadowOf(host.activity)
        // The choose-photo tap must have started an activity for result; the shadow keeps that
        // request so the test can answer it.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        // Answers the request with RESULT_OK and the file Uri, as a picker returns its choice.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        // Waits for the crop step's done button, which shows once the picked image has been taken
        // in.
        host.waitFor(context.getString(R.string.mini_edit_crop_done))
        host.click(context.getString(R.string.mini_edit_crop_done))
        host.click(context.getString(R.string.custom_widget_save))
        // Saving finishes later than the click; the wait ends once the store holds a small design.
        host.waitUntil { store.firstWidget(CustomWidgetSize.SMALL) != null }

        val manager = shadowOf(AppWidgetManager.getInstance(context))
        val id = manager.createWidget(CustomWidgetSmallProvider::class.java, R.layout.gridone_widget_small_custom)
        CustomWidgetSmallProvider().onUpdate(context, AppWidgetManager.getInstance(context), intArrayOf(id))
        assertEquals(View.VISIBLE, manager.getViewFor(id)!!.findViewById<View>(R.id.custom_widget_small_image)!!.visibility)
        // Deletes the saved design so later tests do not find a small widget from this one.
        store.delete(store.firstWidget(CustomWidgetSize.SMALL)!!.id)
    }
}
