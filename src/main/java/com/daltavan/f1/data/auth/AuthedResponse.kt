package com.daltavan.f1.data.auth

import org.json.JSONObject

/** 鉴权请求返回：HTTP 码 + 解析后的 JSON（解析失败 json=null 但 httpCode 仍有效）。 */
data class AuthedResponse(val httpCode: Int, val json: JSONObject?) {
    /** 2xx 成功。 */
    val isSuccess: Boolean get() = httpCode in 200..299

    /** 取响应体 `data` 字段 JSONObject。 */
    fun dataObject(): JSONObject? = json?.optJSONObject("data")

    /** 取服务端 message 字符串（错误描述）。 */
    fun message(): String? = json?.optString("message")
}
