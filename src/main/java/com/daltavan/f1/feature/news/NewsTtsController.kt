/*
 * Reads a news item aloud with Android TextToSpeech, one sentence-sized chunk at a time. load
 * turns the item into text and chunks, prepare starts an engine search, and play speaks the
 * current chunk; each finished chunk triggers the next from the progress listener. The search
 * first tries the system default engine; if it fails to start or lacks the app's language, it
 * shuts that engine down and tries installed engines one by one in a fixed order. Listener
 * callbacks are re-posted to the main thread, and the Compose state properties let the UI follow
 * playback and engine availability.
 */
package com.daltavan.f1.feature.news

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.daltavan.f1.R
import com.daltavan.f1.data.remote.NewsItemDto
import com.daltavan.f1.util.GridOneLocale
import com.daltavan.f1.util.GridOnePreferences
import java.util.LinkedHashSet
import java.util.Locale

/** 资讯正文 TTS：分句播放，可暂停/恢复；默认引擎不可用时依次尝试其他引擎（讯飞等优先）。 */
internal class NewsTtsController(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Listener callbacks are posted through this handler so they change the fields below on the
     * main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var tts: TextToSpeech? = null
    /**
     * Engine whose initialization is still pending; initListener only looks at this one, never at
     * the engine that fired.
     */
    private var candidate: TextToSpeech? = null
    private var candidates: List<String> = emptyList()
    /**
     * Position of the next package to try in candidates.
     */
    private var candidateIndex: Int = 0
    private var ready: Boolean = false
    private var released = false
    /**
     * True while an engine search runs; cleared on success, when candidates run out, or on
     * release, and initListener stops the search when it is false.
     */
    private var searching = false
    private var chunkIndex = 0
    private var fullText = ""
    private var chunks: List<String> = emptyList()
    /**
     * Every chunk uses this one id, so onDone can ignore other utterances.
     */
    private val utteranceId = "gridone_news_tts"

    var state by mutableStateOf(NewsTtsState.Idle)
        private set
    var available by mutableStateOf(false)
        private set
    var hasText by mutableStateOf(false)
        private set
    /**
     * Applied at the start of each chunk, so a change is heard from the next chunk on.
     */
    var rate by mutableStateOf(GridOnePreferences.newsTtsRate(appContext))
        private set

    fun prepare() {
        // Does nothing until load has produced text, and never again after release.
        if (released || available || searching || !hasText) return
        searching = true
        val system = newInstance(enginePackage = null)
        // The constructor threw; the search ends with available still false, so prepare can be
        // retried.
        if (system == null) {
            searching = false
            return
        }
        // The result arrives in initListener.
        candidate = system
    }

    fun load(news: NewsItemDto) {
        val text = buildNewsSpeechText(news.title, news.content ?: "")
        // Loading the same item again keeps the current position and state.
        if (text == fullText) return
        // Stops speech and resets the index before the chunks are replaced.
        stop()
        fullText = text
        chunks = splitSpeechChunks(text)
        hasText = chunks.isNotEmpty()
        chunkIndex = 0
    }

    fun play() {
        if (!hasText) {
            toast(R.string.news_tts_empty)
            return
        }
        // Silently waits until an engine has been adopted.
        if (!ready) return
        when (state) {
            NewsTtsState.Playing -> Unit
            // Resumes by speaking the interrupted chunk again from its start.
            NewsTtsState.Paused -> speakChunk(chunkIndex)
            NewsTtsState.Idle -> speakChunk(0)
        }
    }

    fun pause() {
        if (state != NewsTtsState.Playing) return
        // Set before stopping, so done or error callbacks from the stopped utterance see a state
        // other than Playing and are ignored.
        state = NewsTtsState.Paused
        tts?.stop()
    }

    fun stop() {
        tts?.stop()
        state = NewsTtsState.Idle
        chunkIndex = 0
    }

    fun setSpeechRate(value: Float) {
        // Only these four preset rates are accepted; any other value is ignored.
        if (value !in setOf(0.75f, 1f, 1.25f, 1.5f)) return
        rate = value
        GridOnePreferences.setNewsTtsRate(appContext, value)
    }

    fun release() {
        released = true
        searching = false
        ready = false
        available = false
        candidates = emptyList()
        candidateIndex = 0
        candidate?.shutdown()
        candidate = null
        tts?.shutdown()
        tts = null
        state = NewsTtsState.Idle
        chunkIndex = 0
        chunks = emptyList()
        hasText = false
    }

    private val progressListener = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) = Unit

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            // Errors are not filtered by utterance id; handleError acts only while Playing.
            mainHandler.post { handleError() }
        }

        override fun onError(utteranceId: String?, errorCode: Int) {
            mainHandler.post { handleError() }
        }

        override fun onDone(utteranceId: String?) {
            if (utteranceId != this@NewsTtsController.utteranceId) return
            mainHandler.post {
                // A pause or stop may have happened after the engine finished.
                if (state != NewsTtsState.Playing) return@post
                val next = chunkIndex + 1
                // With 3 chunks, finishing index 2 gives next = 3, which is not below 3, so
                // playback returns to Idle at index 0.
                if (next < chunks.size) {
                    chunkIndex = next
                    speakChunk(next)
                } else {
                    state = NewsTtsState.Idle
                    chunkIndex = 0
                }
            }
        }
    }

    private val initListener = TextToSpeech.OnInitListener { status ->
        mainHandler.post {
            val instance = candidate ?: return@post
            // Adopted only if init succeeded and one of the app's languages is accepted.
            if (status == TextToSpeech.SUCCESS && hasLanguage(instance)) {
                candidate = null
                tts = instance
                searching = false
                ready = true
                available = true
                return@post
            }
            // The engine list is read before shutdown because it needs the live instance.
            val packages = collectEnginePackages(instance)
            val defaultEngine = instance.defaultEngine
            candidate = null
            instance.shutdown()
            if (searching) {
                startCandidates(packages, defaultEngine)
            }
        }
    }

    private fun startCandidates(packages: List<String>, defaultEngine: String?) {
        // The candidate list is built only once, from the first failed engine's data; later
        // failures just advance through it.
        if (candidates.isNotEmpty()) {
            tryNextCandidate()
            return
        }
        candidates = favoriteEngineOrder(packages.distinct(), defaultEngine)
        candidateIndex = 0
        tryNextCandidate()
    }

    private fun tryNextCandidate() {
        if (!searching) return
        // All candidates failed: the search ends and available stays false.
        if (candidateIndex >= candidates.size) {
            searching = false
            return
        }
        val pkg = candidates[candidateIndex++]
        // A constructor failure skips straight to the next package.
        val instance = newInstance(pkg) ?: run {
            tryNextCandidate()
            return
        }
        candidate = instance
    }

    private fun newInstance(enginePackage: String?): TextToSpeech? {
        return runCatching {
            (if (enginePackage.isNullOrBlank()) {
                TextToSpeech(appContext, initListener)
            } else {
                TextToSpeech(appContext, initListener, enginePackage)
            }).apply {
                setOnUtteranceProgressListener(progressListener)
            }
        }.getOrNull()
    }

    private fun collectEnginePackages(instance: TextToSpeech): List<String> {
        val installed = linkedSetOf<String>()
        // Joins the engines the instance reports, the services answering the TTS service intent,
        // and the default engine; the set drops duplicates and keeps first-seen order.
        instance.engines.forEach { installed.add(it.name) }
        val services = runCatching {
            val ttsIntent = Intent("android.intent.action.TTS_SERVICE")
            appContext.packageManager.queryIntentServices(ttsIntent, 0).mapNotNull { resolved ->
                resolved.serviceInfo?.packageName
            }
        }.getOrDefault(emptyList())
        services.forEach(installed::add)
        instance.defaultEngine?.takeIf { it.isNotBlank() }?.let(installed::add)
        return installed.toList()
    }

    private fun speakChunk(index: Int) {
        // An out-of-range index, including any index when there are no chunks, ends playback.
        if (index !in chunks.indices) {
            state = NewsTtsState.Idle
            chunkIndex = 0
            return
        }
        val engine = tts ?: return
        val text = chunks[index]
        engine.setSpeechRate(rate)
        // QUEUE_FLUSH drops anything still queued; a rejected chunk goes to handleError, which
        // does nothing unless already Playing.
        if (engine.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.ERROR) {
            handleError()
            return
        }
        // Index and state change only after the engine accepts the chunk.
        chunkIndex = index
        state = NewsTtsState.Playing
    }

    private fun handleError() {
        // Errors after a pause or stop are ignored.
        if (state != NewsTtsState.Playing) return
        state = NewsTtsState.Idle
        chunkIndex = 0
        toast(R.string.news_tts_error)
    }

    private fun hasLanguage(instance: TextToSpeech): Boolean {
        val locales = when (GridOneLocale.currentBackendLocaleKey()) {
            "zh" -> listOf(Locale.SIMPLIFIED_CHINESE, Locale.CHINESE)
            "ja" -> listOf(Locale.JAPANESE, Locale.JAPAN)
            else -> listOf(Locale.US, Locale.ENGLISH, Locale.UK)
        }
        // Stops at the first locale that is neither missing data nor unsupported, leaving the
        // engine set to it.
        return locales.any { locale ->
            val result = instance.setLanguage(locale)
            result != TextToSpeech.LANG_MISSING_DATA && result != TextToSpeech.LANG_NOT_SUPPORTED
        }
    }

    private fun toast(resId: Int) {
        Toast.makeText(appContext, appContext.getString(resId), Toast.LENGTH_SHORT).show()
    }
}

