/*
 * Pairs a deep-link kind with the identifier taken from the link's path.
 */
package com.daltavan.f1

data class WidgetDeepLinkRequest(
    val kind: WidgetDeepLinkKind,
    val id: String,
)
