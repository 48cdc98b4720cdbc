/*
 * Pairs a live timing environment with a negotiate result in one value.
 */
package com.daltavan.f1.data.remote

data class NegotiatedLiveTimingEnvironment(
    val environment: LiveTimingEnvironment,
    val result: NegotiateResult
)
