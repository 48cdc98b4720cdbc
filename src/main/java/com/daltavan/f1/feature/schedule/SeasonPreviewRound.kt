/*
 * A private value type for one round of a season preview, usable only within this file.
 */
package com.daltavan.f1.feature.schedule

import java.time.LocalDate

private data class SeasonPreviewRound(
    val round: Int,
    val circuitId: String,
    val countryCode: String,
    val weekendStart: LocalDate,
    val hasSprint: Boolean,
)
