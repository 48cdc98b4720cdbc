/*
 * Shows a full-screen black picker as a three-column lazy grid with three titled sections: team
 * logo cells, driver number tiles and driver signature tiles. Standings load in two passes inside
 * one LaunchedEffect, cached first and then fresh, into two MutableState lists; each write
 * recomposes the grid with new item counts. Signature tiles come from a remembered data-class
 * object with an invoke operator that shares the showVipDialog state with the sheet, so a
 * non-member tap raises the AlertDialog drawn after the grid. Driver tiles work out their own
 * divider lines from their index and the live list size.
 */
package com.daltavan.f1.feature.widgets.custom

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.design.DesignAssets
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.util.GridOneLocale

/**
 * Full-screen element picker: team logos and driver numbers are free; a driver signature needs
 * membership, and a non-member tap opens the VIP dialog whose OK leads to login or membership.
 */
@Composable
fun CustomWidgetElementPickerSheet(
    isMember: Boolean,
    isLoggedIn: Boolean,
    onSelect: (CustomWidgetElement) -> Unit,
    onDismiss: () -> Unit,
    onLogin: () -> Unit,
    onMembership: () -> Unit
) {
    val context = LocalContext.current
    // Computed once per context and used for both loads and for every tile's name parts, so a
    // locale change is not picked up while the same context stays.
    val localeKey = remember(context) { GridOneLocale.currentBackendLocaleKey(context) }
    // Both lists start empty, so the grid shows only the section titles until a load has finished.
    val driverStandings = remember { mutableStateOf<List<DriverStanding>>(emptyList()) }
    val constructorStandings = remember { mutableStateOf<List<ConstructorStanding>>(emptyList()) }
    val showVipDialog = remember { mutableStateOf(false) }
    val hairlineColor = Color.White.copy(alpha = 0.12f)
    // Keyed on context, so the loads run once per context rather than on every recomposition.
    // Cached data fills the grid at once when there is any (a null result is skipped by let), and
    // the fresh load then replaces it.
    LaunchedEffect(context) {
        val repo = StandingsRepository(context, true)
        repo.loadCachedStandings(localeKey = localeKey)?.let {
            driverStandings.value = it.drivers
            constructorStandings.value = it.constructors
        }
        // A failing fresh load is caught and dropped, leaving the cached lists, or empty ones if
        // there was no cache.
        runCatching { repo.loadStandings(localeKey = localeKey) }.onSuccess {
            driverStandings.value = it.drivers
            constructorStandings.value = it.constructors
        }
    }
    // Reading the state values here makes the section item counts below follow each load.
    val teams = constructorStandings.value
    val drivers = driverStandings.value
    val teamCell = remember(teams, onSelect) {
        CustomWidgetElementPickerItemContent(teams, { TeamLogoClick(onSelect, it)() }, context, constructorStandings, hairlineColor.value.toLong())
    }
    // isMember is captured by value in the cell object and its click check, so it is a remember
    // key: a membership change must build a new object or taps would still use the old value.
    val signatureCell = remember(drivers, isMember, onSelect) {
        CustomWidgetElementPickerSheetGridItem(
            drivers, isMember, { DriverSignatureClick(isMember, onSelect, it, showVipDialog)() },
            context, localeKey, driverStandings, hairlineColor, showVipDialog
        )
    }
    Column(Modifier.fillMaxSize().background(Color.Black).statusBarsPadding()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onDismiss, content = ComposableSingletonsCustomWidgetElementPickerSheetKt.backArrowIcon)
        }
        // Fixed(3) is the column count that the index % 3 divider checks in both tile kinds rely
        // on; changing one means changing the other.
        LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.fillMaxSize()) {
            // A full-width title ends the previous row, so the first tile of each section sits in
            // column 0 and a tile's index modulo 3 is its column.
            item(span = { GridItemSpan(maxLineSpan) }) { ElementSectionTitle(stringResource(R.string.custom_widget_element_team_logo)) }
            items(teams.size) { index -> teamCell(this, index) }
            item(span = { GridItemSpan(maxLineSpan) }) { ElementSectionTitle(stringResource(R.string.custom_widget_element_driver_number)) }
            // Driver number tiles are composed directly for each index; only the team and
            // signature cells go through remembered objects.
            items(drivers.size) { index ->
                WidgetElementPickerItemContent(index, drivers, hairlineColor, { DriverNumberClick(onSelect, it)() }, driverStandings, context, localeKey)
            }
            item(span = { GridItemSpan(maxLineSpan) }) { ElementSectionTitle(stringResource(R.string.custom_widget_element_driver_signature)) }
            items(drivers.size) { index -> signatureCell(this, index) }
        }
    }
    // Dismissing only closes the dialog; OK closes it and then goes to membership when logged in,
    // otherwise to login.
    if (showVipDialog.value) {
        AlertDialog(
            onDismissRequest = { showVipDialog.value = false },
            text = { Text(stringResource(R.string.custom_widget_vip_signature_desc)) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showVipDialog.value = false
                        if (isLoggedIn) onMembership() else onLogin()
                    },
                    content = ComposableSingletonsCustomWidgetElementPickerSheetKt.vipSignatureOkLabel
                )
            }
        )
    }
}

