/*
 * Holds the news feed screen state as a StateFlow. It loads the first page through NewsRepository,
 * refetches from scratch when the tag filter is set or cleared, and appends older pages by cursor.
 * refresh and loadMore run their requests in viewModelScope coroutines and record the active
 * filter before each request. A refresh result is dropped if the filter has changed since, and so
 * is a loaded page. A refresh applied with no filter also writes the first five items to the
 * widget cache and asks three widget providers to redraw.
 */
package com.daltavan.f1.feature.news

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.daltavan.f1.data.remote.NewsActiveFilter
import com.daltavan.f1.data.remote.NewsFeedDto
import com.daltavan.f1.data.remote.NewsFilterType
import com.daltavan.f1.data.remote.NewsItemDto
import com.daltavan.f1.data.repository.NewsRepository
import com.daltavan.f1.feature.widgets.NewsLargeWidgetProvider
import com.daltavan.f1.feature.widgets.NewsMediumWidgetProvider
import com.daltavan.f1.feature.widgets.NewsSmallWidgetProvider
import com.daltavan.f1.feature.widgets.NewsWidgetContent
import com.daltavan.f1.feature.widgets.NewsWidgetContentCache
import com.daltavan.f1.feature.widgets.NewsWidgetItem
import com.daltavan.f1.util.GridOneLocale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NewsViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = NewsRepository()
    private val _state = MutableStateFlow(NewsUiState())
    val state: StateFlow<NewsUiState> = _state.asStateFlow()

    /**
     * Makes loadInitialIfNeeded start a refresh only on its first call; later loads go through
     * refresh directly.
     */
    private var attempted = false
    /**
     * Used as the page size for both the first page and every loadMore request.
     */
    private val pageSize = 20

    fun loadInitialIfNeeded() {
        if (attempted) return
        attempted = true
        refresh()
    }

    fun setFilter(type: NewsFilterType, id: String, name: String) {
        val filter = NewsActiveFilter(type, id, name)
        // Selecting a filter equal to the current one does nothing, so there is no refetch.
        if (_state.value.activeFilter == filter) return
        // Clear stale filtered items immediately so the spinner shows instead of old content
        _state.update {
            it.copy(
                items = emptyList(),
                hotItems = emptyList(),
                nextCursor = null,
                hasMore = false,
                activeFilter = filter,
                isRefreshing = true,
                error = null,
                paginationError = null,
            )
        }
        // resetList must be true because isRefreshing was just set; without it, refresh would
        // return at its guard and never fetch.
        refresh(resetList = true)
    }

    fun clearFilter() {
        if (_state.value.activeFilter == null) return
        _state.update {
            it.copy(
                items = emptyList(),
                hotItems = emptyList(),
                nextCursor = null,
                hasMore = false,
                activeFilter = null,
                isRefreshing = true,
                error = null,
                paginationError = null,
            )
        }
        // Same reason as in setFilter: the refresh must bypass its own isRefreshing guard.
        refresh(resetList = true)
    }

    fun refresh(resetList: Boolean = false) {
        // A plain refresh is skipped while one is running; reset refreshes always proceed.
        if (_state.value.isRefreshing && !resetList) return
        viewModelScope.launch {
            // Chooses which indicator shows. Content visible and no reset gives isRefreshing false
            // and isLoading true. After setFilter empties the lists, wasLoaded is false and
            // resetList is true, giving isRefreshing true and isLoading false.
            val wasLoaded = _state.value.items.isNotEmpty() || _state.value.hotItems.isNotEmpty()
            _state.update {
                it.copy(
                    isRefreshing = resetList || !wasLoaded,
                    isLoading = !resetList && wasLoaded,
                    error = null,
                    paginationError = null,
                )
            }
            // Read after the update above; the same value is sent as tag and tagType and later
            // compared to detect a filter change.
            val filter = _state.value.activeFilter
            runCatching {
                repository.loadFeed(
                    locale = GridOneLocale.currentBackendLocaleKey(),
                    pageSize = pageSize,
                    tag = filter?.id,
                    tagType = filter?.type?.rawValue,
                )
            }.onSuccess { response ->
                if (_state.value.activeFilter != filter) return@onSuccess
                applyRefreshResponse(response, wasLoaded && !resetList)
            }.onFailure { error ->
                if (_state.value.activeFilter != filter) return@onFailure
                // If content was already on screen and this was not a reset, the old list stays
                // with no error. Otherwise the error message is shown, or a fallback text if it
                // has none.
                _state.update {
                    it.copy(
                        isRefreshing = false,
                        isLoading = false,
                        error = if (wasLoaded && !resetList) null else (error.message ?: "Unable to load news"),
                    )
                }
            }
        }
    }

    /**
     * Replaces both lists rather than merging. It increments scrollResetToken on every applied
     * refresh.
     */
    private fun applyRefreshResponse(response: NewsFeedDto, hadItems: Boolean) {
        // Each list is deduplicated on its own, so the same id can still appear in both hotItems
        // and items.
        val hotItems = unique(response.hotItems)
        val items = unique(response.items)
        _state.update {
            it.copy(
                hotItems = hotItems,
                items = items,
                nextCursor = response.nextCursor,
                hasMore = response.hasMore,
                isRefreshing = false,
                isLoading = false,
                scrollResetToken = it.scrollResetToken + 1L,
            )
        }
        // Update home-screen widget — only with unfiltered feed so it
        // doesn't mirror a filtered list.
        val widgetItems = (hotItems + items).take(5).map {
            // Takes hot items first, then regular ones. For example, 3 hot items and 10 items give
            // the 3 hot items plus the first 2 items.
            NewsWidgetItem(it.id, it.title, it.sourceName, it.imageUrl)
        }
        // Checks the filter after the state update. The cache is written first, then each of the
        // three widget sizes is asked to update.
        if (widgetItems.isNotEmpty() && _state.value.activeFilter == null) {
            val ctx = getApplication<Application>()
            NewsWidgetContentCache.save(ctx, NewsWidgetContent(widgetItems))
            NewsSmallWidgetProvider.requestUpdate(ctx)
            NewsMediumWidgetProvider.requestUpdate(ctx)
            NewsLargeWidgetProvider.requestUpdate(ctx)
        }
    }

    fun loadMore() {
        val current = _state.value
        val cursor = current.nextCursor
        // Skips when there is no cursor, when a page load is already running, when there are no
        // more pages, or during a refresh with content shown.
        if (cursor == null || current.isLoadingMore || current.isLoading || !current.hasMore) return
        viewModelScope.launch {
            _state.update { it.copy(isLoadingMore = true, paginationError = null) }
            // Taken from the snapshot read before launch, so it is the filter the cursor belongs
            // to.
            val filter = current.activeFilter
            runCatching {
                repository.loadFeed(
                    locale = GridOneLocale.currentBackendLocaleKey(),
                    pageSize = pageSize,
                    beforeId = cursor,
                    tag = filter?.id,
                    tagType = filter?.type?.rawValue,
                )
            }.onSuccess { response ->
                _state.update {
                    // Merged lists keep the first copy of each id. For example, existing ids 1–20
                    // plus a page with 20–39 keep 20 once, at its original position. If the filter
                    // changed, only the loading flag is cleared.
                    if (it.activeFilter != filter) it.copy(isLoadingMore = false) else it.copy(
                        items = unique(it.items + response.items),
                        nextCursor = response.nextCursor,
                        hasMore = response.hasMore,
                        isLoadingMore = false,
                    )
                }
            }.onFailure { error ->
                _state.update {
                    // Items, cursor and hasMore stay unchanged, so calling loadMore again retries
                    // the same cursor.
                    it.copy(
                        isLoadingMore = false,
                        // Store a visible error so the user can retry
                        paginationError = error.message ?: "Unable to load more news",
                    )
                }
            }
        }
    }

    // Keeps the first item for each id, preserving order
    private fun unique(items: List<NewsItemDto>): List<NewsItemDto> {
        // add returns false for an id already seen, so filter drops that item; among items with
        // null ids, only the first is kept.
        val seen = HashSet<Any?>()
        return items.filter { seen.add(it.id) }
    }
}
