/*
 * Redeems subscription codes against the backend in two steps: preview reports what a code would
 * grant, and redeem applies it. Both post the code through the shared authenticated client on the
 * IO dispatcher. request turns the reply, or a thrown error, into one ApiResponse. Each public
 * method then checks that response in a fixed order: no response, HTTP 401, unsuccessful envelope,
 * missing data, and finally the parsed payload.
 */
package com.daltavan.f1.billing

import android.content.Context
import com.daltavan.f1.data.auth.ApiHttpException
import com.daltavan.f1.data.auth.AuthedApiClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class ChinaCdkRedeemService(context: Context) : CdkRedeemService {
    override suspend fun preview(code: String): CdkPreviewOutcome = withContext(Dispatchers.IO) {
        val response = request("/auth/subscription/preview", code)
        when {
            response == null -> CdkPreviewOutcome.Failed(CdkErrorKind.NETWORK)
            // Checked before success, so a 401 is reported as an auth failure rather than
            // classified by its message text.
            response.httpCode == 401 -> CdkPreviewOutcome.Failed(CdkErrorKind.UNAUTHENTICATED)
            !response.success -> CdkPreviewOutcome.Failed(errorKind(response.message))
            response.data == null -> CdkPreviewOutcome.Failed(CdkErrorKind.UNKNOWN)
            else -> {
                val data = response.data
                val availability = data.optString("availability")
                // Only "redeemable" yields Ready. Any other value, including the empty string when
                // the field is absent, is passed back raw as Unavailable.
                if (availability == "redeemable") {
                    // A missing duration_days becomes 0, and a blank or literal "null" expiry
                    // becomes null.
                    CdkPreviewOutcome.Ready(
                        CdkPreviewResult(
                            availability = availability,
                            rewardLabel = data.optString("reward_label"),
                            durationDays = data.optInt("duration_days"),
                            projectedPremiumExpiresAt = data.optString("projected_premium_expires_at")
                                .takeIf { it.isNotBlank() && it != "null" }
                        )
                    )
                } else {
                    CdkPreviewOutcome.Unavailable(availability)
                }
            }
        }
    }

    override suspend fun redeem(code: String): CdkRedeemOutcome = withContext(Dispatchers.IO) {
        val response = request("/auth/subscription/redeem", code)
        when {
            response == null -> CdkRedeemOutcome.Failed(CdkErrorKind.NETWORK)
            response.httpCode == 401 -> CdkRedeemOutcome.Failed(CdkErrorKind.UNAUTHENTICATED)
            // Unlike preview, redeem failures keep the server message alongside the kind.
            !response.success -> CdkRedeemOutcome.Failed(errorKind(response.message), response.message)
            response.data == null -> CdkRedeemOutcome.Failed(CdkErrorKind.UNKNOWN, response.message)
            else -> {
                val data = response.data
                CdkRedeemOutcome.Success(
                    CdkRedeemResult(
                        rewardLabel = data.optString("reward_label"),
                        durationDays = data.optInt("duration_days"),
                        premiumExpiresAt = data.optString("premium_expires_at")
                            .takeIf { it.isNotBlank() && it != "null" }
                    )
                )
            }
        }
    }

    private suspend fun request(path: String, code: String): ApiResponse? {
        return try {
            val body = JSONObject().put("code", code)
            val response = AuthedApiClient.postJsonResponseAuthed(path, body)
            val envelope = response.json
            // The envelope's own "code" must be 200, falling back to the HTTP status when absent
            ApiResponse(
                success = response.isSuccess &&
                    envelope?.optInt("code", response.httpCode) == 200,
                httpCode = response.httpCode,
                message = response.message(),
                data = response.dataObject()
            )
        } catch (e: ApiHttpException) {
            // A status of -1 becomes null and is reported as NETWORK. Any other status becomes an
            // unsuccessful response, so 401 maps to UNAUTHENTICATED and the rest to UNKNOWN,
            // because the message is null.
            e.statusCode.takeIf { it != -1 }?.let { ApiResponse(false, it, null, null) }
        } catch (_: Exception) {
            // Any other exception is treated as no response, which callers report as NETWORK.
            null
        }
    }

    /**
     * Keyword checks run in order, so a message containing both "invalid" and "redeemed" maps to
     * INVALID. English words match case-insensitively, and a null message gives UNKNOWN.
     */
    private fun errorKind(message: String?): CdkErrorKind {
        val text = message.orEmpty()
        return when {
            text.contains("无效") || text.contains("invalid", ignoreCase = true) -> CdkErrorKind.INVALID
            text.contains("撤销") || text.contains("revoked", ignoreCase = true) -> CdkErrorKind.REVOKED
            text.contains("已使用") || text.contains("redeemed", ignoreCase = true) -> CdkErrorKind.ALREADY_REDEEMED
            else -> CdkErrorKind.UNKNOWN
        }
    }

    /**
     * Result of request. success requires both a successful HTTP call and an envelope code of 200.
     */
    private data class ApiResponse(
        val success: Boolean,
        val httpCode: Int,
        val message: String?,
        val data: JSONObject?
    )
}
