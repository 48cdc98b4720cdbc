/*
 * Renders one tappable cell of a three-column grid of constructor standings, showing the team logo
 * above the team name. The grid calls invoke once per index, and the cell reads its standing from
 * items at that index. Separator placement comes from the cell's index and the size of
 * constructorStandings. Because constructorStandings.value is read during composition, changes to
 * that list recompose the cell and can move its separators. Tapping anywhere in the cell passes
 * its standing to onSelect.
 */
package com.daltavan.f1.feature.widgets.custom

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.design.DesignAssets

internal class CustomWidgetElementPickerItemContent(
    private val items: List<ConstructorStanding>,
    private val onSelect: (ConstructorStanding) -> Unit,
    private val context: Context,
    private val constructorStandings: MutableState<List<ConstructorStanding>>,
    private val hairlineColor: Long,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // Throws if index is outside items.
        val standing = items[index]
        // Keyed on team id and name, so the logo lookup reruns only when those change; the result
        // may be null or 0 (see the check below).
        val logoRes =
            remember(standing.teamId, standing.teamName) {
                DesignAssets.teamLogoResourceId(context, standing.teamId, standing.teamName)
            }
        // Assumes three columns; for example, index 5 gives 5 % 3 = 2, so the cell is in the
        // rightmost column.
        val rightmostColumn = index % 3 == 2
        val allStandings = constructorStandings.value
        // Counts the cells in the last row: 7 standings give 7 % 3 = 1, while 9 give 0, which is
        // mapped to a full row of 3.
        val bottomRowCount = (allStandings.size % 3).let { if (it == 0) 3 else it }
        // With 7 standings the bottom row holds only index 6; with 8 standings it holds indices 6
        // and 7.
        val bottomEdge = index >= allStandings.size - bottomRowCount

        // Remembered so the click lambda stays the same instance until onSelect or the standing
        // changes.
        val onCellClick =
            remember(onSelect, standing) {
                { onSelect(standing) }
            }
        val hair = hairlineColor

        // Draws the grid separators on the right and bottom edges of inner cells.
        val hairlinePainter: DrawScope.() -> Unit =
            remember(rightmostColumn, bottomEdge) {
                {
                    val strokeWidth = 1.dp.toPx()
                    // hairlineColor is read as a packed Compose color value.
                    val color = Color(hair.toULong())
                    if (!rightmostColumn) {
                        // Vertical line along the cell's right edge.
                        drawLine(color, Offset(size.width, 0f), Offset(size.width, size.height), strokeWidth)
                    }
                    if (!bottomEdge) {
                        // Horizontal line along the cell's bottom edge.
                        drawLine(color, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth)
                    }
                }
            }

        // Fixed 130dp height keeps rows even, and the click area covers the whole cell, separators
        // included.
        val containerModifier =
            Modifier
                .fillMaxWidth()
                .height(130.dp)
                .drawBehind(hairlinePainter)
                .clickable(
                    onClick = onCellClick,
                )

        Box(
            modifier = containerModifier,
            contentAlignment = Alignment.Center,
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(horizontal = 6.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // weight(1f) gives the logo area the space left after the name, which keeps the
                // name pinned to the bottom.
                Box(
                    modifier =
                        Modifier
                            .weight(1f)
                            .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // With no usable resource id, the logo box stays empty but keeps its space, so
                    // names stay aligned across the row.
                    if (logoRes != null && logoRes != 0) {
                        Image(
                            painter = painterResource(logoRes),
                            contentDescription = null,
                            modifier =
                                Modifier
                                    .fillMaxWidth(0.75f)
                                    .height(44.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }

                // Long names are cut to one line with an ellipsis.
                Text(
                    text = standing.teamName,
                    color = Color.White,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
