package com.daltavan.f1.feature.news

import android.app.Application
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.data.remote.NewsFilterType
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
    init { ServerTestSupport.start() }

    private fun NewsViewModel.shownIds() = state.value.let { it.hotItems + it.items }.map { it.id }.toSet()

    private fun NewsViewModel.awaitLoaded() {
        val deadline = System.currentTimeMillis() + 20_000
        do {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        } while ((state.value.isRefreshing || state.value.isLoading) && System.currentTimeMillis() < deadline)
    }

    @Test
    fun feedLoadsTheServersItemsAndAConstructorFilterNarrowsThemUntilCleared() {
        val news = ServerTestSupport.dataFile("news.json").map { it.jsonObject }
        val all = news.map { it["id"]!!.jsonPrimitive.int }.toSet()
        val redBull = news.filter { item ->
            item["tags"]!!.jsonArray.any { it.jsonObject["id"]!!.jsonPrimitive.content == "red_bull" }
        }.map { it["id"]!!.jsonPrimitive.int }.toSet()
        val viewModel = NewsViewModel(RuntimeEnvironment.getApplication())

        viewModel.loadInitialIfNeeded()
        viewModel.awaitLoaded()
        assertNull(viewModel.state.value.error)
        assertEquals(all, viewModel.shownIds())

        viewModel.setFilter(NewsFilterType.Constructor, "red_bull", "Red Bull")
        viewModel.awaitLoaded()
        assertEquals(redBull, viewModel.shownIds())

        viewModel.clearFilter()
        viewModel.awaitLoaded()
        assertNull(viewModel.state.value.activeFilter)
        assertEquals(all, viewModel.shownIds())
    }
}
