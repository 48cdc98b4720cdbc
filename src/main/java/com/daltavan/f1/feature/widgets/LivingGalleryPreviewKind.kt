/*
 * Lists the live states the widget gallery can preview, each paired with a @StringRes-checked
 * string resource ID used as its label.
 */
package com.daltavan.f1.feature.widgets

import androidx.annotation.StringRes
import com.daltavan.f1.R

internal enum class LivingGalleryPreviewKind(

    @param:StringRes val labelResId: Int,

    ) {
    PRACTICE(R.string.widget_live_state_practice),
    QUALIFYING(R.string.widget_live_state_qualifying),
    RACE(R.string.widget_live_state_race),
    COUNTDOWN(R.string.widget_live_state_countdown),
    WAITING(R.string.widget_live_state_waiting),
    FINISHED(R.string.widget_live_state_finished),
}
