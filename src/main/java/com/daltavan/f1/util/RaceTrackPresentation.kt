/*
 * Two track presentations with their stored strings; a null or unknown string maps to ThreeD.
 */
package com.daltavan.f1.util

/** Global race track presentation preference. */
enum class RaceTrackPresentation(val storageValue: String) {
    StaticMap("2d"),
    ThreeD("3d");

    companion object {
        internal fun fromStorageValue(value: String?): RaceTrackPresentation =
            entries.firstOrNull { it.storageValue == value } ?: ThreeD
    }
}