@Composable
private fun ElementSectionTitle(text: String) {
    Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 12.dp))
}

/**
 * A driver tile for the three-column element picker grid: the driver's number
 * artwork above the two-part display name, with hairline dividers drawn
 * between cells (none after the last column or below the last row).
 */
@Composable
private fun LazyGridItemScope.WidgetElementPickerItemContent(
index: Int,
items: List<DriverStanding>,
hairlineColor: Color,
onSelect: (DriverStanding) -> Unit,
driverStandings: MutableState<List<DriverStanding>>,
context: Context,
localeKey: String,
) {
// The index comes from items(drivers.size), so it is in range as long as items is the same list
// the count came from.
val driver = items[index]
// Keyed on the driver fields, so the resource lookup runs again only when the tile shows a
// different driver.
val numberDrawable = remember(driver.driverId, driver.driverName, driver.driverCode) {
DesignAssets.driverNumberResourceId(context, driver.driverId, driver.driverName, driver.driverCode)
}
// No racing number is passed; the name alone is split, with the driver name as fallback. The first
// part is shown small and dimmed, the second bold.
val nameParts = remember(driver.driverCode, driver.driverName) {
com.daltavan.f1.design.F1EntityCatalog.driverDisplayNameParts(
tla = driver.driverCode,
fullName = driver.driverName,
racingNumber = null,
fallback = driver.driverName,
localeKey = localeKey,
)
}
// Remainder 2 is the rightmost of the three columns, which has no right-hand divider.
val isLastColumn = index % 3 == 2
// The last row starts at size minus the remainder, or minus 3 when the size divides evenly. For 20
// drivers the remainder is 2, so indices 18 and 19 get no bottom line; for 21 drivers it is 3 and
// the row starts at 18.
val isLastRow = index >= driverStandings.value.size - (driverStandings.value.size % 3).let { rem -> if (rem == 0) 3 else rem }
Box(
modifier = Modifier
.fillMaxWidth()
.height(130.dp)
.drawBehind {
// A 1px line on the cell's right edge; the cell to the right draws none on its left, so each
// border is drawn once.
if (!isLastColumn) {
drawLine(
color = hairlineColor,
start = Offset(size.width, 0f),
end = Offset(size.width, size.height),
strokeWidth = 1f,
)
}
if (!isLastRow) {
drawLine(
color = hairlineColor,
start = Offset(0f, size.height),
end = Offset(size.width, size.height),
strokeWidth = 1f,
)
}
}
.clickable { onSelect(driver) },
contentAlignment = Alignment.Center,
) {
Column(
modifier = Modifier
.fillMaxSize()
.padding(horizontal = 6.dp, vertical = 10.dp),
verticalArrangement = Arrangement.SpaceBetween,
horizontalAlignment = Alignment.CenterHorizontally,
) {
// weight(1f) takes all height left over by the names, so the names stay at the bottom and the
// number artwork is centred above them.
Box(
modifier = Modifier
.weight(1f)
.fillMaxWidth(),
contentAlignment = Alignment.Center,
) {
// A null or 0 id means no artwork; the box stays empty but keeps its space, so the names do not
// move up.
if (numberDrawable != null && numberDrawable != 0) {
Image(
painter = painterResource(numberDrawable),
contentDescription = null,
modifier = Modifier
.fillMaxWidth(0.7f)
.height(44.dp),
contentScale = ContentScale.Fit,
)
}
}
Column(
verticalArrangement = Arrangement.Top,
horizontalAlignment = Alignment.CenterHorizontally,
) {
Text(
text = nameParts.first,
color = Color.White.copy(alpha = 0.85f),
fontSize = 10.sp,
fontWeight = FontWeight.Normal,
overflow = TextOverflow.Ellipsis,
maxLines = 1,
)
Text(
text = nameParts.second,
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

/**
 * Holds everything a signature tile needs and draws one per grid index through invoke. The sheet
 * rebuilds it when drivers, membership or onSelect change.
 */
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
        val standing = items[index]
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
        // Same column and last-row rule as the number tiles: for 22 drivers the remainder is 1, so
        // the last row starts at 21 and only that tile skips its bottom line.
        val isLastColumn = index % 3 == 2
        val totalCount = driverStandingsState.value.size
        val remainder = totalCount % 3
        val lastRowStart = totalCount - if (remainder == 0) 3 else remainder
        val isLastRow = index >= lastRowStart

        Box(
            Modifier
                .fillMaxWidth()
                .height(130.dp)
                .drawBehind {
                    // 0.5dp converted by screen density, so the divider scales with density (1.5px
                    // at density 3), unlike the fixed 1px lines of the number tiles.
                    val strokeWidth = 0.5.dp.toPx()
                    if (!isLastColumn) drawLine(hairlineColor, Offset(size.width, 0f), Offset(size.width, size.height), strokeWidth)
                    if (!isLastRow) drawLine(hairlineColor, Offset(0f, size.height), Offset(size.width, size.height), strokeWidth)
                }
                .clickable {
                    // A member selects the driver at once; otherwise only the shared dialog state
                    // is set, and the sheet draws the VIP dialog on its next composition.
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
                    // Same rule as the number tiles: a null or 0 id leaves the box empty.
                    // Signatures are drawn wider, at 85% of the tile width.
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
