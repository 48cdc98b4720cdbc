package com.daltavan.f1.data.remote

import f1.live.v1.Live

/**
 * One namespace's live-timing session: its connection token, when that token expires (epoch ms)
 * and the topics the server offered.
 */
internal data class SessionSnapshot(
    val namespace: LiveTimingEnvironment,
    val token: String,
    val expiresAtMs: Long,
    val topics: List<Live.Topic>,
)
