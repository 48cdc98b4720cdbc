/*
 * Contract for the live service's two calls. Both take optional headers that default to an empty
 * map.
 */
package f1.live.v1

import com.connectrpc.Headers
import com.connectrpc.ResponseMessage
import com.connectrpc.ServerOnlyStreamInterface

/**
 * Coroutine-based RPC interface for LiveService.
 */
public interface LiveServiceClientInterface {

    /**
     * No request is passed here; the caller sends SubscribeRequest over the returned stream.
     */
    public suspend fun subscribe(headers: Headers = emptyMap()): ServerOnlyStreamInterface<Live.SubscribeRequest, Live.LiveEvent>

    public suspend fun getSession(request: Live.GetSessionRequest, headers: Headers = emptyMap()): ResponseMessage<Live.GetSessionResponse>
}
