/*
 * Loads one driver's detail twice, once for a single season and once with no season. Career points
 * must exceed season points, and the career view must have no standing position. The season's
 * per-race points timeline must add up to the season total and count the season's DNFs.
 */
package com.daltavan.f1.data

import android.app.Application
import com.daltavan.f1.data.repository.StandingDetailRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StandingDetailRepositoryServerTest {
    init { ServerTestSupport.start() }

    @Test
    fun seasonAndCareerDetailAndSeasonPointsAgree() = runBlocking {
        val repository = StandingDetailRepository()
        val season = repository.loadDriverDetail("leclerc", seasonYear = 2026, localeKey = "en")
        val career = repository.loadDriverDetail("leclerc", seasonYear = null, localeKey = "en")
        assertTrue(career.points > season.points)
        assertNull(career.position)

        val timeline = repository.loadDriverSeasonPoints("leclerc", seasonYear = 2026, localeKey = "en")
        // Null totals count as 0.0, and the delta of 0.0 asks for an exact match between the
        // summed doubles and the season points.
        assertEquals(season.points, timeline.sumOf { it.totalPoints ?: 0.0 }, 0.0)
        // Only rounds whose race result has isStatus true are counted; a null raceResult counts as
        // none.
        assertEquals(season.dnfs, timeline.count { it.raceResult?.isStatus == true })
    }
}
