/*
 * Draws a team logo cell's dividers: a right-edge line unless isLastCol is set, and a bottom-edge
 * line unless isLastRow is set.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class TeamLogoCellBorder(
    private val isLastCol: Boolean,
    private val hairlineColor: ULong,
    private val isLastRow: Boolean
) : Function1<DrawScope, Unit> {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            // Because each cell draws only its right and bottom edges, interior lines appear once.
            // The stroke is 1dp in pixels and uses the color rebuilt from hairlineColor.
            if (!isLastCol) drawLine(Color(hairlineColor), Offset(size.width, 0f), Offset(size.width, size.height), 1.dp.toPx())
            if (!isLastRow) drawLine(Color(hairlineColor), Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx())
        }
    }
}
