/*
 * Holds a fixed catalogue of widget preview entries, each with an id, a size, a label resource, an
 * image, an accent colour, sample text and a membership flag. Every accessor below rebuilds the
 * whole catalogue through widgetPreviewItems and picks one entry by exact id, so ids in the list
 * and in the lookups must be changed together. widgetGalleryItems is the same catalogue with six
 * ids removed. The schedule graffiti entries are built on demand per size and never appear in the
 * catalogue. Membership gating and two colour helpers, which turn a hex string into an ARGB Long
 * and a Long into an Int, complete the file; no state is shared, and calls need no particular
 * order.
 */
package com.daltavan.f1.feature.widgets

import com.daltavan.f1.R

/**
 * raceScheduleGraffitiWidgetItem joins this prefix with a size suffix, so the three graffiti ids
 * differ only after it. A prefix check with this constant matches all three, and an exact-id
 * lookup over widgetPreviewItems never finds them.
 */
const val RACE_SCHEDULE_GRAFFITI_ID_PREFIX = "race-schedule-graffiti-"

/**
 * Builds a new list of 59 entries, each a new object, on every call. Ids must stay unique: each
 * lookup uses first, so a second entry with the same id could never be returned. List order is
 * also the gallery order, because filterNot keeps order. Accent colours are Long literals because
 * ARGB values with alpha FF, such as 0xFFE10600, are larger than Int.MAX_VALUE. The
 * race-track-small entry binds its arguments by position, so reordering WidgetPreviewItem's
 * constructor parameters would shift them, and same-typed resource ids could swap without a
 * compile error.
 */
