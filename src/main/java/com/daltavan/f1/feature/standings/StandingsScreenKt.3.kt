package com.daltavan.f1.feature.standings

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.daltavan.f1.data.repository.ConstructorStanding
import com.daltavan.f1.data.repository.DriverStanding
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.design.TeamPalette

// Accent colour for a standing: the catalogue's team colour, falling back to the standing's own hex.
private fun driverStandingAccentColor(standing: DriverStanding?): Long {
    // The standing's own hex is used only when the catalogue lookup returns null; a null standing
    // sends nulls to both.
    return TeamPalette.colorFromHex(
        F1EntityCatalog.teamHexFor(standing?.teamId, standing?.teamName)
            ?: standing?.teamColorHex,
    )
}

/**
 * Same fallback order as the driver version: catalogue team colour first, then the standing's hex.
 */
private fun constructorStandingAccentColor(standing: ConstructorStanding?): Long {
    return TeamPalette.colorFromHex(
        F1EntityCatalog.teamHexFor(standing?.teamId, standing?.teamName)
            ?: standing?.teamColorHex,
    )
}
