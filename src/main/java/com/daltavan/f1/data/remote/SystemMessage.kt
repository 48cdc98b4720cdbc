/*
 * Models system messages as a sealed set, so a when over them can be exhaustive; Welcome alone
 * carries no data.
 */
package com.daltavan.f1.data.remote

sealed class SystemMessage {

    data object Welcome : SystemMessage()

    data class Subscribed(
        val topics: List<String>,
    ) : SystemMessage()

    data class Error(
        val message: String,
    ) : SystemMessage()

    data class SessionEnded(
        val reason: String,
    ) : SystemMessage()
}
