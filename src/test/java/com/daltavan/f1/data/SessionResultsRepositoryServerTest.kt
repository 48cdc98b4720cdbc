/*
 * Compares SessionResultsRepository with the Race session of meeting 1262 in the server's meetings
 * data file. The race results must keep the file's row order of driver ids and include at least
 * one DNF. The starting grid must list the same drivers sorted by each row's grid number.
 */
package com.daltavan.f1.data

import android.app.Application
import com.daltavan.f1.data.repository.SessionResultsRepository
import com.daltavan.f1.data.repository.SessionType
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
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionResultsRepositoryServerTest {
    init { ServerTestSupport.start() }

    @Test
    fun raceResultsAndStartingGridFollowTheData() = runBlocking {
        // first throws if the data file has no meeting 1262, and the same holds for a meeting
        // without a Race session on the next line.
        val meeting = ServerTestSupport.dataFile("meetings.json").map { it.jsonObject }.first { it["id"]!!.jsonPrimitive.int == 1262 }
        val race = meeting["sessions"]!!.jsonArray.map { it.jsonObject }.first { it["session_type"]!!.jsonPrimitive.content == "Race" }
        val rows = race["results"]!!.jsonArray.map { it.jsonObject }
        val repository = SessionResultsRepository()

        val snapshot = repository.loadMeetingResults(1262, "en")
        val raceResults = snapshot.sessions.first { it.session.normalizedType == SessionType.Race }.results
        // Order matters here: the repository must keep the rows in the file's finishing order
        // rather than re-sorting them.
        assertEquals(rows.map { it["driver_id"]!!.jsonPrimitive.content }, raceResults.map { it.driverId })
        assertTrue(raceResults.any { it.status == "DNF" })

        val grid = repository.loadStartingGrid(1262, localeKey = "en")
        // sortedBy is stable, so on the expected side any rows with equal grid numbers keep their
        // finishing order.
        assertEquals(rows.sortedBy { it["grid"]!!.jsonPrimitive.int }.map { it["driver_id"]!!.jsonPrimitive.content }, grid.rows.map { it.driverId })
    }
}
