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
val driver = items[index]
// Looked up again only when the driver's id, name or code changes.
val numberDrawable = remember(driver.driverId, driver.driverName, driver.driverCode) {
DesignAssets.driverNumberResourceId(context, driver.driverId, driver.driverName, driver.driverCode)
}
val nameParts = remember(driver.driverCode, driver.driverName) {
com.daltavan.f1.design.F1EntityCatalog.driverDisplayNameParts(
apiCode = driver.driverCode,
fullName = driver.driverName,
countryCode = null,
rowKey = driver.driverName,
localeKey = localeKey,
)
}
// The grid has three columns, so indices 2, 5, 8, ... are the rightmost and get no right-hand
// divider.
val isLastColumn = index % 3 == 2
// Cells at or past the list size minus the final row's length are in the last row, and a full
// final row counts as 3. With 7 items, 7 - 1 = 6, so only index 6; with 9 items, 9 - 3 = 6, so
// indices 6 to 8.
val isLastRow = index >= driverStandings.value.size - (driverStandings.value.size % 3).let { rem -> if (rem == 0) 3 else rem }
Box(
modifier = Modifier
.fillMaxWidth()
.height(130.dp)
.drawBehind {
if (!isLastColumn) {
// Only the right edge is drawn, so each vertical divider appears once between neighbours.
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
Box(
modifier = Modifier
.weight(1f)
.fillMaxWidth(),
contentAlignment = Alignment.Center,
) {
// Null and 0 both mean there is no number artwork, and 0 is not a valid id for painterResource.
// The weighted box still takes the space, so the name stays at the bottom.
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