fun widgetPreviewItems(): List<WidgetPreviewItem> = listOf(
    WidgetPreviewItem(
        id = "driver-hero-small",
        kindLabelRes = R.string.widgets_driver_hero_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.driver_lando_norris,
        accentColor = 0xFFFF8000,
        primaryText = "NOR",
        secondaryText = "McLaren",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-stats-medium",
        kindLabelRes = R.string.widgets_driver_stats_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.driver_charles_leclerc,
        accentColor = 0xFFE80020,
        primaryText = "Leclerc",
        secondaryText = "P4  65 PTS",
        tertiaryText = "Ferrari",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-standings-large",
        kindLabelRes = R.string.widgets_driver_standings_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.driver_max_verstappen,
        accentColor = 0xFF1E5BC6,
        primaryText = "Verstappen",
        secondaryText = "P1  102 PTS",
        tertiaryText = "Driver Standings",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-overview-small",
        kindLabelRes = R.string.widgets_driver_overview_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.driver_max_verstappen_1,
        accentColor = 0xFF1E5BC6,
        primaryText = "VER",
        secondaryText = "P1  102 PTS",
        tertiaryText = "Driver Overview"
    ),
    WidgetPreviewItem(
        id = "driver-overview-medium",
        kindLabelRes = R.string.widgets_driver_overview_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.driver_max_verstappen_1,
        accentColor = 0xFF1E5BC6,
        primaryText = "VER",
        secondaryText = "P1  102 PTS",
        tertiaryText = "Driver Overview"
    ),
    WidgetPreviewItem(
        id = "driver-overview-large",
        kindLabelRes = R.string.widgets_driver_overview_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.driver_max_verstappen_1,
        accentColor = 0xFF1E5BC6,
        primaryText = "VER",
        secondaryText = "P1  102 PTS",
        tertiaryText = "Driver Overview"
    ),
    WidgetPreviewItem(
        id = "driver-signature-small",
        kindLabelRes = R.string.widgets_driver_signature_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.driver_max_verstappen_sign,
        accentColor = 0xFF1E5BC6,
        primaryText = "VER",
        secondaryText = "Signature",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-signature-medium",
        kindLabelRes = R.string.widgets_driver_signature_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.driver_max_verstappen_sign,
        accentColor = 0xFF1E5BC6,
        primaryText = "VER",
        secondaryText = "Signature",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-signature-large",
        kindLabelRes = R.string.widgets_driver_signature_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.driver_max_verstappen_sign,
        accentColor = 0xFF1E5BC6,
        primaryText = "VER",
        secondaryText = "Signature",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-flame-small",
        kindLabelRes = R.string.widgets_driver_flame_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.widget_preview_driver_vip_flame_small,
        accentColor = 0xFFFF7700,
        primaryText = "VER",
        secondaryText = "P4  65 PTS",
        tertiaryText = "Combustion",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-flame-medium",
        kindLabelRes = R.string.widgets_driver_flame_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.widget_preview_driver_vip_flame_medium,
        accentColor = 0xFFFF7700,
        primaryText = "NOR",
        secondaryText = "P3  229 PTS",
        tertiaryText = "Combustion",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-flame-large",
        kindLabelRes = R.string.widgets_driver_flame_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.widget_preview_driver_vip_flame_large,
        accentColor = 0xFFFF7700,
        primaryText = "NOR",
        secondaryText = "P3  229 PTS",
        tertiaryText = "Combustion",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-small",
        kindLabelRes = R.string.widgets_driver_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.driver_max_verstappen,
        accentColor = 0xFF1E5BC6,
        primaryText = "VER",
        secondaryText = "Red Bull",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-medium",
        kindLabelRes = R.string.widgets_driver_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.driver_oscar_piastri,
        accentColor = 0xFFFF8000,
        primaryText = "Piastri",
        secondaryText = "88 PTS",
        tertiaryText = "Season form",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-chart-large",
        kindLabelRes = R.string.widgets_driver_chart_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.driver_lando_norris,
        accentColor = 0xFFFF8000,
        primaryText = "Norris",
        secondaryText = "P2  88 PTS",
        tertiaryText = "Season Chart",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-snapshot-small",
        kindLabelRes = R.string.widgets_driver_snapshot_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.driver_max_verstappen_head,
        accentColor = 0xFF1673CC,
        primaryText = "VER",
        secondaryText = "102 Pts",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-snapshot-medium",
        kindLabelRes = R.string.widgets_driver_snapshot_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.driver_alexander_albon_head,
        accentColor = 0xFF00A0DE,
        primaryText = "ALB",
        secondaryText = "70 Pts",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-snapshot-large",
        kindLabelRes = R.string.widgets_driver_snapshot_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.driver_alexander_albon_head,
        accentColor = 0xFF00A0DE,
        primaryText = "ALB",
        secondaryText = "P08  70 PTS",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "team-battle-medium",
        kindLabelRes = R.string.widgets_team_battle_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.preview_team_battle_medium,
        accentColor = 0xFFFF8000,
        primaryText = "McLaren",
        secondaryText = "P1  148 PTS",
        tertiaryText = "Norris / Piastri",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "team-battle-large",
        kindLabelRes = R.string.widgets_team_battle_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.preview_team_battle_large,
        accentColor = 0xFFFF8000,
        primaryText = "McLaren",
        secondaryText = "P1  148 PTS",
        tertiaryText = "Norris / Piastri",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "team-battle-helmet-medium",
        kindLabelRes = R.string.widgets_team_battle_helmet_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.preview_team_battle_medium,
        accentColor = 0xFFFF8000,
        primaryText = "McLaren",
        secondaryText = "P1  148 PTS",
        tertiaryText = "Norris / Piastri",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "team-battle-helmet-large",
        kindLabelRes = R.string.widgets_team_battle_helmet_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.preview_team_battle_large,
        accentColor = 0xFFFF8000,
        primaryText = "McLaren",
        secondaryText = "P1  148 PTS",
        tertiaryText = "Norris / Piastri",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "my-team-extra-large",
        kindLabelRes = R.string.widgets_my_team_extra_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.preview_my_team_extra_large,
        accentColor = 0xFFFF8000,
        primaryText = "McLaren",
        secondaryText = "P1  148 PTS",
        tertiaryText = "Norris / Piastri",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "team-small",
        kindLabelRes = R.string.widgets_team_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.preview_team_small,
        accentColor = 0xFFFF8000,
        primaryText = "MCL",
        secondaryText = "Team",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "team-medium",
        kindLabelRes = R.string.widgets_team_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.preview_team_medium,
        accentColor = 0xFFE80020,
        primaryText = "Ferrari",
        secondaryText = "P2  126 PTS",
        tertiaryText = "Leclerc / Hamilton",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "team-large",
        kindLabelRes = R.string.widgets_team_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.preview_team_large,
        accentColor = 0xFFE80020,
        primaryText = "Ferrari",
        secondaryText = "P2  126 PTS",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "team-snapshot-small",
        kindLabelRes = R.string.widgets_team_snapshot_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.preview_favorite_team_snapshot_small,
        accentColor = 0xFFFF7700,
        primaryText = "#1",
        secondaryText = "148 PTS"
    ),
    WidgetPreviewItem(
        id = "team-snapshot-medium",
        kindLabelRes = R.string.widgets_team_snapshot_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.preview_favorite_team_snapshot_medium,
        accentColor = 0xFFFF7700,
        primaryText = "McLaren",
        secondaryText = "MCL39",
        tertiaryText = "Norris / Piastri"
    ),
    WidgetPreviewItem(
        id = "team-snapshot-large",
        kindLabelRes = R.string.widgets_team_snapshot_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.preview_favorite_team_snapshot_large,
        accentColor = 0xFFFF7700,
        primaryText = "McLaren",
        secondaryText = "MCL39",
        tertiaryText = "Constructors Standings"
    ),
    WidgetPreviewItem(
        id = "team-classic-small",
        kindLabelRes = R.string.widget_gallery_team_title,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.widget_preview_team_free_1,
        accentColor = 0xFF00D2BE,
        primaryText = "Mercedes",
        secondaryText = "P03  229 PTS"
    ),
    WidgetPreviewItem(
        id = "team-classic-medium",
        kindLabelRes = R.string.widget_gallery_team_title,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.widget_preview_team_free_2,
        accentColor = 0xFF00D2BE,
        primaryText = "Mercedes",
        secondaryText = "P04  332 PTS",
        tertiaryText = "VER / HAD"
    ),
    WidgetPreviewItem(
        id = "team-classic-large",
        kindLabelRes = R.string.widget_gallery_team_title,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.widget_preview_team_free_2,
        accentColor = 0xFF00D2BE,
        primaryText = "Mercedes",
        secondaryText = "P04  332 PTS",
        tertiaryText = "Constructors Standings"
    ),
    WidgetPreviewItem(
        id = "news-small",
        kindLabelRes = R.string.widgets_news_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.widget_logo,
        accentColor = 0xFFE40E2A,
        primaryText = "F1 News",
        secondaryText = "Formula1.com"
    ),
    WidgetPreviewItem(
        id = "news-medium",
        kindLabelRes = R.string.widgets_news_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.widget_logo,
        accentColor = 0xFFE40E2A,
        primaryText = "F1 News",
        secondaryText = "Latest Headlines"
    ),
    WidgetPreviewItem(
        id = "news-large",
        kindLabelRes = R.string.widgets_news_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.widget_logo,
        accentColor = 0xFFE40E2A,
        primaryText = "F1 News",
        secondaryText = "Top 5 Headlines"
    ),
    WidgetPreviewItem(
        id = "race-scenery-small",
        kindLabelRes = R.string.widgets_race_scenery,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.preview_race_scenery_small,
        accentColor = 0xFFE10600,
        primaryText = "Shanghai",
        secondaryText = "Race",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "race-scenery-medium",
        kindLabelRes = R.string.widgets_race_scenery_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.preview_race_scenery_medium,
        accentColor = 0xFFE10600,
        primaryText = "Shanghai",
        secondaryText = "Race",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "race-scenery-large",
        kindLabelRes = R.string.widgets_race_scenery_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.preview_race_scenery_large,
        accentColor = 0xFFE10600,
        primaryText = "United Kingdom",
        secondaryText = "Race",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "classic-schedule-small",
        kindLabelRes = R.string.widgets_classic_schedule_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.track_shanghai,
        accentColor = 0xFF810A18,
        primaryText = "Shanghai",
        secondaryText = "Chinese Grand Prix",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "classic-schedule-medium",
        kindLabelRes = R.string.widgets_classic_schedule_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.track_shanghai,
        accentColor = 0xFF810A18,
        primaryText = "Shanghai",
        secondaryText = "Chinese Grand Prix",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "classic-schedule-large",
        kindLabelRes = R.string.widgets_classic_schedule_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.track_shanghai,
        accentColor = 0xFF810A18,
        primaryText = "Shanghai",
        secondaryText = "Chinese Grand Prix",
        requiresMembership = true
    ),
    // Circuit name, dates and flag come from resources for this preview.
    WidgetPreviewItem(
        "race-track-small",
        R.string.widgets_race_weekend_track,
        WidgetPreviewSize.Small,
        R.drawable.widget_track_shanghai,
        0xFFE10600,
        "China",
        "Apr 17-19",
        null,
        R.string.widgets_preview_china_circuit,
        R.string.widgets_preview_china_dates,
        R.drawable.flag_china
    ),
    WidgetPreviewItem(
        id = "race-schedule-medium",
        kindLabelRes = R.string.widgets_race_track_schedule_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.widget_track_silverstone,
        accentColor = 0xFF315E8A,
        primaryText = "Silverstone",
        secondaryText = "FP1  FP2  FP3",
        tertiaryText = "Qualifying / Race"
    ),
    WidgetPreviewItem(
        id = "race-large",
        kindLabelRes = R.string.widgets_race_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.widget_track_miami,
        accentColor = 0xFF2CC6D7,
        primaryText = "Miami",
        secondaryText = "Full weekend",
        tertiaryText = "FP1  Sprint  Qualifying  Race"
    ),
    WidgetPreviewItem(
        id = "race-hero-small",
        kindLabelRes = R.string.widgets_race_hero_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.preview_race_hero_small,
        accentColor = 0xFFE10600,
        primaryText = "Monaco GP",
        secondaryText = "14 DAY  08 HRS",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "race-hero-medium",
        kindLabelRes = R.string.widgets_race_hero_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.preview_race_hero_medium,
        accentColor = 0xFFE10600,
        primaryText = "Monaco GP",
        secondaryText = "14 DAY  08 HRS",
        tertiaryText = "Race Hero",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "race-countdown-small",
        kindLabelRes = R.string.widgets_race_countdown_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.widget_track_miami,
        accentColor = 0xFF2CC6D7,
        primaryText = "06:12",
        secondaryText = "LIVE"
    ),
    WidgetPreviewItem(
        id = "race-countdown-medium",
        kindLabelRes = R.string.widgets_race_countdown_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.widget_track_baku,
        accentColor = 0xFF18A7C7,
        primaryText = "Baku GP",
        secondaryText = "14 DAY  08 HRS",
        tertiaryText = "Next race",
        flagRes = R.drawable.flag_azerbaijan
    ),
    WidgetPreviewItem(
        id = "race-countdown-large",
        kindLabelRes = R.string.widgets_race_countdown_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.widget_track_baku,
        accentColor = 0xFF18A7C7,
        primaryText = "Baku GP",
        secondaryText = "14 DAY  08 HRS",
        tertiaryText = "Next race",
        flagRes = R.drawable.flag_azerbaijan
    ),
    WidgetPreviewItem(
        id = "season-progress-snapshot-small",
        kindLabelRes = R.string.widgets_season_progress_snapshot_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.widget_progress,
        accentColor = 0xFF5A04DB,
        primaryText = "76%",
        secondaryText = "19/25 races"
    ),
    WidgetPreviewItem(
        id = "season-progress-medium",
        kindLabelRes = R.string.widgets_progress_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.widget_progress,
        accentColor = 0xFF58D68D,
        primaryText = "31%",
        secondaryText = "8/24 races",
        tertiaryText = "Season Progress"
    ),
    WidgetPreviewItem(
        id = "season-progress-bar-small",
        kindLabelRes = R.string.widgets_season_progress_bar_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.preview_season_progress_bar_small,
        accentColor = 0xFF32FF8B,
        primaryText = "09%",
        secondaryText = "2/22 GP",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "season-progress-bar-medium",
        kindLabelRes = R.string.widgets_season_progress_bar_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.preview_season_progress_bar_medium,
        accentColor = 0xFF32FF8B,
        primaryText = "09%",
        secondaryText = "2/22 GP",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "race-session-medium",
        kindLabelRes = R.string.widgets_race_agenda_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.widget_track_monaco,
        accentColor = 0xFFE10600,
        primaryText = "Monaco GP",
        secondaryText = "Race starts 21:00",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "race-future-large",
        kindLabelRes = R.string.widgets_race_future_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.widget_track_shanghai,
        accentColor = 0xFFE10600,
        primaryText = "China GP",
        secondaryText = "14 DAY  08 HRS",
        tertiaryText = "Next: Japan GP / Miami GP",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "team-driver-small",
        kindLabelRes = R.string.widgets_team_driver_small,
        size = WidgetPreviewSize.Small,
        imageRes = R.drawable.team_ferrari_logo,
        accentColor = 0xFFE80020,
        primaryText = "LEC",
        secondaryText = "HAM",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-ranking-medium",
        kindLabelRes = R.string.widgets_driver_ranking_medium,
        size = WidgetPreviewSize.Medium,
        imageRes = R.drawable.driver_charles_leclerc,
        accentColor = 0xFFE80020,
        primaryText = "Leclerc",
        secondaryText = "P1  NOR\nP2  LEC\nP3  PIA",
        tertiaryText = "Driver Ranking",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "driver-large",
        kindLabelRes = R.string.widgets_driver_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.driver_max_verstappen,
        accentColor = 0xFF1E5BC6,
        primaryText = "Verstappen",
        secondaryText = "P1  102 PTS",
        tertiaryText = "Wins 3  Podiums 4  Poles 4",
        requiresMembership = true
    ),
    WidgetPreviewItem(
        id = "season-schedule-large",
        kindLabelRes = R.string.widgets_season_schedule_large,
        size = WidgetPreviewSize.Large,
        imageRes = R.drawable.widget_progress,
        accentColor = 0xFFE10600,
        primaryText = "Canada GP",
        secondaryText = "Practice 1",
        tertiaryText = "4/22 races completed",
        requiresMembership = true
    )
)

