/*
 * Holds one decoded page of a news feed: highlighted and regular items, cursors for paging either
 * way, and flags for paging state.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field has a default, so JSON that leaves out a key still decodes.
 */
@Serializable
data class NewsFeedDto(
    @SerialName("hot_items") val hotItems: List<NewsItemDto> = emptyList(),
    val items: List<NewsItemDto> = emptyList(),
    @SerialName("next_cursor") val nextCursor: Int? = null,
    @SerialName("prev_cursor") val prevCursor: Int? = null,
    @SerialName("has_more") val hasMore: Boolean = false,
    @SerialName("has_gap") val hasGap: Boolean = false,
    @SerialName("page_size") val pageSize: Int = 20,
)
