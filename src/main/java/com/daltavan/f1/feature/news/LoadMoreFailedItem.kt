/*
 * Adds one row to a lazy list saying that loading more news failed. Tapping the row retries by
 * calling loadMore on the same view model.
 */
package com.daltavan.f1.feature.news

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.daltavan.f1.R

internal fun LazyListScope.loadMoreFailedItem(viewModel: NewsViewModel) {
    item {
        // clickable comes before padding, so the 12dp padding is part of the tap area.
        Text(
            text = stringResource(R.string.news_load_more_failed),
            modifier =
                Modifier
                    .clickable { viewModel.loadMore() }
                    .padding(12.dp),
            color = Color.White.copy(alpha = 0.75f),
        )
    }
}
