/*
 * A private enum of two tutorial tabs, visible only within this file.
 */
package com.daltavan.f1.feature.widgets

private enum class DesktopWidgetTutorialTab {
    ADD_HOME,
    MULTIPLE_DRIVERS,
}
