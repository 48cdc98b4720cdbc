/*
 * Recomputes the season's driver totals from the server's data files and checks
 * StandingsRepository against them. Every session of the season that has already ended is scored
 * with the points table in scoring.json named after its lowercased session type. The top scorer
 * must lead the repository's standings with the same points. A second repository instance must
 * read back an equal snapshot from the local cache, and the favourite-driver card must honour its
 * limit of two recent races.
 */
package com.daltavan.f1.data

import android.app.Application
import com.daltavan.f1.data.repository.StandingsRepository
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StandingsRepositoryServerTest {
    init { ServerTestSupport.start() }

    @Test
    fun leaderIsTheDriverWhoseResultsSumHighestAndTheCacheServesWidgets() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val scoring = Json.parseToJsonElement(java.io.File(ServerTestSupport.server.dataDir, "scoring.json").readText()).jsonObject
        val sums = mutableMapOf<String, Double>()
        ServerTestSupport.dataFile("meetings.json").map { it.jsonObject }
            .filter { it["season_year"]!!.jsonPrimitive.int == 2026 }
            .flatMap { it["sessions"]!!.jsonArray.map { s -> s.jsonObject } }
            .filter { Instant.parse(it["date_end"]!!.jsonPrimitive.content) < Instant.now() }
            .forEach { session ->
                val table = scoring[session["session_type"]!!.jsonPrimitive.content.lowercase()]?.jsonArray ?: return@forEach
                // Points go by array index, so the row at index 0 takes the table's first value; a
                // session without results adds nothing.
                session["results"]?.jsonArray?.forEachIndexed { i, r ->
                    val row = r.jsonObject
                    // A row with no status counts as finished, and any status other than Finished
                    // earns 0.0 even at a scoring index.
                    val finished = row["status"]?.jsonPrimitive?.content.let { it == null || it == "Finished" }
                    // Places beyond the table's length get 0.0: with a three-entry table the
                    // fourth row scores nothing.
                    val points = if (finished) table.getOrNull(i)?.jsonPrimitive?.double ?: 0.0 else 0.0
                    sums.merge(row["driver_id"]!!.jsonPrimitive.content, points, Double::plus)
                }
            }
        // The !! fails if no session has been scored yet. On equal totals the first maximal entry
        // in the map's insertion order wins.
        val expected = sums.maxByOrNull { it.value }!!

        val snapshot = StandingsRepository(context, true).loadStandings(year = 2026, localeKey = "en")
        assertEquals(expected.key, snapshot.drivers.first().driverId)
        assertEquals(expected.value, snapshot.drivers.first().points, 0.0)
        // A fresh instance with the cache on must return what the load above stored, which is why
        // it is read only after that load.
        assertEquals(snapshot, StandingsRepository(context, true).loadCachedStandings(year = 2026, localeKey = "en"))

        val card = StandingsRepository(context).loadFavoriteDriverCard(expected.key, year = 2026, localeKey = "en", limit = 2)
        assertEquals(2, card.recentRaces.size)
    }
}
