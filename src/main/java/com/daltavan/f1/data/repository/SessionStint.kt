/*
 * Holds one tyre stint: its compound, first and last lap, and the tyre age when it began, each of
 * which may be unknown.
 */
package com.daltavan.f1.data.repository

data class SessionStint(
    val stintNumber: Int,
    val compound: String?,
    val lapStart: Int?,
    val lapEnd: Int?,
    val tyreAgeAtStart: Int?
)
