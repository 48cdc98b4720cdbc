/*
 * Groups a filter type, id and name; equality compares all three.
 */
package com.daltavan.f1.data.remote

data class NewsActiveFilter(
    val type: NewsFilterType,
    val id: String,
    val name: String
)
