/*
 * Waits 200 ms in the calling coroutine, then reports the driver's id and name; cancelling during
 * the wait skips the callback.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.coroutines.delay

private suspend fun selectDriverAfterDelay(
    onDriverSelected: (driverId: String, driverName: String) -> Unit,
    driverId: String,
    driverName: String,
) {
    delay(200L)
    onDriverSelected(driverId, driverName)
}
