/*
 * Checks lookups in F1EntityCatalog, DesignAssets and resolveStandingsTabIcon against the app's
 * real resources under Robolectric. Session names must map to their own localized display names
 * and aliases must resolve, while a blank name falls back to the given type. Driver, track and
 * driver-number drawables must resolve to the resource entry named after that entity. An unknown
 * constructor falls back to the generic standings drawable, and circuits map to their hero theme.
 */
package com.daltavan.f1.design

import android.app.Application
import com.daltavan.f1.R
import com.daltavan.f1.feature.standings.StandingsMode
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class F1EntityCatalogTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun sessionNamesResolveToTheirOwnSession() {
        assertEquals("Practice 2", F1EntityCatalog.sessionDisplayName("Practice 2", "practice", "en", "Session"))
        // With a null type the name alone decides, and the zh locale gives the Chinese label with
        // the session number kept.
        assertEquals("练习赛 3", F1EntityCatalog.sessionDisplayName("Practice 3", null, "zh", "Session"))
        assertEquals("Sprint Qualifying", F1EntityCatalog.sessionDisplayName("Sprint Shootout", null, "en", "Session"))
        // A blank name is no alias of Practice 1: the type is used instead.
        assertEquals("Race", F1EntityCatalog.sessionDisplayName("", "Race", "en", "Session"))
    }

    @Test
    fun teamNamesAreNotSpacedOut() {
        assertEquals("Ferrari", F1EntityCatalog.sanitizedRankingDisplayText("Ferrari"))
    }

    @Test
    fun driverAndTrackDrawablesResolveToTheirOwnResources() {
        val driverId = DesignAssets.driverDetailResourceId(context, "hamilton", "Lewis Hamilton")!!
        // Comparing entry names rather than raw ids checks that the lookup picked this driver's
        // own drawable, not merely some existing one.
        assertEquals("driver_lewis_hamilton_1", context.resources.getResourceEntryName(driverId))
        val trackId = DesignAssets.trackResourceId(context, "suzuka", "Suzuka Circuit")!!
        assertEquals("track_suzuka", context.resources.getResourceEntryName(trackId))
    }

    @Test
    fun standingsTabIconUsesTheFavouriteDriverNumberOrFallsBack() {
        val icon = resolveStandingsTabIcon(context, StandingsMode.Drivers, "max_verstappen", null)
        assertEquals("driver_number_max_verstappen", context.resources.getResourceEntryName(icon.resourceId))
        // An unknown team id must still give an icon, namely R.drawable.standing, rather than
        // none.
        val fallback = resolveStandingsTabIcon(context, StandingsMode.Constructors, null, "no_such_team")
        assertEquals(R.drawable.standing, fallback.resourceId)
    }

    @Test
    fun suzukaKeepsTheJapanCircuitTheme() {
        assertEquals(F1EntityCatalog.CircuitHeroThemeType.Japan, F1EntityCatalog.circuitHeroThemeType("suzuka", "Suzuka Circuit"))
        // Yas Marina is a second circuit showing that a different circuit gets a different theme.
        assertEquals(F1EntityCatalog.CircuitHeroThemeType.Green, F1EntityCatalog.circuitHeroThemeType("yas_marina", "Yas Marina Circuit"))
    }
}
