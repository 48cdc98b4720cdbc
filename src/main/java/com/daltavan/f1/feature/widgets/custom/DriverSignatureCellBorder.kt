/*
 * Draws a driver signature cell's dividers: a right-edge line unless isLastCol is set, and a
 * bottom-edge line unless isLastRow is set.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class DriverSignatureCellBorder(
    private val isLastCol: Boolean,
    private val hairlineColor: ULong,
    private val isLastRow: Boolean
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // With only the right and bottom edges drawn, the outer right and bottom borders of
            // the grid stay blank. The line width is 1dp converted to pixels for the current
            // density.
            if (!isLastCol) drawLine(Color(hairlineColor), Offset(size.width, 0f), Offset(size.width, size.height), 1.dp.toPx())
            if (!isLastRow) drawLine(Color(hairlineColor), Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
        }
    }
}
