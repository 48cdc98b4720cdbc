/*
 * Adds the hero story as a single lazy list item and passes its click callback through unchanged.
 */
package com.daltavan.f1.feature.news

import androidx.compose.foundation.lazy.LazyListScope
import com.daltavan.f1.data.remote.NewsItemDto

internal fun LazyListScope.newsHeroItem(
    hero: NewsItemDto,
    onNewsClick: (Int) -> Unit,
) {
    item { NewsHero(hero, onNewsClick) }
}
