/*
 * Lists the kinds of destinations that a widget deep link can point to.
 */
package com.daltavan.f1

enum class WidgetDeepLinkKind {
    Driver,
    Team,
    Track,
    News,
    CustomWidget,
}
