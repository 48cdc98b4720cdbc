/*
 * Builds the news home-screen widget in three sizes as RemoteViews: small shows the first article,
 * medium two rows and large up to five. Each build draws a background bitmap sized to its layout
 * and a shared header bitmap, then fills in titles, click deep links and optional thumbnails. The
 * suspend medium and large entry points gather thumbnails first, either from the cache or fetched
 * in parallel under a 3500 ms timeout, and pass them to a private builder. For any row that
 * arrives without a bitmap, the builder falls back to a cache lookup. Null or empty content shows
 * the localized empty-news message instead of rows.
 */
package com.daltavan.f1.feature.widgets

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.widget.RemoteViews
import com.daltavan.f1.R
import com.daltavan.f1.util.GridOneLocale
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Builds the small/medium/large news widgets as [android.widget.RemoteViews]
 * with pre-rendered background and header bitmaps.
 * Headline text is plain [android.widget.TextView] (RemoteViews safe).
 */
object NewsWidgetRemoteViews {
    /**
     * Synchronous small build showing the first article.
     */
    fun renderSmall(context: Context, content: NewsWidgetContent?): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.gridone_widget_small_news)
        // The localized context is used only to read the empty-message string. Bitmaps and intents
        // are still built from the plain context.
        val localized = GridOneLocale.localizedContext(context)
        // The size passed here is square (164 by 164). The medium and large builders pass their
        // own sizes for their layouts.
        views.setImageViewBitmap(
            R.id.widget_small_news_background,
            NewsWidgetRenderer.renderBackgroundBitmap(context, 164f, 164f),
        )
        views.setImageViewBitmap(
            R.id.widget_small_news_header,
            NewsWidgetRenderer.renderHeaderBitmap(context),
        )
        // Null content, null items and an empty list all give null here, so each of them falls
        // through to the empty state.
        val primary = content?.items?.firstOrNull()
        if (primary != null) {
            views.setTextViewText(R.id.widget_small_news_title, primary.title)
            // A null source becomes empty text. The footer is hidden for null or blank sources, so
            // a source of "  " sets the text but hides the footer.
            views.setTextViewText(R.id.widget_small_news_source, primary.sourceName ?: "")
            views.setViewVisibility(
                R.id.widget_small_news_footer,
                if (primary.sourceName.isNullOrBlank()) View.GONE else View.VISIBLE,
            )
            // On the small widget the whole root opens the first article's id. There are no
            // per-row targets.
            views.setOnClickPendingIntent(
                R.id.widget_small_news_root,
                newsDeepLinkPendingIntent(context, primary.id),
            )
        } else {
            views.setTextViewText(
                R.id.widget_small_news_title,
                localized.getString(R.string.news_empty),
            )
            views.setViewVisibility(R.id.widget_small_news_footer, View.GONE)
            // With no article, the root gets a deep link with a null id.
            views.setOnClickPendingIntent(R.id.widget_small_news_root, newsDeepLinkPendingIntent(context, null))
        }
        return views
    }

    /**
     * Synchronous medium build using cache-only row thumbs.
     */
    fun renderMediumSync(context: Context, content: NewsWidgetContent?): RemoteViews =
        buildMedium(context, content, null, null)

    /**
     * Prefetches up to two rounded row thumbs in parallel, bounded by a timeout.
     */
    suspend fun renderMedium(
        context: Context,
        content: NewsWidgetContent?,
        fetchThumbnailsAsync: Boolean = true,
    ): RemoteViews {
        val articles = content?.items.orEmpty()
        // When thumbnails are not fetched, only the cache is read, and only for the first two
        // articles.
        val bitmaps = if (!fetchThumbnailsAsync) {
            val cachedFirst = articles.getOrNull(0)?.imageUrl?.let { url ->
                NewsWidgetRenderer.getCachedThumbnailBitmap(context, url)
            }
            val cachedSecond = articles.getOrNull(1)?.imageUrl?.let { url ->
                NewsWidgetRenderer.getCachedThumbnailBitmap(context, url)
            }
            cachedFirst to cachedSecond
        } else {
            // If both fetches do not finish within 3500 ms, the whole block yields null and both
            // bitmaps are dropped, even one that was already loaded. buildMedium then retries each
            // row from the cache.
            withTimeoutOrNull(3500L) {
                coroutineScope {
                    val b1 = async {
                        articles.getOrNull(0)?.imageUrl?.let { url ->
                            NewsWidgetRenderer.fetchRoundedThumbnailBitmap(context, url)
                        }
                    }
                    val b2 = async {
                        articles.getOrNull(1)?.imageUrl?.let { url ->
                            NewsWidgetRenderer.fetchRoundedThumbnailBitmap(context, url)
                        }
                    }
                    // Either side of the pair can be null: when there is no article at that index,
                    // its imageUrl is null, or the fetch returned null.
                    b1.await() to b2.await()
                }
            }
        }
        // After a timeout, bitmaps is null and both arguments become null.
        return buildMedium(context, content, bitmaps?.first, bitmaps?.second)
    }

    private fun buildMedium(
        context: Context,
        content: NewsWidgetContent?,
        bitmap1: Bitmap?,
        bitmap2: Bitmap?,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.gridone_widget_medium_news)
        val localized = GridOneLocale.localizedContext(context)
        views.setImageViewBitmap(
            R.id.widget_medium_news_background,
            NewsWidgetRenderer.renderBackgroundBitmap(
                context,
                349f,
                164f,
            ),
        )
        views.setImageViewBitmap(
            R.id.widget_medium_news_header,
            NewsWidgetRenderer.renderHeaderBitmap(context),
        )
        // The root opens news with no article id. Rows that exist get their own article-specific
        // click intents below.
        views.setOnClickPendingIntent(R.id.widget_medium_news_root, newsDeepLinkPendingIntent(context, null))

        val articles = content?.items.orEmpty()
        val row1 = articles.getOrNull(0)
        val row2 = articles.getOrNull(1)

        if (row1 != null) {
            views.setViewVisibility(R.id.widget_news_medium_item_1, View.VISIBLE)
            views.setTextViewText(R.id.widget_news_medium_title_1, row1.title)
            views.setOnClickPendingIntent(
                R.id.widget_news_medium_item_1,
                newsDeepLinkPendingIntent(context, row1.id),
            )
            // A prefetched bitmap takes priority. Otherwise the row's imageUrl, which may be null,
            // is passed as-is to the cache lookup.
            val bm = bitmap1 ?: NewsWidgetRenderer.getCachedThumbnailBitmap(context, row1.imageUrl)
            if (bm != null) {
                views.setViewVisibility(R.id.widget_news_medium_thumb_1, View.VISIBLE)
                views.setImageViewBitmap(R.id.widget_news_medium_thumb_1, bm)
            } else {
                views.setViewVisibility(R.id.widget_news_medium_thumb_1, View.GONE)
            }
        } else {
            // Slot 1 stays visible to hold the empty message. Its thumbnail is hidden, and slot 2
            // is hidden further down.
            views.setViewVisibility(R.id.widget_news_medium_item_1, View.VISIBLE)
            views.setTextViewText(R.id.widget_news_medium_title_1, localized.getString(R.string.news_empty))
            views.setViewVisibility(R.id.widget_news_medium_thumb_1, View.GONE)
        }

        if (row2 != null) {
            views.setViewVisibility(R.id.widget_news_medium_item_2, View.VISIBLE)
            views.setTextViewText(R.id.widget_news_medium_title_2, row2.title)
            views.setOnClickPendingIntent(
                R.id.widget_news_medium_item_2,
                newsDeepLinkPendingIntent(context, row2.id),
            )
            val bm = bitmap2 ?: NewsWidgetRenderer.getCachedThumbnailBitmap(context, row2.imageUrl)
            if (bm != null) {
                views.setViewVisibility(R.id.widget_news_medium_thumb_2, View.VISIBLE)
                views.setImageViewBitmap(R.id.widget_news_medium_thumb_2, bm)
            } else {
                views.setViewVisibility(R.id.widget_news_medium_thumb_2, View.GONE)
            }
        } else {
            // Only the item container is hidden, and its title and thumbnail are left untouched.
            views.setViewVisibility(R.id.widget_news_medium_item_2, View.GONE)
        }
        return views
    }

    /**
     * Synchronous large build using cache-only row thumbs.
     */
    fun renderLargeSync(context: Context, content: NewsWidgetContent?): RemoteViews =
        buildLarge(context, content, emptyMap())

    /**
     * Prefetches up to five rounded row thumbs in parallel, bounded by a timeout.
     */
    suspend fun renderLarge(
        context: Context,
        content: NewsWidgetContent?,
        fetchThumbnailsAsync: Boolean = true,
    ): RemoteViews {
        val articles = content?.items.orEmpty()
        // Keyed by row index 0 to 4. A missing key means that row has no bitmap, and buildLarge
        // falls back to the cache for it.
        val bitmaps = mutableMapOf<Int, Bitmap>()
        if (!fetchThumbnailsAsync) {
            // The inclusive range 0..4 covers the same five rows as 0 until 5 in the async branch
            // and in buildLarge.
            for (index in 0..4) {
                articles.getOrNull(index)?.let { row ->
                    NewsWidgetRenderer.getCachedThumbnailBitmap(context, row.imageUrl)?.let {
                        bitmaps[index] = it
                    }
                }
            }
        } else {
            // Results land in the map one by one as each await finishes, in index order, so a
            // timeout keeps the bitmaps already stored. For example, if rows 0 and 1 finish but
            // row 2 hangs, the map keeps 0 and 1, while rows 3 and 4 are lost even if they had
            // finished.
            withTimeoutOrNull(3500L) {
                coroutineScope {
                    // Rows with no article or no image URL are skipped, so no coroutine is started
                    // for them and their index never appears in the map.
                    val deferredThumbs = (0 until 5).mapNotNull { index ->
                        articles.getOrNull(index)?.imageUrl?.let { url ->
                            index to async {
                                NewsWidgetRenderer.fetchRoundedThumbnailBitmap(context, url)
                            }
                        }
                    }
                    // Awaiting in list order means a slow early row delays storing the later ones.
                    deferredThumbs.forEach { (index, deferred) ->
                        deferred.await()?.let { bitmaps[index] = it }
                    }
                }
            }
        }
        return buildLarge(context, content, bitmaps)
    }

    private fun buildLarge(
        context: Context,
        content: NewsWidgetContent?,
        bitmaps: Map<Int, Bitmap>,
    ): RemoteViews {
        val views = RemoteViews(context.packageName, R.layout.gridone_widget_large_news)
        val localized = GridOneLocale.localizedContext(context)
        views.setImageViewBitmap(
            R.id.widget_large_news_background,
            NewsWidgetRenderer.renderBackgroundBitmap(
                context,
                349f,
                365f,
            ),
        )
        views.setImageViewBitmap(
            R.id.widget_large_news_header,
            NewsWidgetRenderer.renderHeaderBitmap(context),
        )
        views.setOnClickPendingIntent(R.id.widget_large_news_root, newsDeepLinkPendingIntent(context, null))

        val articles = content?.items.orEmpty()
        // These three lists are parallel and indexed by row position. They must keep the same
        // order and length of five for the loop below.
        val itemIds = listOf(
            R.id.widget_news_large_item_1,
            R.id.widget_news_large_item_2,
            R.id.widget_news_large_item_3,
            R.id.widget_news_large_item_4,
            R.id.widget_news_large_item_5,
        )
        val titleIds = listOf(
            R.id.widget_news_large_title_1,
            R.id.widget_news_large_title_2,
            R.id.widget_news_large_title_3,
            R.id.widget_news_large_title_4,
            R.id.widget_news_large_title_5,
        )
        val thumbIds = listOf(
            R.id.widget_news_large_thumb_1,
            R.id.widget_news_large_thumb_2,
            R.id.widget_news_large_thumb_3,
            R.id.widget_news_large_thumb_4,
            R.id.widget_news_large_thumb_5,
        )

        for (index in 0 until 5) {
            val row = articles.getOrNull(index)
            if (row != null) {
                views.setViewVisibility(itemIds[index], View.VISIBLE)
                views.setTextViewText(titleIds[index], row.title)
                views.setOnClickPendingIntent(itemIds[index], newsDeepLinkPendingIntent(context, row.id))
                // This uses the same fallback as the medium build: the prefetched bitmap first,
                // then a cache lookup by the row's imageUrl.
                val bm = bitmaps[index] ?: NewsWidgetRenderer.getCachedThumbnailBitmap(context, row.imageUrl)
                if (bm != null) {
                    views.setViewVisibility(thumbIds[index], View.VISIBLE)
                    views.setImageViewBitmap(thumbIds[index], bm)
                } else {
                    views.setViewVisibility(thumbIds[index], View.GONE)
                }
            } else if (index == 0 && articles.isEmpty()) {
                views.setViewVisibility(itemIds[0], View.VISIBLE)
                views.setTextViewText(titleIds[0], localized.getString(R.string.news_empty))
                views.setViewVisibility(thumbIds[0], View.GONE)
            } else {
                // Slots past the last article are hidden. For example, with three articles, slots
                // four and five are GONE.
                views.setViewVisibility(itemIds[index], View.GONE)
            }
        }
        return views
    }
}