/**
 * Removes the last six catalogue entries, leaving 53 items in their original order. The removed
 * entries can still be reached through their own accessors, which search the unfiltered list.
 */
fun widgetGalleryItems(): List<WidgetPreviewItem> =
    widgetPreviewItems().filterNot {
        // Each comparison is exact and case-sensitive. An id here that matches no entry removes
        // nothing and raises no error, so a misspelt id leaves its item in the gallery.
        it.id == "race-session-medium" ||
            it.id == "race-future-large" ||
            it.id == "team-driver-small" ||
            it.id == "driver-ranking-medium" ||
            it.id == "driver-large" ||
            it.id == "season-schedule-large"
    }

/**
 * Delegates to the race-schedule-medium lookup. Removing or renaming that entry makes this call
 * throw NoSuchElementException instead of returning a fallback.
 */
fun defaultHomeWidgetItem(): WidgetPreviewItem = raceTrackScheduleMediumWidgetItem()

/**
 * Passes the item's own requiresMembership flag through to shouldGateWidgetTheme, so items and
 * themes are gated by one rule.
 */
fun WidgetPreviewItem.shouldGateForMembership(isMember: Boolean): Boolean =
    shouldGateWidgetTheme(
        requiresMembership = requiresMembership,
        isMember = isMember
    )

