/*
 * Closes the receive side of a live-event server stream and discards any exception the close
 * throws.
 */
package com.daltavan.f1.data.remote

import com.connectrpc.ServerOnlyStreamInterface
import f1.live.v1.Live

private suspend fun disconnectStreamClose(stream: ServerOnlyStreamInterface<Live.SubscribeRequest, Live.LiveEvent>) {
    runCatching { stream.receiveClose() }
}
