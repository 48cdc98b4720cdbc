/*
 * Defines each widget help tutorial as a title string and an ordered list of steps, each pairing a
 * drawable with a string, all fixed in the constructor. The demo video is not stored with the
 * constant and is looked up from DistributionFeatures on each call.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.RawRes
import androidx.annotation.StringRes
import com.daltavan.f1.R
import com.daltavan.f1.config.DistributionFeatures

/**
 * FAQ-style tutorial: a title, short steps and an optional demo video from raw resources.
 * [getVideoRawRes] returns null when no video is available.
 */
enum class AndroidWidgetTutorialKind(
    @StringRes val titleRes: Int,
    val steps: List<TutorialStepItem>,
) {
    ADD_HOME(
        titleRes = R.string.help_support_faq_add_home,
        steps = listOf(
            TutorialStepItem(R.drawable.tutorial_step_touch, R.string.tutorial_step_home_1),
            TutorialStepItem(R.drawable.tutorial_step_add_circle, R.string.tutorial_step_home_2),
            TutorialStepItem(R.drawable.tutorial_step_widget_plus, R.string.tutorial_step_home_3),
        ),
    ),
    SWITCH_HOME(
        titleRes = R.string.help_support_faq_switch_home,
        steps = listOf(
            TutorialStepItem(R.drawable.tutorial_step_touch, R.string.tutorial_step_switch_1),
            TutorialStepItem(R.drawable.tutorial_step_edit_cards, R.string.tutorial_step_switch_2),
        ),
    ),
    ;

    @RawRes
    fun getVideoRawRes(): Int? =
        when (this) {
            ADD_HOME -> DistributionFeatures.getTutorialAddHomeRawRes()
            SWITCH_HOME -> DistributionFeatures.getTutorialSwitchHomeRawRes()
        }
}
