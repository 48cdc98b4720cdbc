/*
 * Bundles a session, an ending flag and its ordered countdown units.
 */
package com.daltavan.f1.feature.schedule

import com.daltavan.f1.data.repository.SessionSummary

internal data class CountdownContext(
    val session: SessionSummary,
    val isEnding: Boolean,
    val units: List<CountdownUnit>,
)
