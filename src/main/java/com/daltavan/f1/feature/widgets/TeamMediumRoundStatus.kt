/*
 * Serializable enumeration of exactly four round states: pending, did not finish, no points and
 * scored.
 */
package com.daltavan.f1.feature.widgets

import kotlinx.serialization.Serializable

@Serializable
enum class TeamMediumRoundStatus {
    Pending,
    DidNotFinish,
    NoPoints,
    Scored,
}
