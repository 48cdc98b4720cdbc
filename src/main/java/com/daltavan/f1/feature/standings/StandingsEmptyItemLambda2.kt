package com.daltavan.f1.feature.standings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

/**
 * Same body as DriverStandingsEmptyItem: shows the standings_empty text in a lazy item.
 */
internal val ConstructorStandingsEmptyItem: @Composable LazyItemScope.() -> Unit = {
    StandingsEmptyState(
        stringResource(R.string.standings_empty)
    )
}
