/*
 * Renders one driver cell of a three-column lazy grid by looking up the standing at the given
 * index and passing the fixed sizes, scale and selection state to FavoriteDriverGridItem. The
 * selected flag is read from the shared selectedDriverId state on each composition, so changing
 * that state redraws the highlight. The shared isDismissing state gates the click, so no new
 * selection is sent once dismissal has begun.
 */
package com.daltavan.f1.feature.widgets

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.daltavan.f1.data.repository.DriverStanding

private class IndexedItemContent(
    private val items: List<DriverStanding>,
    private val itemWidth: Dp,
    private val itemHeight: Dp,
    private val artHeight: Dp,
    private val nameHeight: Dp,
    private val gap: Dp,
    private val bottomPadding: Dp,
    private val photoWidth: Dp,
    private val photoHeight: Dp,
    private val scale: Float,
    private val totalRows: Int,
    private val selectDriver: (String) -> Unit,
    private val selectedDriverId: MutableState<String>,
    private val isDismissing: MutableState<Boolean>,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must be within items, or the lookup throws.
        val standing = items[index]
        // With totalRows 3, index 7 gets a right border (7 % 3 = 1) but no bottom border (7 / 3 =
        // 2, the last row).
        FavoriteDriverGridItem(
            standing = standing,
            selected = standing.driverId == selectedDriverId.value,
            cardWidth = itemWidth,
            cardHeight = itemHeight,
            pictureHeight = artHeight,
            textHeight = nameHeight,
            textGap = gap,
            bottomPadding = bottomPadding,
            picAreaWidth = photoWidth,
            picAreaHeight = photoHeight,
            scaleFactor = scale,
            // Three columns: no divider after the last column or below the last row.
            drawRightBorder = index % 3 < 2,
            drawBottomBorder = index / 3 < totalRows - 1,
            onClick = {
                if (!isDismissing.value) {
                    // Clicks that arrive while isDismissing is true are dropped.
                    selectDriver(standing.driverId)
                }
            },
        )
    }
}
