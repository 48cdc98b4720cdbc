package com.daltavan.f1.data

import android.app.Application
import com.daltavan.f1.data.auth.ApiHttpException
import com.daltavan.f1.data.repository.NewsRepository
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsRepositoryServerTest {
    init { ServerTestSupport.start() }

    @Test
    fun feedFilteredByTagPagesThroughTheTaggedItems() = runBlocking {
        val tagged = ServerTestSupport.dataFile("news.json").map { it.jsonObject }
            .filter { item -> item["tags"]!!.jsonArray.any { it.jsonObject["id"]!!.jsonPrimitive.content == "max_verstappen" } }
            .filter { it["is_hot"]!!.jsonPrimitive.content != "true" } // hot items come apart, in hot_items
            .map { it["id"]!!.jsonPrimitive.int }
            .sortedDescending()
        val repository = NewsRepository()

        val first = repository.loadFeed(locale = "en", pageSize = 2, tag = "max_verstappen", tagType = "driver")
        assertEquals(tagged.take(2), first.items.map { it.id })
        assertTrue(first.hasMore)
        val second = repository.loadFeed(locale = "en", pageSize = 2, beforeId = first.nextCursor, tag = "max_verstappen", tagType = "driver")
        assertEquals(tagged.drop(2).take(2), second.items.map { it.id })
        assertEquals(tagged.size > 4, second.hasMore)
    }

    @Test
    fun missingNewsItemReachesTheCallerAsHttpError() = runBlocking {
        val error = runCatching { NewsRepository().loadDetail("en", 999_999) }.exceptionOrNull()
        assertTrue(error is ApiHttpException)
        assertEquals(404, (error as ApiHttpException).statusCode)
        assertFalse(NewsRepository().loadDetail("zh", 105).title.isBlank())
    }
}
