/*
 * Enumerates three actions, SAVE, COPY and SHARE, visible only within this module.
 */
package com.daltavan.f1.feature.news

internal enum class PendingNewsShareAction {
    SAVE,
    COPY,
    SHARE,
}
