/*
 * Implements LiveServiceClientInterface by building a MethodSpec for each call and handing it to
 * the wrapped ProtocolClientInterface. The route string and the message classes must match the
 * server's service definition.
 */
package f1.live.v1

import com.connectrpc.Headers
import com.connectrpc.MethodSpec
import com.connectrpc.ProtocolClientInterface
import com.connectrpc.ServerOnlyStreamInterface
import com.connectrpc.StreamType

/**
 * Coroutine-based RPC client for LiveService.
 *
 * @see LiveServiceClientInterface
 */
public class LiveServiceClient(
    private val client: ProtocolClientInterface,
) : LiveServiceClientInterface {

    /**
     * Opens a server stream. Requests go out as SubscribeRequest, and each LiveEvent comes back on
     * the returned stream.
     */
    override suspend fun subscribe(headers: Headers): ServerOnlyStreamInterface<Live.SubscribeRequest, Live.LiveEvent> =
        client.serverStream(
            headers,
            MethodSpec(
                "f1.live.v1.LiveService/Subscribe",
                Live.SubscribeRequest::class,
                Live.LiveEvent::class,
                StreamType.SERVER,
            )
        )

    /**
     * A single request and reply. The return type is inferred from client.unary and matches the
     * interface's ResponseMessage.
     */
    override suspend fun getSession(request: Live.GetSessionRequest, headers: Headers) = client.unary(
        request,
        headers,
        MethodSpec(
            "f1.live.v1.LiveService/GetSession",
            Live.GetSessionRequest::class,
            Live.GetSessionResponse::class,
            StreamType.UNARY,
        )
    )
}
