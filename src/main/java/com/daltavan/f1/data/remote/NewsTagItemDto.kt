/*
 * Models one news tag decoded with kotlinx.serialization; type, id and name must be present, while
 * the snake_case keys may be absent and then default to null.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewsTagItemDto(
    val type: String,
    val id: String,
    val name: String,
    @SerialName("name_en") val nameEn: String? = null,
    @SerialName("name_zh") val nameZh: String? = null,
    @SerialName("avatar_url") val avatarUrl: String? = null
)
