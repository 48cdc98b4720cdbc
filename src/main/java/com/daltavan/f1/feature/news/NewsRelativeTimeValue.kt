/*
 * Count applies to Minutes, Hours and Days; raw applies to Raw.
 */
package com.daltavan.f1.feature.news

data class NewsRelativeTimeValue(
    val unit: NewsRelativeTimeUnit,
    val value: Int = 0,
    val raw: String = "",
)
