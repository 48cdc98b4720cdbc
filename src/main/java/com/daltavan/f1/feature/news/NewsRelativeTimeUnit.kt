/*
 * Age buckets; Raw means the source string is shown as-is.
 */
package com.daltavan.f1.feature.news

enum class NewsRelativeTimeUnit {
    JustNow,
    Minutes,
    Hours,
    Days,
    Raw,
}
