/*
 * Renders one cell of a three-column team grid: it looks up the standing at the given index,
 * checks whether its teamId matches selectedTeamId, and works out whether the cell has neighbours
 * to the right and below. It then hands these flags and all the sizing values to
 * FavoriteTeamGridItem.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp

import com.daltavan.f1.data.repository.ConstructorStanding

internal class FavoriteTeamGridItemContent(
    private val items: List<ConstructorStanding>,
    private val itemWidth: Dp,
    private val itemHeight: Dp,
    private val artHeight: Dp,
    private val gapHeight: Dp,
    private val nameAreaHeight: Dp,
    private val bottomPadding: Dp,
    private val scale: Float,
    private val totalRows: Int,
    private val selectTeam: (String) -> Unit,
    private val selectedTeamId: MutableState<String?>,
    private val isDismissing: MutableState<Boolean>,
) {
    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val standing = items[index]
        val isSelected = standing.teamId == selectedTeamId.value
        // The grid has three columns: only the last column has no neighbour to its right
        val hasNextInRow = index % 3 < 2
        // The row is index / 3, so with totalRows 4, index 9 is row 3, the last one, and
        // hasRowBelow is false.
        val hasRowBelow = index / 3 < totalRows - 1
        FavoriteTeamGridItem(
            standing,
            isSelected,
            itemWidth,
            itemHeight,
            artHeight,
            gapHeight,
            nameAreaHeight,
            bottomPadding,
            scale,
            hasNextInRow,
            hasRowBelow,
            {
                // Taps are ignored while isDismissing is true.
                if (!isDismissing.value) selectTeam(standing.teamId)
            },
        )
    }
}
