/*
 * Lists the four fixed root navigation tabs, each pairing a route string with a label and with
 * unselected and selected icon resources. The sealed class of objects allows an exhaustive when
 * over the tabs.
 */
package com.daltavan.f1.ui

import com.daltavan.f1.R

sealed class RootTab(
    val route: String,
    val labelRes: Int,
    val iconRes: Int,
    val selectedIconRes: Int,
) {
    object News : RootTab("news", R.string.tab_news, R.drawable.news, R.drawable.news_selected)
    object Schedule : RootTab("schedule", R.string.tab_schedule, R.drawable.canlendar, R.drawable.canlendar_selected)
    object Standings : RootTab("standings", R.string.tab_standings, R.drawable.standing, R.drawable.standing)
    object Widgets : RootTab("widgets", R.string.tab_widgets, R.drawable.widget, R.drawable.widget_selected)
}