/** 按句末标点与换行切分，连续的标点与空白归入前一句。 */
fun splitSpeechChunks(text: String): List<String> {
    // Any of these characters, a line feed or a carriage return ends a chunk.
    fun isSentenceEnd(c: Char): Boolean =
        c == '\u3002' || c == '\uff01' || c == '\uff1f' || c == '!' || c == '?' || c == '.' ||
            c == '\uff1b' || c == ';' || c == '\u2026'

    // Blank text gives no chunks, so hasText becomes false.
    if (text.isBlank()) return emptyList()
    val result = ArrayList<String>()
    var start = 0
    var i = 0
    while (i < text.length) {
        val c = text[i]
        if (!isSentenceEnd(c) && c != '\n' && c != '\r') {
            i++
            continue
        }
        // Consumes the boundary and any following enders, line breaks, spaces and tabs, so "Hi!!
        // Go." yields "Hi!!" then "Go.".
        do {
            i++
        } while (i < text.length && text[i].let {
                isSentenceEnd(it) || it == '\n' || it == '\r' || it == ' ' || it == '\t'
            })
        val piece = text.substring(start, i).trim()
        if (piece.isNotEmpty()) result.add(piece)
        start = i
    }
    // Text after the last boundary becomes a final chunk.
    if (start < text.length) {
        val tail = text.substring(start).trim()
        if (tail.isNotEmpty()) result.add(tail)
    }
    return result
}

