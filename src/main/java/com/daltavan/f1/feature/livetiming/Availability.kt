/*
 * Enumerates four availability states: Unknown, Checking, Available and Unavailable.
 */
package com.daltavan.f1.feature.livetiming

enum class Availability {
    Unknown,
    Checking,
    Available,
    Unavailable,
}
