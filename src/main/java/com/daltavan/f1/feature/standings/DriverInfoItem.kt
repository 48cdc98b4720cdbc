/*
 * Lazy list item that forwards driver identity, team, nationality and image resource ids to
 * DriverInfoSection. It passes detail's dateOfBirth when detail exists and null otherwise, and
 * driverCode is passed as the short name.
 */
package com.daltavan.f1.feature.standings

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daltavan.f1.data.repository.DriverStandingDetail

@Composable
internal fun LazyItemScope.DriverInfoItem(
    driverId: String,
    driverName: String,
    driverCode: String,
    teamName: String,
    resolvedNationality: String,
    detail: DriverStandingDetail?,
    accentColor: androidx.compose.ui.graphics.Color,
    driverNumberResourceId: Int?,
    teamLogoResourceId: Int?,
    countryFlagResourceId: Int?
) {
    // The first padding call adds 32dp above the section and the second adds 16dp on each side.
    // Any of the three resource ids may be null.
    DriverInfoSection(
        driverId = driverId,
        driverName = driverName,
        driverShortName = driverCode,
        teamName = teamName,
        nationality = resolvedNationality,
        dateOfBirth = detail?.dateOfBirth,
        accentColor = accentColor,
        driverDrawableRes = driverNumberResourceId,
        teamLogoDrawableRes = teamLogoResourceId,
        countryFlagDrawableRes = countryFlagResourceId,
        modifier = Modifier
            .padding(top = 32.dp)
            .padding(horizontal = 16.dp)
    )
}
