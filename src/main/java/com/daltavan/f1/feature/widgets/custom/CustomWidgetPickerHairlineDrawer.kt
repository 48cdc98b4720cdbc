/*
 * Draws the separators between widget picker grid cells as a draw-behind callback. A cell gets a
 * 1dp vertical line on its right edge unless it is in the last column, and a 1dp horizontal line
 * along its bottom unless it is in the last row. The outer border of the grid therefore stays
 * unlined.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class CustomWidgetPickerHairlineDrawer(
    private val isLastCol: Boolean,
    private val hairlineColor: Color,
    private val isLastRow: Boolean
) : (DrawScope) -> Unit {
    override fun invoke(onDrawBehind: DrawScope) {
        if (!isLastCol) {
            onDrawBehind.drawLine(
                color = hairlineColor,
                start = Offset(onDrawBehind.size.width, 0f),
                end = Offset(onDrawBehind.size.width, onDrawBehind.size.height),
                strokeWidth = with(onDrawBehind) { 1.dp.toPx() }
            )
        }
        if (!isLastRow) {
            onDrawBehind.drawLine(
                color = hairlineColor,
                start = Offset(0f, onDrawBehind.size.height),
                end = Offset(onDrawBehind.size.width, onDrawBehind.size.height),
                strokeWidth = with(onDrawBehind) { 1.dp.toPx() }
            )
        }
    }

}
