/*
 * Shows the lazy-list row for choosing the driver the desktop widget follows. The click is only
 * forwarded, so the caller owns the selection.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.DriverStanding

@Composable
internal fun LazyItemScope.DesktopWidgetDriverItem(
    favoriteDriver: DriverStanding?,
    onFavoriteDriverClick: () -> Unit
) {
    WidgetEntitySelectionCard(
        title = stringResource(R.string.desktop_widget_driver_title),
        entityName = favoriteDriver?.driverName ?: "Driver",
        onClick = onFavoriteDriverClick,
        modifier = Modifier.padding(horizontal = 16.dp)
    )
}
