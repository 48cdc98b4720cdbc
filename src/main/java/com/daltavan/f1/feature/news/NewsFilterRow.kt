/*
 * Lays out the news top bar as a row with a filter button and an avatar button, spaced 10dp apart
 * and vertically centred. The row only sets the caller's picker flags and reads shared state, so
 * the caller decides when the pickers are hidden.
 */
package com.daltavan.f1.feature.news

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.daltavan.f1.design.TopBarAvatarButton

@Composable
internal fun NewsFilterRow(
    viewModel: NewsViewModel,
    isLoggedIn: Boolean,
    avatarUrl: String?,
    onPersonalCenterClick: () -> Unit,
    state: State<NewsUiState>,
    showDriverPicker: MutableState<Boolean>,
    showTeamPicker: MutableState<Boolean>,
    localAvatar: MutableState<Bitmap?>,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The filter counts as active when activeFilter is not null. Both lambdas only set their
        // flag to true, and clearing is left to clearFilter.
        NewsFilterButton(
            state.value.activeFilter != null,
            { showDriverPicker.value = true },
            { showTeamPicker.value = true },
            viewModel::clearFilter,
        )

        // Reading localAvatar.value here recomposes the row whenever the caller replaces the
        // bitmap.
        TopBarAvatarButton(
            isLoggedIn,
            avatarUrl,
            localAvatar.value,
            onPersonalCenterClick,
        )
    }
}
