/*
 * Two timeline modes, each carrying the string resource used as its title.
 */
package com.daltavan.f1.feature.standings

import androidx.annotation.StringRes
import com.daltavan.f1.R

internal enum class DriverTimelineMode(@param:StringRes val titleRes: Int) {
    Race(R.string.session_race),
    Sprint(R.string.session_sprint),
}
