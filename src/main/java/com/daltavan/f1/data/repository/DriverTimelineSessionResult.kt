/*
 * Serializable pair of a result's text and a flag marking it as a status.
 */
package com.daltavan.f1.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class DriverTimelineSessionResult(val text: String, val isStatus: Boolean)
