/*
 * Lists payment methods, each paired with the string value it carries.
 */
package com.daltavan.f1.billing

enum class PayMethod(val value: String) {
    WECHAT("wechat"),
    ALIPAY("alipay")
}
