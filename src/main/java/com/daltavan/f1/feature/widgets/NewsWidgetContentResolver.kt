/*
 * Fetches five news items for the current backend locale, maps them to widget items and caches the
 * resulting snapshot. The work runs on the IO dispatcher, and any failure returns null without
 * writing the cache.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import com.daltavan.f1.data.repository.NewsRepository
import com.daltavan.f1.util.GridOneLocale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NewsWidgetContentResolver(
    context: Context,
    private val repository: NewsRepository = NewsRepository()
) {
    /**
     * The application context is kept rather than the passed-in context, which may be
     * shorter-lived.
     */
    private val appContext = context.applicationContext

    suspend fun resolve(): NewsWidgetContent? = withContext(Dispatchers.IO) {
        // Only a successful result reaches the cache; exceptions from the locale lookup, loading
        // or mapping become null.
        runCatching {
            val locale = GridOneLocale.currentBackendLocaleKey(appContext)

            val newsPage = repository.loadPage(
                locale = locale,
                pageSize = 5
            )

            NewsWidgetContent(
                items = newsPage.items.map { news ->
                    NewsWidgetItem(
                        id = news.id,
                        title = news.title,
                        sourceName = news.sourceName,
                        imageUrl = news.imageUrl
                    )
                }
            )
        }
            .onSuccess { content ->
                NewsWidgetContentCache.save(
                    context = appContext,
                    content = content
                )
            }
            .getOrNull()
    }
}
