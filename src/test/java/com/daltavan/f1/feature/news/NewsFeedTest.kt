/*
 * Runs NewsViewModel against the test server and compares the shown ids with the items in the
 * server's news.json data file: all of them unfiltered, only those carrying the chosen constructor
 * tag when filtered, and all again after clearing. It also checks that the unfiltered load writes
 * its first five ids to the widget cache and that filtering leaves the cache unchanged.
 * awaitLoaded polls the view model's flags while idling the main looper, since loads finish on
 * other threads.
 */
package com.daltavan.f1.feature.news

import android.app.Application
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.data.remote.NewsFilterType
import com.daltavan.f1.feature.widgets.NewsWidgetContentCache
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsFeedTest {
    /**
     * Starts the test server when the test instance is built, before any view model loads.
     */
    init { ServerTestSupport.start() }

    /**
     * Hot and regular items together as a set, so order and overlap between the two lists do not
     * matter.
     */
    private fun NewsViewModel.shownIds() = state.value.let { it.hotItems + it.items }.map { it.id }.toSet()

    /**
     * Sleeps before the first check, so a flag not yet set right after the load is requested does
     * not end the wait at once. The wait stops when neither flag is set or after 20 seconds,
     * without failing on timeout.
     */
    private fun NewsViewModel.awaitLoaded() {
        val deadline = System.currentTimeMillis() + 20_000
        do {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        } while ((state.value.isRefreshing || state.value.isLoading) && System.currentTimeMillis() < deadline)
    }

    @Test
    fun feedLoadsTheServersItemsAndAConstructorFilterNarrowsThemUntilCleared() {
        val app = RuntimeEnvironment.getApplication()
        fun widgetIds() = NewsWidgetContentCache.load(app)?.items?.map { it.id }
        val news = ServerTestSupport.dataFile("news.json").map { it.jsonObject }
        val all = news.map { it["id"]!!.jsonPrimitive.int }.toSet()
        // Expected filtered ids are items with any tag whose id equals the string later passed to
        // setFilter.
        val redBull = news.filter { item ->
            item["tags"]!!.jsonArray.any { it.jsonObject["id"]!!.jsonPrimitive.content == "red_bull" }
        }.map { it["id"]!!.jsonPrimitive.int }.toSet()
        val viewModel = NewsViewModel(app)

        viewModel.loadInitialIfNeeded()
        viewModel.awaitLoaded()
        assertNull(viewModel.state.value.error)
        assertEquals(all, viewModel.shownIds())
        // The unfiltered feed's first five feed the news widgets; a filtered one leaves them alone.
        val firstFive = viewModel.state.value.let { it.hotItems + it.items }.take(5).map { it.id }
        // The widget cache must hold the same five ids, in the same order, as the start of the
        // shown list.
        assertEquals(firstFive, widgetIds())

        viewModel.setFilter(NewsFilterType.Constructor, "red_bull", "Red Bull")
        viewModel.awaitLoaded()
        assertEquals(redBull, viewModel.shownIds())
        // Still the unfiltered five, so the filtered load did not overwrite the cache.
        assertEquals(firstFive, widgetIds())

        viewModel.clearFilter()
        viewModel.awaitLoaded()
        assertNull(viewModel.state.value.activeFilter)
        assertEquals(all, viewModel.shownIds())
    }
}
