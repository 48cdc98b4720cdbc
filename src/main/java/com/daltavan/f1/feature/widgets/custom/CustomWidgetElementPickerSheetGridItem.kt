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
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog

private data class CustomWidgetElementPickerSheetGridItem(
    private val items: List<DriverStanding>,
    private val isMember: Boolean,
    private val onSelect: (DriverStanding) -> Unit,
    private val context: Context,
    private val localeKey: String,
    private val driverStandingsState: MutableState<List<DriverStanding>>,
    private val hairlineColor: Color,
    private val showVipDialogState: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(itemScope: LazyGridItemScope, index: Int) {
        // index must be within items.
        val standing = items[index]
        // Keyed on the three inputs, so the resource lookup reruns only when one of them changes.
        val signatureResId = remember(standing.driverId, standing.driverName, standing.driverCode) {
            DesignAssets.driverSignatureResourceId(context, standing.driverId, standing.driverName, standing.driverCode)
        }
        val (firstName, lastName) = remember(standing.driverCode, standing.driverName) {
            F1EntityCatalog.driverDisplayNameParts(
                standing.driverCode,
                standing.driverName,
                null,
                standing.driverName,
                localeKey
            )
        }
        // Column 2 is the rightmost column of a three-wide grid, so it gets no right divider.
        val isCol2Gl = index % 3 == 2
        val totalCount = driverStandingsState.value.size
        val remainder = totalCount % 3
        // Start index of the bottom row, counted from driverStandingsState rather than items. With
        // 10 entries the remainder is 1, so only index 9 is in the last row; with 9 entries a full
        // row of 3 gives 6. With 0 entries it is -3, so every index counts as last row.
        val lastRowStart = totalCount - if (remainder == 0) 3 else remainder
        val isLastRowGl = index >= lastRowStart

        Box(
            Modifier
                .fillMaxWidth()
                .height(130.dp)
                .drawBehind {
                    val strokeWidth = 0.5.dp.toPx()
                    // Dividers go only on right and bottom edges, skipping the last column and
                    // last row, so lines appear between cells and never on the grid's outer
                    // border.
                    if (!isCol2Gl) drawLine(hairlineColor, Offset(size.width, 0f), Offset(size.width, size.height), strokeWidth)
                    if (!isLastRowGl) drawLine(hairlineColor, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth)
                }
                .clickable {
                    // Non-members never reach onSelect; a tap raises the VIP dialog instead.
                    if (isMember) onSelect(standing) else showVipDialogState.value = true
                },
            contentAlignment = Alignment.Center
        ) {
            Column(
                Modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 10.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                    // Both null and 0 mean no signature, and 0 is never passed to painterResource.
                    // The weighted Box stays in place when empty, so the name block keeps its
                    // position.
                    if (signatureResId != null && signatureResId != 0) {
                        Image(
                            painterResource(signatureResId),
                            null,
                            Modifier.fillMaxWidth(0.85f).height(44.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    Text(
                        firstName,
                        fontSize = 10.sp,
                        color = Color.White.copy(0.85f),
                        fontWeight = FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        lastName,
                        fontSize = 11.sp,
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
