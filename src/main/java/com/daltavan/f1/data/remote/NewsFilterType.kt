/*
 * Names the news filter kinds, each paired with its lowercase raw string.
 */
package com.daltavan.f1.data.remote

enum class NewsFilterType(val rawValue: String) {
    Driver("driver"),
    Constructor("constructor"),
}
