/*
 * Tests the news widgets against the test server's news.json. The expected headline is taken as
 * the item with the highest id, and titles are read under the current backend locale key. The
 * first test checks the small widget's title and the deep link its tap starts. The second sets a
 * favourite team and membership, then checks that the extra-large My Team widget shows the team
 * line, the team's top two driver codes and its three newest tagged headlines.
 */
package com.daltavan.f1.feature.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.widget.TextView
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.data.repository.StandingsRepository
import com.daltavan.f1.data.repository.standingsPointsText
import com.daltavan.f1.design.F1EntityCatalog
import com.daltavan.f1.feature.widgets.WidgetTestSupport.place
import com.daltavan.f1.feature.widgets.WidgetTestSupport.rootDescription
import com.daltavan.f1.feature.widgets.WidgetTestSupport.waitFor
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class NewsWidgetsTest {
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    @Test
    fun smallNewsShowsTheLatestHeadlineAndOpensItsArticle() {
        // The latest item is the one with the highest numeric id; `maxBy` throws if the file holds
        // no items.
        val latest = ServerTestSupport.dataFile("news.json").map { it.jsonObject }
            .maxBy { it["id"]!!.jsonPrimitive.int }
        val locale = GridOneLocale.currentBackendLocaleKey(context)
        // Titles are objects keyed by locale, so the headline is picked with the same key the
        // widget uses.
        val headline = latest["title"]!!.jsonObject[locale]!!.jsonPrimitive.content

        val id = place(NewsSmallWidgetProvider::class.java, 51)
        // `title()` reads the view again on each call, because re-renders replace it.
        fun title() = shadowOf(manager).getViewFor(id)
            .findViewById<TextView>(R.id.widget_small_news_title)?.text?.toString()
        waitFor { title() == headline }
        assertEquals(headline, title())

        // The click is on the widget's root view.
        shadowOf(manager).getViewFor(id).findViewById<android.view.View>(R.id.widget_small_news_root)!!.performClick()
        // `nextStartedActivity` returns the next started activity not yet consumed, which here is
        // the one started by the click.
        val opened = shadowOf(context).nextStartedActivity
        assertEquals("gridone://news/${latest["id"]!!.jsonPrimitive.int}", opened.dataString)
        assertEquals("com.daltavan.f1.MainActivity", opened.component!!.className)
    }

    @Test
    fun myTeamExtraLargeShowsAMemberTheTeamsStandingDriversAndLatestNews() {
        // The favourite team is saved before placing so the first member draw uses it.
        WidgetFavoriteStore(context).saveTeamId("red_bull")
        // Test code only: a signed-in member.
        GridOnePreferences.saveMemberState(context, true, "plan", false, null)
        GridOnePreferences.setLoggedIn(context, true)
        val locale = GridOneLocale.currentBackendLocaleKey(context)
        val standings = runBlocking { StandingsRepository(context, false).loadStandings(localeKey = locale) }
        val team = standings.constructors.first { it.teamId == "red_bull" }
        // These are the codes of the team's two drivers with the most points; each must appear
        // somewhere in the widget text.
        val codes = standings.drivers.filter { it.teamId == "red_bull" }.sortedByDescending { it.points }.take(2).map { it.driverCode }
        // Items are kept when any of their tags has the id "red_bull", ordered newest first by id,
        // cut to three, and reduced to their localised titles.
        val teamTitles = ServerTestSupport.dataFile("news.json").map { it.jsonObject }
            .filter { item -> item["tags"]!!.jsonArray.any { it.jsonObject["id"]!!.jsonPrimitive.content == "red_bull" } }
            .sortedByDescending { it["id"]!!.jsonPrimitive.int }
            .take(3)
            .map { it["title"]!!.jsonObject[locale]!!.jsonPrimitive.content }

        val id = place(MyTeamExtraLargeWidgetProvider::class.java, 52)
        // The newest team title is the signal that the news part has loaded.
        waitFor { rootDescription(id)?.contains(teamTitles.first()) == true }

        val text = rootDescription(id)!!
        // The text must begin with the team line "name · Pn · points PTS", using the catalogue
        // display name.
        assertTrue(text, text.startsWith("${F1EntityCatalog.teamWidgetDisplayName(team.teamId, team.teamName)} · P${team.position} · ${team.points.standingsPointsText()} PTS"))
        // Driver codes and headlines only need to appear somewhere in the text, in any order.
        assertTrue(text, (codes + teamTitles).all { it in text })
    }
}
