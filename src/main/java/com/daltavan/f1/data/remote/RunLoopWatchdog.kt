/*
 * Hands one live-event stream and its generation number to the client's watchdog, suspending until
 * that call returns.
 */
package com.daltavan.f1.data.remote

import com.connectrpc.ServerOnlyStreamInterface
import f1.live.v1.Live

private suspend fun runLoopWatchdog(
    client: LiveTimingWebSocketClient,
    stream: ServerOnlyStreamInterface<Live.SubscribeRequest, Live.LiveEvent>,
    generation: Long
) {
    client.watchdog(stream, generation)
}
