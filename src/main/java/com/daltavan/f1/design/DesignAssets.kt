/*
 * Maps circuit, country, driver and team identifiers to drawable resource ids in the app's own
 * package. Each lookup asks F1EntityCatalog for candidate resource names, may reshape that list
 * with suffixes, variants or filters, and returns the id of the first name that resolves through
 * the private Context.resourceId helper. Most lookups return null when nothing resolves, while
 * driver portrait lookups fall back to a placeholder drawable and the live team car falls back to
 * a fixed drawable. Nothing is cached, so every call searches again.
 */
package com.daltavan.f1.design

import android.content.Context
import com.daltavan.f1.R

/** App-owned resources only. */
object DesignAssets {
    fun trackResourceId(context: Context, circuitId: String?, circuitName: String?, raceName: String? = null, countryName: String? = null): Int? =
        F1EntityCatalog.trackResourceNameCandidates(circuitId, circuitName, raceName, countryName)
            .firstNotNullOfOrNull { context.resourceId(it) }

    /**
     * Each base name is tried first with "_1x" and then plain, so candidates [a, b] become [a_1x,
     * a, b_1x, b]; distinct drops repeats when the catalog already lists a variant.
     */
    fun track1xResourceId(context: Context, circuitId: String?, circuitName: String?, raceName: String? = null, countryName: String? = null): Int? =
        F1EntityCatalog.trackResourceNameCandidates(circuitId, circuitName, raceName, countryName)
            .flatMap { base -> listOf("${base}_1x", base) }
            .distinct()
            .firstNotNullOfOrNull { context.resourceId(it) }

    /**
     * replaceFirst rewrites only the first "track_", so a base "track_x" tries "widget_track_x"
     * before "track_x"; a base without that prefix appears twice and distinct collapses it.
     */
    fun widgetTrackResourceId(context: Context, circuitId: String?, circuitName: String?, raceName: String? = null, countryName: String? = null): Int? =
        F1EntityCatalog.trackResourceNameCandidates(circuitId, circuitName, raceName, countryName)
            .flatMap { base -> listOf(base.replaceFirst("track_", "widget_track_"), base) }
            .distinct()
            .firstNotNullOfOrNull { context.resourceId(it) }

    /**
     * Names that already start with "widget_track_" are dropped so only the plain track drawables
     * can match.
     */
    fun classicTrackResourceId(context: Context, circuitId: String?, circuitName: String?, raceName: String? = null, countryName: String? = null): Int? =
        F1EntityCatalog.trackResourceNameCandidates(circuitId, circuitName, raceName, countryName)
            .filterNot { it.startsWith("widget_track_") }
            .distinct()
            .firstNotNullOfOrNull { context.resourceId(it) }

    fun countryFlagResourceId(context: Context, countryName: String?, countryCode: String? = null): Int? =
        F1EntityCatalog.flagResourceNameCandidates(countryName, countryCode)
            .firstNotNullOfOrNull { context.resourceId(it) }

