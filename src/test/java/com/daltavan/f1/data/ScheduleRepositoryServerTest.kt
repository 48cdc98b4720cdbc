/*
 * Checks ScheduleRepository against the test server by rebuilding the expected answers directly
 * from the server's meetings data file. The season's meetings are filtered and sorted by round.
 * The repository's schedule must list the same meeting ids in that order, and the cached copy must
 * equal the fresh one. Finished meetings are those with a Race session whose end has passed. They
 * must come back newest first with three podium entries each, and the last round's detail must
 * report its round and a positive circuit length.
 */
package com.daltavan.f1.data

import android.app.Application
import com.daltavan.f1.data.repository.ScheduleRepository
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScheduleRepositoryServerTest {
    init { ServerTestSupport.start() }

    @Test
    fun seasonScheduleFinishedRacesAndDetailFollowTheData() = runBlocking {
        val meetings = ServerTestSupport.dataFile("meetings.json").map { it.jsonObject }
            .filter { it["season_year"]!!.jsonPrimitive.int == 2026 }
            .sortedBy { it["round"]!!.jsonPrimitive.int }
        // Which meetings count as finished depends on the wall clock, so this list and the
        // expected finished schedule grow as race end times pass.
        val finished = meetings.filter { m ->
            m["sessions"]!!.jsonArray.map { it.jsonObject }.any {
                it["session_type"]!!.jsonPrimitive.content == "Race" && Instant.parse(it["date_end"]!!.jsonPrimitive.content) < Instant.now()
            }
        }
        val repository = ScheduleRepository(RuntimeEnvironment.getApplication(), enableLocalCache = true)

        val schedule = repository.loadRaceSchedule(year = 2026, localeKey = "en")
        assertEquals(meetings.map { it["id"]!!.jsonPrimitive.int }, schedule.map { it.meetingId })
        // Runs after loadRaceSchedule with the local cache on, because the cached schedule
        // compared here is expected to be the one that load left behind.
        assertEquals(schedule, repository.loadCachedRaceSchedule(year = 2026, localeKey = "en"))

        val done = repository.loadFinishedRaceSchedule(year = 2026, localeKey = "en")
        // reversed() turns round order into newest first: with finished rounds 1, 2 and 3, the
        // expected ids are those of rounds 3, 2 and 1.
        assertEquals(finished.map { it["id"]!!.jsonPrimitive.int }.reversed(), done.map { it.meetingId })
        assertTrue(done.all { it.podiumPreview.size == 3 })

        val last = meetings.last()["id"]!!.jsonPrimitive.int
        val detail = repository.loadRaceDetail(last, "en")
        // The last meeting in round order must carry a round equal to the number of the season's
        // meetings, so the data's rounds run from 1 to N without gaps.
        assertEquals(meetings.size, detail.race.round)
        assertTrue((detail.race.circuitLengthKm ?: 0.0) > 0.0)
    }
}
