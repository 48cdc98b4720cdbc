/*
 * Declares the three statuses a round can take, serializable with kotlinx.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.serialization.Serializable

@Serializable
enum class SeasonProgressRoundStatus {
    Completed,
    Upcoming,
    Highlighted,
}
