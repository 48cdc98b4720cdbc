package com.daltavan.f1.feature.standings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun StandingsList(
    title: String,
    count: Int,
    refreshing: Boolean,
    error: String?,
    emptyText: String,
    onRetry: () -> Unit,
    topRow: @Composable () -> Unit = {},
    controlsRow: @Composable () -> Unit,
    content: LazyListScope.() -> Unit
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // This row is always emitted, even with the default empty topRow, so the fixed keys keep
        // the header rows in the same places across recompositions.
        item(key = "top_row") {
            topRow()
        }

        item(key = "title") {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = title,
                    color = Color(0xFFFF1E1E),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = if (refreshing) "Refreshing standings..." else "$count entries",
                    color = Color.White,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        item(key = "controls") {
            controlsRow()
        }

        // The error row is added on top of the list or empty state rather than replacing them, so
        // stale entries stay visible under a failure message.
        if (error != null) {
            item(key = "error") {
                Text(
                    text = error,
                    color = Color(0xFFFFB4AB),
                    modifier = Modifier.padding(horizontal = 16.dp)
                )
                TextButton(
                    onClick = onRetry,
                    modifier = Modifier.padding(horizontal = 16.dp)
                ) {
                    Text("Retry")
                }
            }
        }

        // The empty state appears only once loading has finished. While refreshing with zero
        // entries, content() still runs, so no "No standings" message flashes during a reload.
        if (count == 0 && !refreshing) {
            item(key = "empty") {
                StandingsEmptyState(emptyText)
            }
        } else {
            // Keys added by content() must not reuse "top_row", "title", "controls", "error" or
            // "empty", because LazyColumn rejects duplicate keys.
            content()
        }
    }
}

@Composable
private fun StandingsEmptyState(text: String) {
    Column(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 22.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = text,
            color = Color.White.copy(alpha = 0.55f)
        )
    }
}

@Composable
private fun StandingsHero(
    state: StandingsUiState,
    mode: StandingsMode = state.selectedMode,
    onDriverClick: (DriverStanding) -> Unit = {},
    onConstructorClick: (ConstructorStanding) -> Unit = {}
) {
    if (mode == StandingsMode.Drivers) {
        // A chosen favorite takes precedence over the championship leader in the hero.
        val leadingDriver = state.favoriteDriver ?: state.leadingDriver
        // The hero is recreated whenever any of the shown driver values change.
        key(
            "${leadingDriver?.driverId ?: "none"}-${state.seasonYear}-" +
                "${state.favoriteDriverCard?.position ?: leadingDriver?.position ?: 0}-" +
                "${state.favoriteDriverCard?.points ?: leadingDriver?.points ?: 0}-" +
                "${state.favoriteDriverCard?.recentRaces?.size ?: 0}-" +
                "${state.isFavoriteDriverCardLoading}"
        ) {
            DriverStandingsHero(
                state = state,
                selected = state.selectedMode == mode,
                onClick = leadingDriver?.let { driver -> { onDriverClick(driver) } }
            )
        }
    } else {
        val leadingConstructor = state.favoriteConstructor ?: state.leadingConstructor
        // The constructor hero is recreated whenever its identity key changes, matching the driver
        // branch above.
        key(
            constructorHeroIdentityKey(
                leadingConstructor,
                state.favoriteConstructorCard,
                state.seasonYear,
                state.isFavoriteConstructorCardLoading
            )
        ) {
            ConstructorStandingsHero(
                state,
                onDriverClick,
                state.selectedMode == mode,
                leadingConstructor?.let { constructor ->
                    { onConstructorClick(constructor) }
                }
            )
        }
    }
}
