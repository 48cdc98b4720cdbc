/*
 * Holds one custom widget's settings as a serializable record whose defaults give a new widget a
 * random id and image file names built from it.
 */
package com.daltavan.f1.feature.widgets.custom

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * The file-name defaults read the id parameter, so id "a" gives "custom_widget_a.jpg" and
 * "custom_widget_bg_a.jpg" unless both names are passed explicitly.
 */
@Serializable
data class CustomWidgetConfig(
    val id: String = UUID.randomUUID().toString(),
    val size: CustomWidgetSize,
    val name: String,
    val imageFileName: String = "custom_widget_$id.jpg",
    val bgImageFileName: String = "custom_widget_bg_$id.jpg",
    val element: CustomWidgetElement? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
)
