/*
 * Pairs each custom widget tutorial tab with its title string resource and the Android widget
 * tutorial it shows.
 */
package com.daltavan.f1.feature.widgets.custom

import com.daltavan.f1.R
import com.daltavan.f1.feature.widgets.AndroidWidgetTutorialKind

enum class CustomWidgetTutorialTab(
  val titleRes: Int,
  val tutorialKind: AndroidWidgetTutorialKind,
) {
  ADD_HOME(R.string.custom_widget_tab_add_home, AndroidWidgetTutorialKind.ADD_HOME),
  SWITCH_CUSTOM(R.string.custom_widget_tab_switch_custom, AndroidWidgetTutorialKind.SWITCH_HOME),
}
