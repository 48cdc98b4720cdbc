package com.daltavan.f1.feature.news

import com.daltavan.f1.data.remote.NewsActiveFilter
import com.daltavan.f1.data.remote.NewsItemDto

data class NewsUiState(
    val hotItems: List<NewsItemDto> = emptyList(),
    val items: List<NewsItemDto> = emptyList(),
    val activeFilter: NewsActiveFilter? = null,
    val nextCursor: Int? = null,
    val hasMore: Boolean = false,
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val isLoadingMore: Boolean = false,
    val error: String? = null,
    val paginationError: String? = null,
    val scrollResetToken: Long = 0L
) {
    /**
     * Kept in step with listItems, which drops this same item so it never shows twice. Null under
     * a filter or when both lists are empty.
     */
    val heroItem: NewsItemDto?
        get() = if (activeFilter == null) hotItems.firstOrNull() ?: items.firstOrNull() else null

    /**
     * Filtered lists drop nothing, since heroItem is null then.
     */
    val listItems: List<NewsItemDto>
        get() = if (activeFilter != null) {
            // In filter mode: show all hotItems + all normal items
            hotItems + items
        } else if (hotItems.isNotEmpty()) {
            // In hot mode: skip first hotItem (hero), show remaining + all normal items
            hotItems.drop(1) + items
        } else {
            // No hot items: the first normal item is the hero
            items.drop(1)
        }
}
