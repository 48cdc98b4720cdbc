/*
 * Replacement server (stand-in): sign-in, billing and version check under /api/v1.
 * Sign-in issues tokens for any code; its user is never a member. Billing lists the plans from
 * billing.json; orders are never paid; CDK preview and redeem always refuse.
 */
package gridone.stubs

import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class AccountApi(private val data: ServerData, private val request: Request) {
    private val body: JsonObject by lazy {
        runCatching { Json.parseToJsonElement(request.body).jsonObject }.getOrDefault(JsonObject(emptyMap()))
    }

    fun handle(path: String): Reply = when (path) {
        "/wechat" -> post { signIn() }
        "/refresh" -> post { refresh() }
        "/me" -> authed { me(it) }
        "/logout" -> post { logout() }
        "/subscription/plans" -> plans()
        "/subscription/create" -> authed { createOrder(it) }
        "/subscription/query" -> authed { queryOrder(it) }
        "/subscription/preview", "/subscription/redeem" -> authed { Reply.envelope(400, "CDK code invalid") }
        else -> Reply.notFound(path)
    }

    private fun post(block: () -> Reply) = if (request.method == "POST") block() else Reply.envelope(405, "method not allowed")

    private fun authed(block: (String) -> Reply): Reply {
        val userId = request.bearer()?.let { accessTokens[it] }
            ?.takeIf { it.expiresAtSec > data.now.epochSecond }?.userId
            ?: return Reply.envelope(401, "unauthorized")
        return block(userId)
    }

    private fun signIn(): Reply {
        val code = body.string("code")?.takeIf { it.isNotBlank() } ?: return Reply.envelope(400, "code required")
        val userId = "u" + MessageDigest.getInstance("SHA-256").digest(code.toByteArray())
            .take(6).joinToString("") { "%02x".format(it) }
        return Reply.envelope(200, "ok", issue(userId))
    }

    private fun refresh(): Reply {
        val token = body.string("refresh_token") ?: return Reply.envelope(400, "refresh_token required")
        val userId = refreshTokens.remove(token) ?: return Reply.envelope(401, "invalid refresh token")
        return Reply.envelope(200, "ok", issue(userId))
    }

    private fun logout(): Reply {
        request.bearer()?.let { accessTokens.remove(it) }
        body.string("refresh_token")?.let { refreshTokens.remove(it) }
        return Reply.envelope(200, "ok")
    }

    private fun issue(userId: String): JsonObject {
        val ttl = data.accounts.long("access_token_ttl_seconds") ?: 3600L
        val exp = data.now.epochSecond + ttl
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val header = b64.encodeToString("""{"alg":"none","typ":"JWT"}""".toByteArray())
        val payload = b64.encodeToString("""{"sub":"$userId","exp":$exp,"jti":"${UUID.randomUUID()}"}""".toByteArray())
        // For alg none the JWT standard leaves the signature segment empty, but here it is the
        // text stub, so a strict JWT parser may refuse these tokens.
        val access = "$header.$payload.stub"
        val refresh = "r-" + UUID.randomUUID()
        accessTokens[access] = Token(userId, exp)
        refreshTokens[refresh] = userId
        return buildJsonObject {
            put("access_token", access)
            put("refresh_token", refresh)
            put("user_id", userId)
            put("expires_in", ttl)
        }
    }

    private fun me(userId: String) = Reply.envelope(200, "ok", buildJsonObject {
        put("user_id", userId)
        put("nickname", data.accounts.string("nickname"))
        put("avatar_url", data.accounts.string("avatar_url"))
        put("is_premium", false)
        put("plan_name", JsonNull)
        put("premium_expires_at", JsonNull)
    })

    private fun plans() = Reply.envelope(200, "ok", data.billing["plans"] as? JsonArray ?: JsonArray(emptyList()))

    private fun createOrder(userId: String): Reply {
        val planId = body.int("plan_id")
        val plan = data.billing.arr("plans").map { it as JsonObject }.firstOrNull { it.int("id") == planId }
            ?: return Reply.envelope(404, "plan not found")
        val payMethod = body.string("pay_method") ?: "wechat"
        val orderNo = "GO" + UUID.randomUUID().toString().replace("-", "").take(20)
        orders[orderNo] = userId
        return Reply.envelope(200, "ok", buildJsonObject {
            put("order_no", orderNo)
            put("plan_id", plan.int("id"))
            put("amount", plan.double("price"))
            put("pay_method", payMethod)
            put("status", "unpaid")
            // Real WeChat Pay and Alipay prepay data carries the merchant's ids and a signature
            // that the payment service checks. Here appId, partnerId and sign are fixed
            // placeholders, and the Alipay order string holds only the order number, so neither
            // payment SDK can start a payment from it.
            put("prepay_data", buildJsonObject {
                if (payMethod == "alipay") {
                    put("order_string", "out_trade_no=$orderNo&stub=1")
                } else {
                    put("appId", "stub")
                    put("partnerId", "stub")
                    put("prepayId", orderNo)
                    put("package", "Sign=WXPay")
                    put("nonceStr", UUID.randomUUID().toString().take(16))
                    put("timeStamp", data.now.epochSecond.toString())
                    put("sign", "stub")
                }
            })
        })
    }

    private fun queryOrder(userId: String): Reply {
        val orderNo = body.string("order_no")
        if (orderNo == null || orders[orderNo] != userId) return Reply.envelope(404, "order not found")
        return Reply.envelope(200, "ok", buildJsonObject {
            put("order_no", orderNo)
            put("status", "unpaid")
            put("paid", false)
        })
    }

    fun appVersion(): Reply {
        val type = request.q("type") ?: "android"
        val info = data.appVersions[type] as? JsonObject ?: return Reply.notFound("app type $type")
        return Reply.envelope(200, "ok", info)
    }

    private class Token(val userId: String, val expiresAtSec: Long)

    companion object {
        private val accessTokens = ConcurrentHashMap<String, Token>()
        private val refreshTokens = ConcurrentHashMap<String, String>()
        private val orders = ConcurrentHashMap<String, String>()
    }
}
