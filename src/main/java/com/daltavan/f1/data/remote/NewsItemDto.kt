/*
 * A news item in which id and title are required. top_reaction decodes through the library's Pair
 * serializer, which expects an object such as {"first": "x", "second": 3}.
 */
package com.daltavan.f1.data.remote

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NewsItemDto(
    val id: Int,
    val title: String,
    val summary: String? = null,
    val content: String? = null,
    @SerialName("source_name") val sourceName: String? = null,
    @SerialName("image_url") val imageUrl: String? = null,
    val url: String? = null,
    @SerialName("original_url") val originalUrl: String? = null,
    @SerialName("is_hot") val isHot: Boolean? = null,
    @SerialName("hot_tag") val hotTag: String? = null,
    @SerialName("top_reaction") val topReaction: Pair<String, Int>? = null,
)