/** 引擎尝试顺序：默认引擎、厂商引擎、Google，最后其余已安装引擎。 */
fun favoriteEngineOrder(packages: List<String>, defaultEngine: String? = null): List<String> {
    val preferred = listOf("com.iflytek.speechsuite", "com.iflytek.speechservice", "com.xiaomi.mibrain.speech")
    // Insertion order decides priority, and re-adding a package keeps its earlier place.
    val ordered = LinkedHashSet<String>()
    // The default engine comes first even when it is absent from packages: ["p", "q"] with default
    // "q" gives ["q", "p"].
    defaultEngine?.takeIf { it.isNotBlank() }?.let(ordered::add)
    for (pkg in preferred) {
        if (pkg in packages) ordered.add(pkg)
    }
    if ("com.google.android.tts" in packages) {
        ordered.add("com.google.android.tts")
    }
    for (pkg in packages) {
        ordered.add(pkg)
    }
    return ordered.toList()
}

fun buildNewsSpeechText(title: String, content: String): String {
    // Joins the text of each parsed item with no separator.
    val body = parseNewsMarkdown(content).joinToString("") { it.text }.trim()
    // An empty body gives empty text even when the title is set.
    if (body.isBlank()) return ""
    val heading = title.trim()
    // The blank line is a chunk boundary, so the title is spoken as its own chunk.
    return if (heading.isNotEmpty()) "$heading\n\n$body" else body
}
