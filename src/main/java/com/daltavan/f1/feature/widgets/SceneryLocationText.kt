/*
 * Holds one location label as English, Chinese and Japanese text.
 */
package com.daltavan.f1.feature.widgets

internal data class SceneryLocationText(
    val en: String,
    val zh: String,
    val ja: String,
)
