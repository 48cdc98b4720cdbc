package com.daltavan.f1.feature.widgets

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.widget.TextView
import com.daltavan.f1.R
import com.daltavan.f1.data.ServerTestSupport
import com.daltavan.f1.util.GridOneLocale
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, sdk = [35])
class NewsWidgetsTest {
    init { ServerTestSupport.start() }

    private val context: Application = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)

    /** Places a widget of this provider and delivers APPWIDGET_UPDATE to it alone. */
    private fun place(provider: Class<out AppWidgetProvider>, id: Int): Int {
        val info = AppWidgetProviderInfo().apply {
            this.provider = ComponentName(context, provider)
            initialLayout = R.layout.gridone_widget_loading
        }
        shadowOf(manager).addInstalledProvider(info)
        shadowOf(manager).addBoundWidget(id, info)
        provider.getDeclaredConstructor().newInstance().onReceive(
            context,
            Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(info.provider)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)),
        )
        ShadowLooper.idleMainLooper()
        return id
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50)
            ShadowLooper.idleMainLooper()
        }
    }

    @Test
    fun smallNewsShowsTheLatestHeadlineAndOpensItsArticle() {
        val latest = ServerTestSupport.dataFile("news.json").map { it.jsonObject }
            .maxBy { it["id"]!!.jsonPrimitive.int }
        val locale = GridOneLocale.currentBackendLocaleKey(context)
        val headline = latest["title"]!!.jsonObject[locale]!!.jsonPrimitive.content

        val id = place(NewsSmallWidgetProvider::class.java, 51)
        fun title() = shadowOf(manager).getViewFor(id)
            .findViewById<TextView>(R.id.widget_small_news_title)?.text?.toString()
        waitFor { title() == headline }
        assertEquals(headline, title())

        shadowOf(manager).getViewFor(id).findViewById<android.view.View>(R.id.widget_small_news_root)!!.performClick()
        val opened = shadowOf(context).nextStartedActivity
        assertEquals("gridone://news/${latest["id"]!!.jsonPrimitive.int}", opened.dataString)
        assertEquals("com.daltavan.f1.MainActivity", opened.component!!.className)
    }
}
