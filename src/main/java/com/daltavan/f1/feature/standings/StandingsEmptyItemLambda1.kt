/*
 * Supplies the empty-state item for the driver standings list.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/**
 * The LazyItemScope receiver makes this usable as lazy list item content, where it shows the
 * standings_empty text.
 */
internal val DriverStandingsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    StandingsEmptyState(
        stringResource(R.string.standings_empty)
    )
}