/**
 * Gates only a membership-only item shown to a non-member. For example, (true, false) gives true,
 * (true, true) gives false, and requiresMembership false gives false for either member value.
 */
fun shouldGateWidgetTheme(requiresMembership: Boolean, isMember: Boolean): Boolean =
    requiresMembership && !isMember

/**
 * Looks up the catalogue by exact id. first throws NoSuchElementException if the id is missing, so
 * renaming an entry also needs a change here. This is the entry whose circuit, dates and flag come
 * from resources.
 */
fun raceTrackSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-track-small" }

/**
 * Unlike the medium and large countdowns, which show a Baku countdown with a flag, this small
 * entry carries "06:12" and "LIVE" over the Miami track image.
 */
fun raceCountdownSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-countdown-small" }

/**
 * This entry sets requiresMembership = true, so shouldGateForMembership(false) on the result
 * returns true.
 */
fun raceHeroSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-hero-small" }

/**
 * Each call builds a new catalogue, so two calls return separate instances of this entry rather
 * than one shared object.
 */
fun raceHeroMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-hero-medium" }

fun raceScheduleGraffitiWidgetItem(size: WidgetPreviewSize): WidgetPreviewItem {
    val idSuffix = when (size) {
        WidgetPreviewSize.Small -> "small"
        WidgetPreviewSize.Medium -> "medium"
        WidgetPreviewSize.Large -> "large"
    }
    return WidgetPreviewItem(
        id = "${RACE_SCHEDULE_GRAFFITI_ID_PREFIX}$idSuffix",
        kindLabelRes = R.string.widgets_schedule_graffiti,
        size = size,
        imageRes = R.drawable.track_red_bull_ring_1x,
        accentColor = 0xFF810A18,
        primaryText = "",
        secondaryText = "",
        requiresMembership = ScheduleWidgetTheme.GRAFFITI.requiresMembership
    )
}

