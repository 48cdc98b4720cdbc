package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls to the top of the list using the provided [LazyListState].
 */
suspend fun scrollToTop(listState: LazyListState) {
    // Jumps straight to the first item without animation, suspending until repositioned.
    listState.scrollToItem(0)
}
