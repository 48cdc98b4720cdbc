/*
 * Lists every desktop widget kind with the string resource for its title and whether it is tied to
 * a driver, a team or neither. Each kind also reports which preview sizes it offers, chosen by a
 * when over the constant. The companion's resolve works the other way: it turns a preview drawable
 * resource id into the kind and size that image shows, and returns a fixed default when the id is
 * not known.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.R

/**
 * The association defaults to NONE, so only kinds that pass DRIVER or TEAM are tied to one. Titles
 * are not unique: CLASSIC_SCHEDULE, RACE_WEEKEND and GRAND_PRIX_SCENERY all pass the same schedule
 * title, so tell kinds apart by the constant, not by titleRes.
 */
internal enum class DesktopWidgetKind(
    val titleRes: Int,
    val association: DesktopWidgetAssociation = DesktopWidgetAssociation.NONE
) {
    CLASSIC_SCHEDULE(R.string.widget_gallery_schedule_title),
    RACE_WEEKEND(R.string.widget_gallery_schedule_title),
    GRAND_PRIX_SCENERY(R.string.widget_gallery_schedule_title),
    SCHEDULE_GRAFFITI(R.string.widgets_schedule_graffiti),
    RACE_COUNTDOWN_HERO(R.string.widget_gallery_countdown_title),
    RACE_COUNTDOWN_FREE(R.string.widget_gallery_countdown_title),
    SEASON_PROGRESS_SNAPSHOT(R.string.widget_gallery_progress_title),
    SEASON_PROGRESS_BAR(R.string.widget_gallery_progress_title),
    DRIVER_OVERVIEW(R.string.widget_gallery_driver_title, DesktopWidgetAssociation.DRIVER),
    DRIVER_SNAPSHOT(R.string.desktop_widget_driver_snapshot_title, DesktopWidgetAssociation.DRIVER),
    DRIVER_HERO(R.string.desktop_widget_driver_hero_title, DesktopWidgetAssociation.DRIVER),
    DRIVER_TIMELINE(R.string.widget_gallery_timeline_title, DesktopWidgetAssociation.DRIVER),
    DRIVER_SIGNATURE(R.string.widgets_driver_signature_small, DesktopWidgetAssociation.DRIVER),
    /**
     * DRIVER_FLAME and TEAM_FLAME share the flame theme string as their title and differ only in
     * association.
     */
    DRIVER_FLAME(R.string.widget_theme_flame, DesktopWidgetAssociation.DRIVER),
    TEAM_CLASSIC(R.string.widget_gallery_team_title, DesktopWidgetAssociation.TEAM),
    TEAM_DATA(R.string.widget_gallery_team_title, DesktopWidgetAssociation.TEAM),
    TEAM_SNAPSHOT(R.string.widget_gallery_team_title, DesktopWidgetAssociation.TEAM),
    TEAM_FLAME(R.string.widget_theme_flame, DesktopWidgetAssociation.TEAM),
    TEAM_BATTLE(R.string.widget_gallery_battle_title, DesktopWidgetAssociation.TEAM),
    TEAM_BATTLE_HELMET(R.string.widgets_team_battle_helmet_medium, DesktopWidgetAssociation.TEAM),
    /**
     * NEWS passes no association, so it takes the NONE default; the semicolon ends the constant
     * list before the members.
     */
    NEWS(R.string.widget_gallery_news_title);

    /**
     * Recomputed on each read, it returns a fresh list ordered from smallest to largest. For
     * example, TEAM_BATTLE gives Medium and Large with no Small, and the countdown and progress
     * kinds give Small and Medium. A kind such as DRIVER_FLAME falls to the else branch and gets
     * all three sizes.
     */
    val supportedSizes: List<WidgetPreviewSize>
        get() = when (this) {
            TEAM_BATTLE, TEAM_BATTLE_HELMET -> listOf(WidgetPreviewSize.Medium, WidgetPreviewSize.Large)
            RACE_COUNTDOWN_HERO, RACE_COUNTDOWN_FREE,
            SEASON_PROGRESS_SNAPSHOT, SEASON_PROGRESS_BAR -> listOf(WidgetPreviewSize.Small, WidgetPreviewSize.Medium)
            else -> listOf(WidgetPreviewSize.Small, WidgetPreviewSize.Medium, WidgetPreviewSize.Large)
        }

    companion object {
        /**
         * Matches the id against a fixed set of preview drawables. Any id not listed, including
         * zero, yields CLASSIC_SCHEDULE at Medium, the same result as
         * widget_preview_schedule_vip_1, so callers cannot tell an unknown id from that image. Not
         * every size in supportedSizes has a drawable here: TEAM_BATTLE at Large, for one, never
         * comes back.
         */
        fun resolve(imageResId: Int): Pair<DesktopWidgetKind, WidgetPreviewSize> = when (imageResId) {
            R.drawable.widget_preview_schedule_vip_1 -> CLASSIC_SCHEDULE to WidgetPreviewSize.Medium
            R.drawable.widget_preview_schedule_vip_2 -> CLASSIC_SCHEDULE to WidgetPreviewSize.Small
            R.drawable.widget_preview_schedule_vip_3 -> GRAND_PRIX_SCENERY to WidgetPreviewSize.Medium
            R.drawable.widget_preview_schedule_vip_4 -> GRAND_PRIX_SCENERY to WidgetPreviewSize.Small
            // With the two lines above, GRAND_PRIX_SCENERY resolves to all three sizes.
            R.drawable.preview_race_scenery_large -> GRAND_PRIX_SCENERY to WidgetPreviewSize.Large
            R.drawable.widget_preview_schedule_vip_5 -> SCHEDULE_GRAFFITI to WidgetPreviewSize.Medium
            R.drawable.widget_preview_schedule_vip_6 -> SCHEDULE_GRAFFITI to WidgetPreviewSize.Small
            R.drawable.widget_preview_countdown_vip_1 -> RACE_COUNTDOWN_HERO to WidgetPreviewSize.Medium
            R.drawable.widget_preview_countdown_vip_2 -> RACE_COUNTDOWN_HERO to WidgetPreviewSize.Small
            R.drawable.widget_preview_progress_vip_1 -> SEASON_PROGRESS_SNAPSHOT to WidgetPreviewSize.Medium
            R.drawable.widget_preview_progress_vip_2 -> SEASON_PROGRESS_SNAPSHOT to WidgetPreviewSize.Small
            R.drawable.widget_preview_driver_vip_1 -> DRIVER_SNAPSHOT to WidgetPreviewSize.Medium
            R.drawable.widget_preview_driver_vip_2 -> DRIVER_SNAPSHOT to WidgetPreviewSize.Small
            R.drawable.widget_preview_driver_vip_3 -> DRIVER_HERO to WidgetPreviewSize.Medium
            R.drawable.widget_preview_driver_vip_4 -> DRIVER_HERO to WidgetPreviewSize.Small
            R.drawable.preview_driver_signature_small -> DRIVER_SIGNATURE to WidgetPreviewSize.Small
            R.drawable.preview_driver_signature_medium -> DRIVER_SIGNATURE to WidgetPreviewSize.Medium
            R.drawable.preview_driver_signature_large -> DRIVER_SIGNATURE to WidgetPreviewSize.Large
            R.drawable.widget_preview_driver_vip_flame_small -> DRIVER_FLAME to WidgetPreviewSize.Small
            R.drawable.widget_preview_driver_vip_flame_medium -> DRIVER_FLAME to WidgetPreviewSize.Medium
            R.drawable.widget_preview_driver_vip_flame_large -> DRIVER_FLAME to WidgetPreviewSize.Large
            R.drawable.widget_preview_team_flame_medium -> TEAM_FLAME to WidgetPreviewSize.Medium
            R.drawable.widget_preview_team_flame_small -> TEAM_FLAME to WidgetPreviewSize.Small
            // The number in an image name does not fix its size: team vip_1 is Small here, while
            // most other vip_1 images resolve to Medium.
            R.drawable.widget_preview_team_vip_1 -> TEAM_DATA to WidgetPreviewSize.Small
            R.drawable.widget_preview_team_vip_2 -> TEAM_DATA to WidgetPreviewSize.Medium
            R.drawable.widget_preview_team_vip_3 -> TEAM_SNAPSHOT to WidgetPreviewSize.Small
            R.drawable.widget_preview_team_vip_4 -> TEAM_SNAPSHOT to WidgetPreviewSize.Medium
            R.drawable.widget_preview_timeline_vip_1 -> DRIVER_TIMELINE to WidgetPreviewSize.Medium
            R.drawable.widget_preview_timeline_vip_2 -> DRIVER_TIMELINE to WidgetPreviewSize.Small
            R.drawable.widget_preview_team_battle_vip_1 -> TEAM_BATTLE to WidgetPreviewSize.Medium
            // The helmet battle kind has only a Medium image, though supportedSizes also lists
            // Large.
            R.drawable.widget_preview_team_battle_helmet_vip_1 -> TEAM_BATTLE_HELMET to WidgetPreviewSize.Medium
            R.drawable.widget_preview_schedule_free_1 -> RACE_WEEKEND to WidgetPreviewSize.Medium
            R.drawable.widget_preview_schedule_free_2 -> RACE_WEEKEND to WidgetPreviewSize.Small
            R.drawable.widget_preview_countdown_free_1 -> RACE_COUNTDOWN_FREE to WidgetPreviewSize.Small
            R.drawable.widget_preview_countdown_free_2 -> RACE_COUNTDOWN_FREE to WidgetPreviewSize.Medium
            R.drawable.widget_preview_progress_free_1 -> SEASON_PROGRESS_BAR to WidgetPreviewSize.Medium
            R.drawable.widget_preview_progress_free_2 -> SEASON_PROGRESS_BAR to WidgetPreviewSize.Small
            R.drawable.widget_preview_driver_free_1 -> DRIVER_OVERVIEW to WidgetPreviewSize.Medium
            R.drawable.widget_preview_driver_free_2 -> DRIVER_OVERVIEW to WidgetPreviewSize.Small
            R.drawable.widget_preview_team_free_1 -> TEAM_CLASSIC to WidgetPreviewSize.Small
            R.drawable.widget_preview_team_free_2 -> TEAM_CLASSIC to WidgetPreviewSize.Medium
            R.drawable.widget_preview_news_free_1 -> NEWS to WidgetPreviewSize.Medium
            R.drawable.widget_preview_news_free_2 -> NEWS to WidgetPreviewSize.Small
            else -> CLASSIC_SCHEDULE to WidgetPreviewSize.Medium
        }
    }
}
