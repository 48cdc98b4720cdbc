/*
 * Click handler for a driver signature cell that selects the signature only for members and, for
 * everyone else, sets the VIP dialog state to true.
 */
package com.daltavan.f1.feature.widgets.custom

import androidx.compose.runtime.MutableState
import com.daltavan.f1.data.repository.DriverStanding

internal class DriverSignatureClick(
    private val isMember: Boolean,
    private val onSelect: (CustomWidgetElement) -> Unit,
    private val driver: DriverStanding,
    private val showVipDialog: MutableState<Boolean>
) : Function0<Unit> {
    override fun invoke() {
        // The early return means a non-member's click never reaches onSelect.
        if (!isMember) {
            showVipDialog.value = true
            return
        }
        onSelect(CustomWidgetElement.DriverSignature(driver.driverId))
    }
}
