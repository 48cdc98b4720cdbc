package com.daltavan.f1.feature.standings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.daltavan.f1.data.repository.ConstructorDriverSummary

/**
 * Adds one lazy-list item rather than one per row, so every row is composed together once the item
 * is visible.
 */
fun androidx.compose.foundation.lazy.LazyListScope.ConstructorStandingDetailItem(
    detailRows: List<ConstructorDetailRowData>,
    onDriverClick: ((ConstructorDriverSummary) -> Unit)?,
    accentColor: Color,
) {
    // An empty detailRows still adds this item, rendering only an empty padded Column.
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            detailRows.forEach { rowData ->
                ConstructorInfoRow(
                    rowData = rowData,
                    accentColor = accentColor,
                    // Rows are only clickable when they have a driver and a click handler exists
                    onClick = if (rowData.driver != null && onDriverClick != null) {
                        { onDriverClick(rowData.driver) }
                    } else {
                        null
                    }
                )
            }
        }
    }
}
