package com.daltavan.f1.data.auth

import java.io.IOException

/** 带 HTTP 状态码的请求异常（网络失败时为 -1）。 */
class ApiHttpException(
    val statusCode: Int,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
