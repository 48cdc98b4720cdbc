/*
 * Fetches news through ApiClient and decodes the JSON bodies into feed, page and single-item DTOs.
 * Each call builds a query-parameter map, passes a path and the map to getApi, and decodes the
 * returned string with the shared Json instance. That instance ignores keys the DTOs do not
 * declare.
 */
package com.daltavan.f1.data.repository

import com.daltavan.f1.data.remote.ApiClient
import com.daltavan.f1.data.remote.NewsFeedDto
import com.daltavan.f1.data.remote.NewsItemDto
import com.daltavan.f1.data.remote.NewsPageDto
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class NewsRepository(
    private val apiClient: ApiClient = ApiClient(),
    private val json: Json = Json { ignoreUnknownKeys = true },
) {
    suspend fun loadFeed(
        locale: String,
        pageSize: Int,
        beforeId: Int? = null,
        sinceId: Int? = null,
        tag: String? = null,
        tagType: String? = null,
    ): NewsFeedDto {
        // Optional filters are added only when non-null, so an absent argument sends no key at all
        // rather than an empty value.
        val params = buildMap {
            put("locale", locale)
            put("page_size", pageSize.toString())
            if (beforeId != null) put("before_id", beforeId.toString())
            if (sinceId != null) put("since_id", sinceId.toString())
            if (tag != null) put("tag", tag)
            if (tagType != null) put("tag_type", tagType)
        }
        val body = apiClient.getApi("/f1/news/feed", params, true)
        return json.decodeFromString<NewsFeedDto>(body)
    }

    suspend fun loadPage(
        locale: String,
        pageSize: Int,
        beforeId: Int? = null,
    ): NewsPageDto {
        val params = buildMap {
            put("locale", locale)
            put("page_size", pageSize.toString())
            if (beforeId != null) put("before_id", beforeId.toString())
        }
        val body = apiClient.getApi("/f1/news/", params, true)
        return json.decodeFromString<NewsPageDto>(body)
    }

    suspend fun loadDetail(locale: String, id: Int): NewsItemDto {
        // Unlike the two list calls, getApi gets no third argument here, so its default applies.
        val body = apiClient.getApi("/f1/news/$id", mapOf("locale" to locale))
        return json.decodeFromString<NewsItemDto>(body)
    }
}
