/*
 * Describes one device brand shown in the widget tutorial: a display name with an id fallback, one
 * raw video resource per tutorial kind, and that video's width-to-height ratio.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.RawRes
import androidx.annotation.StringRes

data class TutorialDeviceBrand(
    val id: String,
    @StringRes val nameRes: Int? = null,
    val nameString: String = "",
    @RawRes val addHomeRawRes: Int,
    @RawRes val switchHomeRawRes: Int,
    /** 宽高比 width/height，默认 9:16 竖屏 */
    val aspectRatio: Float = 9f / 16f
) {
    /** 展示用的名字优先用 nameString，否则用 id 兜底 */
    val displayName: String
        get() = nameString.ifEmpty { id }

    /** 根据 tutorial 拿到对应视频 */
    fun videoFor(tutorial: AndroidWidgetTutorialKind): Int = when (tutorial) {
        // The when has no else branch, so every tutorial kind must map to one of the two video
        // fields here.
        AndroidWidgetTutorialKind.ADD_HOME -> addHomeRawRes
        AndroidWidgetTutorialKind.SWITCH_HOME -> switchHomeRawRes
    }
}
