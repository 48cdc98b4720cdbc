/*
 * These are Robolectric start-up tests. Each one builds MainActivity against the local test server
 * and drives it through ComposeTestHost by the text shown on screen. The first test follows a
 * fresh install through the agreement, the splash and the schedule tab, then switches to
 * standings. The second opens the app from a news link with the agreement already stored.
 */
package com.daltavan.f1

import android.content.Intent
import android.net.Uri
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.feature.schedule.ComposeTestHost
import com.daltavan.f1.feature.widgets.WidgetFavoriteStore
import com.daltavan.f1.util.GridOnePreferences
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp")
class AppStartTest {
    /**
     * JUnit makes a new instance for each test method, so this runs before every test, ahead of
     * building the activity.
     */
    init { ServerTestSupport.start() }

    @Test
    fun firstStartShowsTheAgreementThenTheScheduleTabWithTheNextRace() {
        val context = RuntimeEnvironment.getApplication()
        // Favourites set, so onboarding stays away and the tab shows once the splash ends.
        WidgetFavoriteStore(context).apply { saveDriverId("max_verstappen"); saveTeamId("red_bull") }
        // Robolectric's setup() takes the activity through create, start and resume before the
        // host attaches.
        val host = ComposeTestHost(Robolectric.buildActivity(MainActivity::class.java).setup().get())

        host.waitFor(context.getString(R.string.privacy_agreement_agree))
        // While the agreement is waiting, no schedule text may appear, because nothing behind the
        // overlay is composed yet.
        assertFalse(host.has(context.getString(R.string.schedule_upcoming_races)))
        host.click(context.getString(R.string.privacy_agreement_agree))
        assertTrue(GridOnePreferences.isPrivacyAgreed(context))

        host.idle(9_000) // the launch splash ends at its start-up limit
        host.waitFor("Japanese Grand Prix")
        assertTrue(host.has(context.getString(R.string.schedule_upcoming_races)))

        host.click("Standings")
        host.waitFor(context.getString(R.string.standings_constructor_rankings))
    }

    @Test
    fun newsLinkOpensTheArticle() {
        val context = RuntimeEnvironment.getApplication()
        // The agreement is stored before launch, so the activity starts past the overlay and the
        // link can be handled.
        GridOnePreferences.setPrivacyAgreed(context)
        WidgetFavoriteStore(context).apply { saveDriverId("max_verstappen"); saveTeamId("red_bull") }
        // The link asks for news item 105, and the test waits for that article's title from the
        // server data.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("gridone://news/105"))
        val host = ComposeTestHost(Robolectric.buildActivity(MainActivity::class.java, link).setup().get())

        host.idle(9_000)
        host.waitFor("Verstappen wins in Jeddah as Leclerc retires")
    }
}
