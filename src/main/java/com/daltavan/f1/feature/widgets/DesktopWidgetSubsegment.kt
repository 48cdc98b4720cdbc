/*
 * Enumerates three widget subsegments as plain constants with no extra data.
 */
package com.daltavan.f1.feature.widgets

/**
 * 小组件细分：GO+、免费、个性定制。
 */
internal enum class DesktopWidgetSubsegment {
    GO_PLUS,
    FREE,
    CUSTOM,
}
