/*
 * Draws a grid cell's dividers: a vertical line on the right edge unless the cell is in the last
 * column, and a horizontal line along the bottom unless it is in the last row.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class DriverNumberCellBorder(
    private val isLastCol: Boolean,
    private val hairlineColor: ULong,
    private val isLastRow: Boolean
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // Each cell draws only its right and bottom edges, so neighbours never double a line.
            // The packed ULong becomes a Color again, and the 1dp width is converted to pixels.
            if (!isLastCol) drawLine(Color(hairlineColor), Offset(size.width, 0f), Offset(size.width, size.height), 1.dp.toPx())
            if (!isLastRow) drawLine(Color(hairlineColor), Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
        }
    }
}
