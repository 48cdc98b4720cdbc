/*
 * Lays out three chevron settings rows for widget settings, more settings and help and support,
 * each wired to its own click callback.
 */
package com.daltavan.f1.feature.more

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.daltavan.f1.R

internal class PersonalCenterSettingsRows(private val onWidgetSettingsClick: () -> Unit, private val onMoreSettingsClick: () -> Unit, private val onHelpSupportClick: () -> Unit) {
    /**
     * Titles come from string resources resolved during composition, so they follow the current
     * locale.
     */
    @Composable operator fun invoke(scope: ColumnScope) {
        // Dividers go only between rows, so the last row has none below it.
        SettingsRowChevron(title = stringResource(R.string.personal_center_widget_settings), iconRes = R.drawable.pc_icon_widgets,  onClick = onWidgetSettingsClick); RowDivider()
        SettingsRowChevron(title = stringResource(R.string.personal_center_more_settings),   iconRes = R.drawable.pc_icon_more_settings, onClick = onMoreSettingsClick); RowDivider()
        SettingsRowChevron(title = stringResource(R.string.personal_center_help_support),   iconRes = R.drawable.pc_icon_help_support,  onClick = onHelpSupportClick)
    }
}