/**
 * The small and medium scenery entries share the Shanghai sample text but use different
 * size-specific preview drawables.
 */
fun raceScenerySmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-scenery-small" }

/**
 * Uses its own medium label resource, while the small scenery entry uses the unsuffixed
 * widgets_race_scenery label.
 */
fun raceSceneryMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-scenery-medium" }

/**
 * Of the three scenery sizes, only this one has United Kingdom as its primary text.
 */
fun raceSceneryLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-scenery-large" }

/**
 * The medium and large countdown entries differ only in id, label and size. Both set flagRes to
 * the Azerbaijan flag drawable.
 */
fun raceCountdownMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-countdown-medium" }

/**
 * Of the three countdown entries, this large one and the medium one are the two that pass a
 * flagRes argument.
 */
fun raceCountdownLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-countdown-large" }

/**
 * defaultHomeWidgetItem delegates here, so a change to the race-schedule-medium entry also changes
 * the default home widget.
 */
fun raceTrackScheduleMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-schedule-medium" }

/**
 * The tertiary text lists the weekend's sessions separated by double spaces, not newlines.
 */
fun raceLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-large" }

/**
 * Returns an entry even though the gallery filters season-schedule-large out, because the search
 * runs over the unfiltered catalogue.
 */
fun seasonScheduleLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "season-schedule-large" }

