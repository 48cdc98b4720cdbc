/*
 * Supplies the WeChat-based service as the app's LoginService implementation.
 */
package com.daltavan.f1.auth

import android.content.Context

fun createLoginService(context: Context): LoginService {
    return ChinaLoginService(context)
}
