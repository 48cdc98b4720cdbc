/*
 * Click handler for a driver number cell that passes a DriverNumber element, built from the
 * driver's id, to onSelect.
 */
package com.daltavan.f1.feature.widgets.custom

import com.daltavan.f1.data.repository.DriverStanding

internal class DriverNumberClick(
    private val onSelect: (CustomWidgetElement) -> Unit,
    private val driver: DriverStanding
) : Function0<Unit> {
    override fun invoke() {
        onSelect(CustomWidgetElement.DriverNumber(driver.driverId))
    }
}
