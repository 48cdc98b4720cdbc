/*
 * Three association kinds for a desktop widget: none, driver or team.
 */
package com.daltavan.f1.feature.widgets

internal enum class DesktopWidgetAssociation {
    NONE,
    DRIVER,
    TEAM,
}