    /**
     * If no candidate resolves, the "driver_unknow" placeholder is used; if that drawable is
     * absent too, the result is null.
     */
    fun driverResourceId(context: Context, driverId: String?, driverName: String?): Int? =
        F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, null)
            .firstNotNullOfOrNull { context.resourceId(it) }
            ?: context.resourceId("driver_unknow")

    /**
     * Resolves exactly as driverResourceId does.
     */
    fun driverBaseResourceId(context: Context, driverId: String?, driverName: String?): Int? =
        F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, null)
            .firstNotNullOfOrNull { context.resourceId(it) }
            ?: context.resourceId("driver_unknow")

    /**
     * The catalog builds the names with the "_1" suffix, and the fallback placeholder carries the
     * same suffix.
     */
    fun driverDetailResourceId(context: Context, driverId: String?, driverName: String?): Int? =
        F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, null, suffix = "_1")
            .firstNotNullOfOrNull { context.resourceId(it) }
            ?: context.resourceId("driver_unknow_1")

    fun driverDetailResourceId03(context: Context, driverId: String?, driverName: String?): Int? =
        F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, null, suffix = "_03")
            .firstNotNullOfOrNull { context.resourceId(it) }
            ?: context.resourceId("driver_unknow_03")

    /**
     * When no "_1" candidate resolves, this delegates to driverDetailResourceId, which repeats the
     * same search and so ends at the "driver_unknow_1" placeholder or null.
     */
    fun driverWidget1ResourceId(context: Context, driverId: String?, driverName: String?): Int? =
        F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, null, suffix = "_1")
            .firstNotNullOfOrNull { context.resourceId(it) }
            ?: driverDetailResourceId(context, driverId, driverName)

    /**
     * The placeholder id is looked up first, then both placeholder spellings are filtered out of
     * the candidates, and takeIf rejects a match equal to the placeholder id. A real portrait
     * therefore always wins over the placeholder, which appears only as the final fallback, and
     * the result is null only when the placeholder drawable is missing as well.
     */
    fun driverHalfBodyResourceId(context: Context, driverId: String?, driverName: String?, driverCode: String? = null): Int? =
        context.resourceId("driver_unknow_1").let { unknown ->
            F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, driverCode, suffix = "_1")
                .filterNot { it == "driver_unknow_1" || it == "driver_unknown_1" }
                .firstNotNullOfOrNull { context.resourceId(it) }
                ?.takeIf { it != unknown }
                ?: unknown
        }

    /**
     * Same scheme as driverHalfBodyResourceId, using the "_03" suffix and its placeholder.
     */
    fun driverThumbnailResourceId(context: Context, driverId: String?, driverName: String?, driverCode: String? = null): Int? =
        context.resourceId("driver_unknow_03").let { unknown ->
            F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, driverCode, suffix = "_03")
                .filterNot { it == "driver_unknow_03" || it == "driver_unknown_03" }
                .firstNotNullOfOrNull { context.resourceId(it) }
                ?.takeIf { it != unknown }
                ?: unknown
        }

    /**
     * Unlike driverHalfBodyResourceId, placeholder names are not filtered, so a placeholder can be
     * returned from the candidate list itself.
     */
    fun driverPickerResourceId(context: Context, driverId: String?, driverName: String?, driverCode: String? = null): Int? =
        F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, driverCode, suffix = "_1")
            .firstNotNullOfOrNull { context.resourceId(it) }
            ?: context.resourceId("driver_unknow_1")

    fun driverHeroDetailResourceId(context: Context, driverId: String?, driverName: String?, driverCode: String? = null): Int? =
        driverHalfBodyResourceId(context, driverId, driverName, driverCode)

    /**
     * The catalog builds names with the "driver_number_" prefix; there is no fallback, so a
     * missing drawable gives null.
     */
    fun driverNumberResourceId(context: Context, driverId: String?, driverName: String?, driverCode: String?): Int? =
        F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, driverCode, prefix = "driver_number_")
            .firstNotNullOfOrNull { context.resourceId(it) }

    /**
     * "_sign" is appended after the catalog has built the names, rather than passed as its suffix
     * parameter.
     */
    fun driverSignatureResourceId(context: Context, driverId: String?, driverName: String?, driverCode: String?): Int? =
        F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, driverCode)
            .map { "${it}_sign" }
            .firstNotNullOfOrNull { context.resourceId(it) }

    fun driverHeadResourceId(context: Context, driverId: String?, driverName: String?, driverCode: String?): Int? =
        F1EntityCatalog.driverResourceNameCandidates(driverId, driverName, driverCode, suffix = "_head")
            .firstNotNullOfOrNull { context.resourceId(it) }

    /**
     * Each entry is a pattern with a %s slot, handed to the catalog together with the team id and
     * name.
     */
    fun teamLogoResourceId(context: Context, teamId: String?, teamName: String?): Int? =
        teamResourceId(context, teamId, teamName, listOf("team_%s_logo", "team_%s"))

    fun teamTabLogoResourceId(context: Context, teamId: String?, teamName: String?): Int? =
        teamResourceId(context, teamId, teamName, listOf("team_tab_%s"))

    fun teamIconResourceId(context: Context, teamId: String?, teamName: String?): Int? =
        teamResourceId(context, teamId, teamName, listOf("team_%s", "team_%s_logo"))

    fun teamWidgetCarResourceId(context: Context, teamId: String?, teamName: String?): Int? =
        teamResourceId(context, teamId, teamName, listOf("team_widget_%s", "team_hero_%s"))

    fun teamFlameCarResourceId(context: Context, teamId: String?, teamName: String?): Int? =
        teamResourceId(context, teamId, teamName, listOf("team_flame_car_%s", "team_widget_%s"))

    fun teamHeroResourceId(context: Context, teamId: String?, teamName: String?, preferDetailVariant: Boolean = false): Int? =
        teamResourceId(context, teamId, teamName, listOf("team_hero_%s", "team_widget_%s"))

    fun teamHeroSideResourceId(context: Context, teamId: String?, teamName: String?): Int? =
        teamResourceId(context, teamId, teamName, listOf("team_hero_%s", "team_widget_%s"))

    fun teamHeroBannerResourceId(context: Context, teamId: String?, teamName: String?): Int? =
        teamResourceId(context, teamId, teamName, listOf("team_hero_%s", "team_widget_%s"))

    /**
     * The return type is non-null: when no pattern resolves, the drawable referenced directly
     * through R is returned.
     */
    fun teamHeroLiveCarResourceId(context: Context, teamId: String?, teamName: String? = null): Int =
        teamResourceId(context, teamId, teamName, listOf("team_hero_%s_04", "team_hero_%s", "team_widget_%s"))
            ?: R.drawable.team_hero_red_bull_04

    /**
     * Shared by every team lookup; only the pattern list differs between them.
     */
    private fun teamResourceId(context: Context, teamId: String?, teamName: String?, prefixes: List<String>): Int? =
        F1EntityCatalog.teamResourceNameCandidates(teamId, teamName, prefixes)
            .firstNotNullOfOrNull { context.resourceId(it) }

    private fun Context.resourceId(name: String): Int? {
        // getIdentifier returns 0 when this package has no drawable with that name.
        val id = resources.getIdentifier(name, "drawable", packageName)
        // Turning 0 into null lets firstNotNullOfOrNull skip to the next candidate.
        return id.takeIf { it != 0 }
    }

}
