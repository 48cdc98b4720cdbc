/*
 * Models one cursor-paginated page of news items, decoded from snake_case JSON by
 * kotlinx.serialization.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a payload missing any key still decodes, with the cursors falling
 * back to null.
 */
@Serializable
data class NewsPageDto(
    val items: List<NewsItemDto> = emptyList(),
    @SerialName("next_cursor")
    val nextCursor: Int? = null,
    @SerialName("prev_cursor")
    val prevCursor: Int? = null,
    @SerialName("has_more")
    val hasMore: Boolean = false,
    @SerialName("has_gap")
    val hasGap: Boolean = false,
    @SerialName("page_size")
    val pageSize: Int = 20,
)