/**
 * "76%" and "19/25 races" are fixed literals; the percentage is not computed from the count here.
 */
fun seasonProgressSnapshotSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "season-progress-snapshot-small" }

/**
 * Shares the widget_progress drawable with the snapshot entry but uses a different accent colour
 * and its own sample figures.
 */
fun seasonProgressMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "season-progress-medium" }

/**
 * Not in the gallery but still found here. Its secondary text gives a race start time instead of a
 * countdown.
 */
fun raceSessionMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-session-medium" }

/**
 * Gated for non-members and kept out of the gallery. The tertiary text names the two following
 * races joined by a slash.
 */
fun raceFutureLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "race-future-large" }

/**
 * The secondary text packs position and points into one string separated by two spaces, as in "P4
 * 65 PTS".
 */
fun driverStatsMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-stats-medium" }

/**
 * Unlike the stats entry, the secondary text gives points without a position.
 */
fun driverMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-medium" }

/**
 * Primary text is a three-letter driver code and secondary text is the team name.
 */
fun driverSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-small" }

/**
 * This is the first catalogue entry and is not filtered, so it is also the first gallery item.
 */
fun driverHeroSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-hero-small" }

/**
 * Uses a head-shot drawable and writes points as "102 Pts" in mixed case, while most other entries
 * use upper-case PTS.
 */
