/*
 * Defines the three serializable element kinds a custom widget can show, each identified by a team
 * or driver id.
 */
package com.daltavan.f1.feature.widgets.custom

import kotlinx.serialization.Serializable

/**
 * Sealed, so kotlinx.serialization records which subclass each element is when encoding.
 */
@Serializable
sealed class CustomWidgetElement {

    @Serializable
    data class TeamLogo(val teamId: String) : CustomWidgetElement()

    @Serializable
    data class DriverSignature(val driverId: String) : CustomWidgetElement()

    @Serializable
    data class DriverNumber(val driverId: String) : CustomWidgetElement()
}
