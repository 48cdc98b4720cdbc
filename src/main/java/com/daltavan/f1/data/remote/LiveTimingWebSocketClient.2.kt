package com.daltavan.f1.data.remote

import f1.live.v1.Live
import java.util.concurrent.CancellationException

// Debug builds try the mock namespace first and fall back to production when it is unavailable or fails.
suspend fun resolveLiveTimingEnvironment(
    isDebugBuild: Boolean,
    negotiate: suspend (LiveTimingEnvironment) -> NegotiateResult,
): NegotiatedLiveTimingEnvironment {
    if (isDebugBuild) {
        val mockResult = try {
            negotiate(LiveTimingEnvironment.Mock)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled caller stops here, instead of being
            // swallowed as a mock failure and then trying production.
            throw e
        } catch (e: Exception) {
            null
        }
        // A thrown error (null here) and an unavailable mock both fall through to production.
        if (mockResult?.available == true) {
            return NegotiatedLiveTimingEnvironment(LiveTimingEnvironment.Mock, mockResult)
        }
    }
    // Production errors are not caught and propagate to the caller.
    return NegotiatedLiveTimingEnvironment(
        LiveTimingEnvironment.Production,
        negotiate(LiveTimingEnvironment.Production),
    )
}

private fun LiveTimingEnvironment.toProto(): Live.Namespace =
    if (this == LiveTimingEnvironment.Mock) Live.Namespace.MOCK else Live.Namespace.PRODUCTION

private fun topicName(topic: Live.Topic): String = when (topic) {
    Live.Topic.LIVE_TIMING -> "live_timing"
    Live.Topic.LIVE_TIMING_BOARD -> "live_timing_board"
    Live.Topic.LIVE_POSITION -> "live_position"
    else -> ""
}

private fun Live.GetSessionResponse.toNegotiateResult(): NegotiateResult = NegotiateResult(
    available = available,
    retryAfterSeconds = retryAfterSeconds,
    connectionToken = connectionToken,
    availableTopics = availableTopicsList.map { topicName(it) },
    tokenExpiresInSeconds = tokenExpiresInSeconds,
)