fun driverSnapshotSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-snapshot-small" }

/**
 * The medium snapshot shows points only, while the large one prefixes a zero-padded position such
 * as P08.
 */
fun driverSnapshotMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-snapshot-medium" }

/**
 * Shares its head image and accent colour with the medium snapshot; only id, label, size and
 * secondary text differ.
 */
fun driverSnapshotLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-snapshot-large" }

/**
 * The tertiary text holds two driver names joined by a slash.
 */
fun teamMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-medium" }

/**
 * Unlike the medium team entry, this one passes no tertiary text.
 */
fun teamLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-large" }

/**
 * Uses a three-letter team code as primary text and the word Team as secondary text.
 */
fun teamSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-small" }

/**
 * The primary text is a rank "#1" rather than a name. None of the three team snapshot entries
 * passes a requiresMembership argument.
 */
fun teamSnapshotSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-snapshot-small" }

/**
 * The secondary text carries a car designation instead of points.
 */
fun teamSnapshotMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-snapshot-medium" }

/**
 * The tertiary text names the standings table instead of the drivers shown by the medium snapshot.
 */
fun teamSnapshotLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-snapshot-large" }

/**
 * All three classic team entries use the widget_gallery_team_title label, so the label cannot tell
 * their sizes apart; only the id and size can.
 */
fun teamClassicSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-classic-small" }

/**
 * The medium and large classic entries reuse the same preview drawable and the same points line.
 */
fun teamClassicMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-classic-medium" }

/**
 * The tertiary text is a standings caption, where the medium classic entry lists driver codes.
 */
fun teamClassicLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-classic-large" }

/**
 * Kept out of the gallery. The primary and secondary text hold two driver codes, shown over a team
 * logo image.
 */
fun teamDriverSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-driver-small" }

/**
 * All three signature entries use the same signature drawable, text and accent, and differ only in
 * id, label and size.
 */
fun driverSignatureSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-signature-small" }

fun driverSignatureMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-signature-medium" }

/**
 * Like every lookup here, this rebuilds all 59 entries before searching, so the cost grows with
 * the catalogue on every call.
 */
fun driverSignatureLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-signature-large" }

/**
 * The small flame entry uses a different driver code and standing than its medium and large
 * siblings.
 */
fun driverFlameSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-flame-small" }

/**
 * The medium and large flame entries share text and accent, but each has its own size-specific
 * preview drawable.
 */
fun driverFlameMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-flame-medium" }

fun driverFlameLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-flame-large" }

/**
 * The plain battle entry and the helmet entry at medium size have the same image and text; only id
 * and label tell them apart.
 */
fun teamBattleMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-battle-medium" }

fun teamBattleLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-battle-large" }

/**
 * Because its image and text match the plain medium battle entry, only this id selects the helmet
 * variant.
 */
fun teamBattleHelmetMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-battle-helmet-medium" }

