/*
 * Lists the phases results can be viewed by, each titled by a string resource, and picks a
 * result's time for a phase.
 */
package com.daltavan.f1.feature.sessionresults

import androidx.annotation.StringRes
import com.daltavan.f1.R
import com.daltavan.f1.data.repository.SessionResult

internal enum class SessionResultsPhase(@StringRes val titleRes: Int) {
    Overall(R.string.session_results_phase_overall),
    Q1(R.string.session_results_phase_q1),
    Q2(R.string.session_results_phase_q2),
    Q3(R.string.session_results_phase_q3);

    /**
     * Overall has no single time, so it gives null; blank phase times also become null, e.g. a
     * q2Time of " " returns null for Q2.
     */
    fun timeFor(result: SessionResult): String? = when (this) {
        Overall -> null
        Q1 -> result.q1Time
        Q2 -> result.q2Time
        Q3 -> result.q3Time
    }?.takeIf { it.isNotBlank() }
}
