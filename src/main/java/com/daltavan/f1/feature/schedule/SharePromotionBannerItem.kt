/*
 * Wraps the share-promotion banner as a lazy list item, padded 16dp at the start, end and top but
 * not the bottom, and passes clicks straight to the supplied callback.
 */
package com.daltavan.f1.feature.schedule

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class SharePromotionBannerItem(
    private val onSharePromotionClick: () -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        UpcomingScheduleShareBanner(
            modifier = Modifier
                .padding(start = 16.dp, end = 16.dp, top = 16.dp),
            onClick = onSharePromotionClick,
        )
    }
}
