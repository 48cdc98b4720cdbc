/*
 * Closes the receive side of a live-event stream; runCatching discards any failure, so the caller
 * carries on whether or not the close succeeds.
 */
package com.daltavan.f1.data.remote

import com.connectrpc.ServerOnlyStreamInterface
import f1.live.v1.Live

private suspend fun triggerFastReconnectStreamClose(stream: ServerOnlyStreamInterface<Live.SubscribeRequest, Live.LiveEvent>) {
    runCatching { stream.receiveClose() }
}