/**
 * Shares the large battle preview drawable and sample text with teamBattleLargeWidgetItem.
 */
fun teamBattleHelmetLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "team-battle-helmet-large" }

/**
 * Despite the extra-large id, its size is WidgetPreviewSize.Large, since the exhaustive size
 * switch in this file has only Small, Medium and Large.
 */
fun myTeamExtraLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "my-team-extra-large" }

/**
 * The secondary text holds three ranking rows separated by newline characters, not a single line.
 */
fun driverRankingMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-ranking-medium" }

/**
 * Kept out of the gallery. The tertiary line lists wins, podiums and poles in one string.
 */
fun driverLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-large" }

/**
 * The third catalogue entry, and it stays in the gallery.
 */
fun driverStandingsLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-standings-large" }

fun driverChartLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-chart-large" }

/**
 * The three overview entries share image, text and accent colour, and none passes a
 * requiresMembership argument.
 */
fun driverOverviewSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-overview-small" }

/**
 * Apart from id, label and size, the medium overview is identical to the small one.
 */
fun driverOverviewMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-overview-medium" }

fun driverOverviewLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "driver-overview-large" }

/**
 * The classic schedule entries use the track_shanghai drawable, while other Shanghai entries use
 * widget_track_shanghai.
 */
fun classicScheduleSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "classic-schedule-small" }

fun classicScheduleMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "classic-schedule-medium" }

/**
 * Like its small and medium siblings, this entry sets requiresMembership = true.
 */
fun classicScheduleLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "classic-schedule-large" }

/**
 * The progress bar entries show a zero-padded percentage such as "09%" beside a count like "2/22
 * GP".
 */
fun seasonProgressBarSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "season-progress-bar-small" }

/**
 * The catalogue has only small and medium progress bar entries, so there is no large lookup to
 * pair with this one.
 */
fun seasonProgressBarMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "season-progress-bar-medium" }

/**
 * The three news entries share widget_logo and one accent colour; only the secondary caption and
 * size differ.
 */
fun newsSmallWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "news-small" }

fun newsMediumWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "news-medium" }

/**
 * Last of the lookups. None of the news entries passes a requiresMembership argument.
 */
fun newsLargeWidgetItem(): WidgetPreviewItem =
    widgetPreviewItems().first { it.id == "news-large" }

/**
 * Keeps the low 32 bits, so the ARGB bit pattern is unchanged even though the sign flips. For
 * example, 0xFFE10600L (4292937216) becomes the Int -2030080.
 */
fun Long.toWidgetColorInt(): Int = this.toInt()

/**
 * Parses a "#RRGGBB" or "#AARRGGBB" string into an ARGB Long and falls back to 0xFFE10600 on null,
 * blank, wrong-length or unparsable input. For example, "#1E5BC6" gives 0xFF1E5BC6, "80FF8000"
 * keeps its alpha as 0x80FF8000, "#FFF" falls back because of its length, and "GG0000" falls back
 * when parsing fails.
 */
fun String?.colorHexToWidgetLong(): Long {
    val hex = this
    // After this null-or-blank check, hex is smart-cast to a non-null String for the steps below.
    if (hex.isNullOrBlank()) return 0xFFE10600
    // Whitespace is trimmed before one leading '#' is removed, so " #1E5BC6 " works, but
    // "##1E5BC6" keeps a '#' and fails the length check.
    val clean = hex.trim().removePrefix("#")
    if (clean.length != 6 && clean.length != 8) return 0xFFE10600
    // runCatching turns the parse exception on non-hex characters into the same red fallback used
    // by the earlier checks.
    return runCatching {
        // Parsing into a Long lets eight hex digits up to 0xFFFFFFFF fit without overflow, which
        // an Int parse could not hold.
        val value = clean.toLong(16)
        // Six-digit colours get a fully opaque alpha channel.
        if (clean.length == 6) value or 0xFF000000 else value
    }.getOrDefault(0xFFE10600)
}
