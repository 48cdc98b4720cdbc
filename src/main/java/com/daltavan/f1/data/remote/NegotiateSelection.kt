/*
 * Passes the environment to the client's coordinator and returns its negotiate result unchanged.
 */
package com.daltavan.f1.data.remote

private suspend fun negotiateSelection(
    client: LiveTimingWebSocketClient,
    environment: LiveTimingEnvironment
): NegotiateResult {
    return client.coordinator.negotiate(environment)
}
