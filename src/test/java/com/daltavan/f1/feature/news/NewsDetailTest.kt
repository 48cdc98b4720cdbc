package com.daltavan.f1.feature.news

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.daltavan.f1.data.remote.NewsItemDto
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h3000dp")
class NewsDetailTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Runs what the Compose state writes queued on the main looper (the snapshot apply notice).
     * Robolectric drops queued messages between tests, and a dropped notice leaves Compose's shared
     * main dispatcher waiting for it, so later tests' screens never recompose.
     */
    @After
    fun drainMainLooper() = ShadowLooper.idleMainLooper()

    @Test
    fun readAloudSpeaksSentenceBySentenceAndPausesAndResumes() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        val tts = NewsTtsController(app)
        tts.load(NewsItemDto(id = 1, title = "Title", content = "First sentence. Second one."))
        tts.prepare()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        ShadowLooper.idleMainLooper()
        tts.setSpeechRate(1.25f)
        tts.play()
        assertEquals(NewsTtsState.Playing, tts.state)
        assertEquals("Title", engine.lastSpokenText)
        engine.utteranceProgressListener.onDone("gridone_news_tts")
        // The engine reports on its own thread; the next sentence starts on the main thread.
        while (engine.lastSpokenText == "Title") shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals("First sentence.", engine.lastSpokenText)
        tts.pause()
        assertEquals(NewsTtsState.Paused, tts.state)
        tts.play()
        assertEquals("First sentence.", engine.lastSpokenText)
        assertEquals(1.25f, NewsTtsController(app).rate)
        tts.release()
    }

    @Test
    fun shareCardIsSharedThroughTheFileProviderAndSavedToTheAlbum() = runBlocking {
        val card: Bitmap = NewsShareCardExporter.renderCardBitmap(app, "Norris wins the Bahrain opener", null)
        assertTrue(NewsShareCardExporter.shareBitmapViaSystemSheet(app, card))
        val chooser = shadowOf(app).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        assertTrue(uri.path!!.contains("news_share"))
        // The card itself is written under cache/news_share/, the one file there.
        assertTrue(File(app.cacheDir, "news_share").listFiles()!!.single().length() > 0)
        assertTrue(NewsShareCardExporter.saveBitmapToAlbum(app, card, null))
    }
}
