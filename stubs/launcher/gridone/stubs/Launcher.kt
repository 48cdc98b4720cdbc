/*
 * The start command: a stand-in for the phone and its home screen, run under Robolectric. It is no part
 * of the app and supplies none of the app's layouts, resources or classes.
 *
 * It starts the replacement server (unless the system property gridone.server already names one) and
 * points the app at it, boots the application from the manifest, then runs the steps given in the
 * system property `launch`, separated by ';':
 *
 *   link <uri>              open MainActivity with this deep link (ACTION_VIEW), e.g. link gridone://news/12;
 *                           once it is open, deliver the link to it as a new intent
 *   extra <key>[:type]=<v>  an intent extra for the start intent or the next broadcast
 *                           (type: string, bool, int, long, double, bytes (the value's bytes);
 *                           "true"/"false" are bool by default)
 *   start                   open MainActivity (done by the first screen step if not given)
 *   open <Activity> [action]
 *                           open that activity (with the extras given before) above the current one
 *   tap <text> [#n]         tap the element showing this text or content description, on screen or on a
 *                           placed widget (#n: the n-th of several); an activity of the app that this starts
 *                           opens above the current one
 *   tap @<x>,<y>            tap what takes clicks at that point of the screen (dp), for an icon with no label
 *   scroll <text>           scroll the screen down until an element shows this text
 *   toggle <n>              flip the n-th switch on screen (1 = the first; `texts` shows them as [on]/[off])
 *   grant <permission> ...  the user allows these permissions (as in the system's dialog)
 *   calendar                print the events in the phone's calendar (PhoneCalendar)
 *   type <text>             type this text into the text field on screen
 *   back                    press back (a finished activity leaves the screen)
 *   wait <ms>               let time pass (the main looper's clock and real background work)
 *   texts                   print the texts (and [content descriptions]) on screen
 *   shot <file.png>         save a screenshot
 *   widget <Provider> <W>x<H> [file.png]
 *                           place that AppWidgetProvider on the home screen at W x H dp, deliver
 *                           APPWIDGET_UPDATE as a broadcast, print the widget's texts, save it as PNG
 *   widgets                 print the texts of every placed widget again (after later updates)
 *   broadcast <Receiver> <action>
 *                           deliver an intent (with the extras given before) to that receiver
 *   service <Service> [action]
 *                           start that service (with the extras given before), as the app's own
 *                           startService/startForegroundService calls are; a service that stops leaves
 *   notifications           print the posted notifications: title, text and the texts of their own views
 *   album                   print the pictures the app saved to the phone's album (media store)
 *   pick <file>             the phone's picker the app opened (e.g. for a photo) hands back this file
 *
 * The phone's speech engine: a TextToSpeech the app makes initialises (English, Chinese and Japanese
 * voices) and the launcher prints what it reads aloud.
 *
 * Run:  mvn -B -q test -pl app -am -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false -Dlaunch="..."
 */
package gridone.stubs

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.appwidget.AppWidgetProviderInfo
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.CalendarContract
import android.provider.MediaStore
import android.speech.tts.TextToSpeech
import android.view.PixelCopy
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import java.io.File
import java.time.Duration
import java.util.Locale
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBroadcastPendingResult
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w360dp-h780dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {

    companion object {
        private var server: Any? = null

        /** Runs before the application is created, so the app's HTTP clients see the setting. */
        @BeforeClass
        @JvmStatic
        fun startServer() {
            // Screenshots go through the hardware renderer, as on a phone (the app's blur needs it).
            if (System.getProperty("robolectric.pixelCopyRenderMode") == null) {
                System.setProperty("robolectric.pixelCopyRenderMode", "hardware")
            }
            if (System.getProperty("gridone.server") != null) return
            val serverClass = runCatching { Class.forName("gridone.stubs.ReplacementServer") }.getOrNull()
            if (serverClass == null) {
                println("launcher: no replacement server in the build; the app keeps its own hosts")
                return
            }
            val port = System.getProperty("gridone.server.port")?.toIntOrNull() ?: 0
            server = serverClass.getMethod("start", Int::class.javaPrimitiveType).invoke(null, port)
            val baseUrl = serverClass.getMethod("getBaseUrl").invoke(server) as String
            System.setProperty("gridone.server", baseUrl)
            println("launcher: replacement server on $baseUrl")
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server?.let { it.javaClass.getMethod("stop").invoke(it) }
            server = null
        }
    }

    private val app get() = RuntimeEnvironment.getApplication()
    /** The activities on screen, the top last. */
    private val stack = mutableListOf<ActivityController<out Activity>>()
    private val controller get() = stack.lastOrNull()
    private var startIntent: Intent? = null
    private val extras = Bundle()

    private val calendar by lazy { Robolectric.setupContentProvider(PhoneCalendar::class.java, CalendarContract.AUTHORITY) }

    @Test
    fun launch() {
        calendar
        // Frames follow the phone's clock: a popup polls its position every frame, and frames that each advance
        // the clock themselves would never let the looper go idle.
        ShadowChoreographer.setPaused(true)
        widgetProviders
        val steps = System.getProperty("launch").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
        // The phone outlives the app: when the app ends its process (Runtime.exit), the step ends there and the
        // phone opens what the app asked for (LocaleHelper.restartApp asks for its launch activity).
        @Suppress("DEPRECATION")
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) = Unit
            override fun checkExit(status: Int) = throw ProcessEnded()
        })
        try { runSteps(steps) } finally { @Suppress("DEPRECATION") System.setSecurityManager(null) }
    }

    private class ProcessEnded : SecurityException("the app ended its process")

    private fun runSteps(steps: List<String>) {
        for (step in steps.ifEmpty { listOf("texts") }) {
            println("> $step")
            val word = step.substringBefore(' ')
            val rest = step.substringAfter(' ', "").trim()
            try { runStep(word, rest, step) } catch (e: Throwable) {
                if (generateSequence(e) { it.cause }.none { it is ProcessEnded }) throw e
                println("launcher: the app ended its process; the phone starts it again")
                stack.reversed().forEach { runCatching { it.pause().stop().destroy() } }
                stack.clear()
                followActivities()
            }
        }
    }

    private fun runStep(word: String, rest: String, step: String) {
        when (word) {
            "link" -> link(Uri.parse(rest))
            "extra" -> putExtra(rest)
            "start" -> start()
            "open" -> open(rest)
            "tap" -> tap(rest)
            "scroll" -> scroll(rest)
            "type" -> type(rest)
            "toggle" -> toggle(rest.toInt())
            "grant" -> shadowOf(app).grantPermissions(*rest.split(Regex("\\s+")).toTypedArray())
            "calendar" -> calendar.events.values.forEach {
                println("calendar: ${it.getAsString(CalendarContract.Events.TITLE)} at ${java.time.Instant.ofEpochMilli(it.getAsLong(CalendarContract.Events.DTSTART))}")
            }.also { if (calendar.events.isEmpty()) println("calendar: no events") }
            "back" -> { back(); settle() }
            "wait" -> settle(rest.toLong())
            "texts" -> printTexts()
            "shot" -> saveScreenShot(rest)
            "widget" -> widget(rest)
            "widgets" -> placed.forEach { printWidget(it) }
            "broadcast" -> broadcast(rest)
            "service" -> service(rest)
            "notifications" -> printNotifications()
            // The pictures the app saved to the phone's album (its media store inserts).
            "pick" -> {
                val request = askedOutside ?: error("the app opened no picker")
                shadowOf(activity()).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(java.io.File(rest))))
                settle()
            }
            "album" -> shadowOf(app.contentResolver).insertStatements.filter { it.uri.authority == MediaStore.AUTHORITY }
                .forEach { with(it.contentValues) { println("album: ${getAsString(MediaStore.MediaColumns.RELATIVE_PATH)}/${getAsString(MediaStore.MediaColumns.DISPLAY_NAME)}") } }
            else -> error("unknown step: $step")
        }
    }

    // ---- the activity ----

    private fun mainIntent(): Intent =
        Intent().setComponent(ComponentName(app.packageName, "${app.packageName}.MainActivity"))

    private fun start() {
        if (controller != null) return
        val intent = (startIntent ?: app.packageManager.getLaunchIntentForPackage(app.packageName) ?: mainIntent())
            .putExtras(extras)
        extras.clear()
        push(intent)
    }

    private fun push(intent: Intent) {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
        controller?.pause()?.stop()
        stack += Robolectric.buildActivity(activityClass, intent).setup()
        settle()
    }

    private fun open(spec: String) = push(componentIntent(spec))

    /** "<Class> [action]", with the extras given before: the intent of the open and service steps. */
    private fun componentIntent(spec: String): Intent {
        val parts = spec.split(Regex("\\s+"))
        val intent = Intent().setComponent(ComponentName(app, parts[0])).putExtras(extras)
        parts.getOrNull(1)?.let { intent.action = it }
        extras.clear()
        return intent
    }

    /**
     * After each step, as the phone does: an activity that finished leaves the screen (the one below resumes),
     * and an activity of this app that the app started opens above the current one.
     */
    private fun followActivities() {
        while (stack.size > 1 && stack.last().get().isFinishing) {
            stack.removeAt(stack.size - 1).pause().stop().destroy()
            stack.last().start().resume()
            println("launcher: back to ${stack.last().get().javaClass.simpleName}")
        }
        while (true) {
            val started = shadowOf(app).nextStartedActivity ?: break
            val info = app.packageManager.resolveActivity(started, 0)?.activityInfo
            if (info == null || info.packageName != app.packageName) {
                println("launcher: the app asked the phone to open $started")
                askedOutside = started
                @Suppress("DEPRECATION") (started.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))?.let { println("launcher: chooser for $it, stream ${it.extras?.get(Intent.EXTRA_STREAM)}") }
                continue
            }
            println("launcher: the app opened ${info.name}")
            val intent = Intent(started).setComponent(ComponentName(info.packageName, info.name))
            val top = controller
            if (top != null && top.get().javaClass.name == info.name && !top.get().isFinishing) {
                top.newIntent(intent)
                advance(200)
            } else {
                push(intent)
            }
        }
    }

    private var askedOutside: Intent? = null

    /** Before the start, the start intent; after it, a new intent to the running activity (a tapped link). */
    private fun link(uri: Uri) {
        val intent = mainIntent().setAction(Intent.ACTION_VIEW).setData(uri)
        val running = controller
        if (running == null) {
            startIntent = intent
        } else {
            running.newIntent(intent.putExtras(extras))
            extras.clear()
            settle()
        }
    }

    private fun activity(): Activity {
        start()
        return controller!!.get()
    }

    /** Back goes to the top window: a dialog, sheet or popup above the activity closes first. */
    private fun back() {
        val top = windowViews().last()
        val activityWindow = (top.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION
        if (top === screenView() || activityWindow) return activity().onBackPressedDispatcherCompat()
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { top.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
    }

    private fun Activity.onBackPressedDispatcherCompat() {
        if (this is ComponentActivity) onBackPressedDispatcher.onBackPressed() else @Suppress("DEPRECATION") onBackPressed()
    }

    private fun screenView(): View = activity().window.decorView

    /** Every window on screen, the activity's first, then dialogs and popups above it. */
    @Suppress("UNCHECKED_CAST")
    private fun windowViews(): List<View> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        return listOf(screenView()) + views.filter { it !== screenView() && it.isAttachedToWindow }
    }

    /** A few frames, so composition, layout and posted work run; then the activities the app opened or closed. */
    private fun settle(millis: Long = 200) {
        advance(millis)
        if (stack.isNotEmpty()) followActivities()
        followServices()
        followBroadcasts()
    }

    /**
     * The app's widget providers, taken out of Robolectric's broadcast list, which hands an explicit broadcast
     * to every receiver whose filter matches its action: another provider would draw its views into the
     * widget ids of the one the app named. The phone hands it to the named provider alone (followBroadcasts).
     */
    private val widgetProviders by lazy {
        shadowOf(app).registeredReceivers.map { it.broadcastReceiver }.filterIsInstance<AppWidgetProvider>()
            .onEach { app.unregisterReceiver(it) }.map { it.javaClass.name }.toSet()
    }
    private var broadcastsSeen = 0

    private fun followBroadcasts() {
        val sent = shadowOf(app).broadcastIntents
        while (broadcastsSeen < sent.size) {
            val intent = sent[broadcastsSeen++]
            intent.component?.className?.takeIf { it in widgetProviders }?.let { deliver(it, Intent(intent)) }
        }
    }

    private fun advance(millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        speechEngine()
        var left = millis
        while (left > 0) {
            val step = minOf(left, 50L)
            // Real time for background work (network, disk), then the main looper's clock.
            Thread.sleep(5)
            looper.idleFor(Duration.ofMillis(step))
            left -= step
        }
        looper.idle()
        speechEngine()
    }

    // ---- the phone's speech engine ----

    private var speechInstance: TextToSpeech? = null
    private var spokenCount = 0

    /** A new TextToSpeech of the app initialises, as the engine does; what it speaks is printed. */
    private fun speechEngine() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance() ?: return
        val engine = shadowOf(tts)
        if (tts !== speechInstance) {
            speechInstance = tts
            spokenCount = 0
            listOf(Locale.US, Locale.SIMPLIFIED_CHINESE, Locale.JAPAN).forEach(ShadowTextToSpeech::addLanguageAvailability)
            engine.onInitListener?.onInit(TextToSpeech.SUCCESS)
        }
        engine.spokenTextList.drop(spokenCount).forEach { println("launcher: the phone reads aloud: $it") }
        spokenCount = engine.spokenTextList.size
    }

    // ---- Compose semantics ----

    private fun semanticsRoots(): List<SemanticsNode> {
        val roots = mutableListOf<SemanticsNode>()
        fun visit(view: View) {
            if (view is RootForTest) {
                // As Compose's test rule does: lay out what is pending before reading the tree.
                view.measureAndLayoutForTest()
                roots += view.semanticsOwner.unmergedRootSemanticsNode
            }
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
        }
        windowViews().forEach(::visit)
        return roots
    }

    private fun SemanticsNode.allNodes(): List<SemanticsNode> = listOf(this) + children.flatMap { it.allNodes() }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun tap(spec: String) {
        activity()
        if (spec.startsWith("@")) return tapAt(spec.removePrefix("@"))
        // "tap Share #2": the second element showing this text, where the screen shows it more than once.
        val nth = spec.substringAfterLast(" #", "").toIntOrNull()
        val label = if (nth == null) spec else spec.substringBeforeLast(" #")
        val nodes = semanticsRoots().flatMap { it.allNodes() }
        // The top window first (a dialog covers the screen); in it, of the elements showing this text, the one
        // nearest to what takes the tap (a button's label before a title of the same words).
        fun SemanticsNode.tapDepth() = generateSequence(this) { it.parent }.indexOfFirst { it.config.contains(SemanticsActions.OnClick) }
        val target = semanticsRoots().reversed().firstNotNullOfOrNull { root ->
            root.allNodes().filter { node -> node.labels().any { it == label } && node.tapDepth() >= 0 }.sortedBy { it.tapDepth() }.getOrNull((nth ?: 1) - 1)
        }
            ?: nodes.firstOrNull { node -> node.labels().any { it == label } }
            ?: nodes.firstOrNull { node -> node.labels().any { it.contains(label, ignoreCase = true) } }
            ?: run {
                val widgetViews = placed.mapNotNull { shadowOf(AppWidgetManager.getInstance(app)).getViewFor(it.id) }
                val views = (windowViews() + widgetViews).flatMap { viewsWithText(it, label) }
                if (views.isNotEmpty()) {
                    // The view, or the nearest one around it that takes clicks (a widget's row or root).
                    val clickable = generateSequence(views.first()) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }
                    (clickable ?: views.first()).performClick()
                    settle()
                    return
                }
                error("nothing on screen shows \"$label\"")
            }
        var node: SemanticsNode? = target
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("\"$label\" is not clickable")
        action.invoke()
        settle()
    }

    private fun tapAt(point: String) {
        val density = app.resources.displayMetrics.density
        val (x, y) = point.split(',').map { it.trim().toFloat() * density }
        // The smallest element there that takes clicks: a button rather than the list or sheet around it.
        val node = semanticsRoots().flatMap { it.allNodes() }
            .filter { it.config.contains(SemanticsActions.OnClick) && it.boundsInWindow.contains(Offset(x, y)) }
            .minByOrNull { it.size.width.toLong() * it.size.height }
            ?: error("nothing at $point takes clicks")
        println("launcher: tapped ${node.labels().ifEmpty { listOf("an element with no label") }.first()} at $point")
        node.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    private fun scroll(label: String) {
        activity()
        repeat(40) {
            val nodes = semanticsRoots().flatMap { it.allNodes() }
            if (nodes.any { node -> node.labels().any { it.contains(label, ignoreCase = true) } }) return
            val list = nodes
                .filter { node ->
                    val range = node.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange)
                    range != null && range.value() < range.maxValue() && node.config.contains(SemanticsActions.ScrollBy)
                }
                .maxByOrNull { it.size.width.toLong() * it.size.height }
                ?: error("nothing on screen scrolls further down, and nothing shows \"$label\"")
            list.config[SemanticsActions.ScrollBy].action?.invoke(0f, list.size.height * 0.6f)
            settle()
        }
        error("no \"$label\" after scrolling")
    }

    private fun toggle(n: Int) {
        activity()
        val switches = semanticsRoots().flatMap { it.allNodes() }
            .filter { it.config.contains(SemanticsProperties.ToggleableState) && it.config.contains(SemanticsActions.OnClick) }
        val target = switches.getOrNull(n - 1) ?: error("only ${switches.size} switches on screen")
        target.config[SemanticsActions.OnClick].action?.invoke()
        settle()
    }

    /** Types into the text field on screen (the topmost window's, a dialog's first). */
    private fun type(value: String) {
        activity()
        val field = semanticsRoots().reversed().flatMap { it.allNodes() }
            .firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null } ?: error("no text field on screen")
        field.config[SemanticsActions.SetText].action?.invoke(androidx.compose.ui.text.AnnotatedString(value))
        settle()
    }

    private fun printTexts() {
        activity()
        semanticsRoots().flatMap { it.allNodes() }.forEach { node ->
            for (text in node.config.getOrNull(SemanticsProperties.Text).orEmpty()) println(text.text)
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().forEach { println("[$it]") }
            node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { println(if (it == ToggleableState.On) "[on]" else "[off]") }
        }
        windowViews().forEach(::printViewTexts)
        if (ShadowToast.shownToastCount() > toastsPrinted) println("(toast) ${ShadowToast.getTextOfLatestToast()}")
        toastsPrinted = ShadowToast.shownToastCount()
    }
    private var toastsPrinted = 0

    // ---- plain views (widgets, and any classic view on screen) ----

    private fun viewsWithText(view: View, label: String): List<View> {
        val found = mutableListOf<View>()
        fun visit(v: View) {
            if (v.visibility != View.VISIBLE) return
            val text = (v as? TextView)?.text?.toString()
            if (text == label || v.contentDescription?.toString() == label) found += v
            if (v is ViewGroup) for (i in 0 until v.childCount) visit(v.getChildAt(i))
        }
        visit(view)
        return found
    }

    private fun printViewTexts(view: View) {
        if (view.visibility != View.VISIBLE || view is RootForTest) return
        (view as? TextView)?.text?.takeIf { it.isNotEmpty() }?.let { println(it) }
        if (view !is TextView) view.contentDescription?.takeIf { it.isNotEmpty() }?.let { println("[$it]") }
        if (view is ViewGroup) for (i in 0 until view.childCount) printViewTexts(view.getChildAt(i))
    }

    /** The window as the screen shows it: PixelCopy, drawn by the hardware renderer (see startServer). */
    private fun saveScreenShot(path: String) {
        val view = screenView()
        if (view.width == 0 || view.height == 0) error("the screen has no size yet")
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        var result: Int? = null
        PixelCopy.request(activity().window, bitmap, { result = it }, Handler(Looper.getMainLooper()))
        shadowOf(Looper.getMainLooper()).idle()
        if (result != PixelCopy.SUCCESS) error("screenshot failed: PixelCopy result $result")
        writePng(bitmap, path)
    }

    private fun saveShot(view: View, path: String) {
        if (view.width == 0 || view.height == 0) error("the view has no size yet")
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        writePng(bitmap, path)
    }

    private fun writePng(bitmap: Bitmap, path: String) {
        require(path.isNotEmpty()) { "shot needs a file name" }
        val file = File(path).absoluteFile
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved ${file.path} (${bitmap.width}x${bitmap.height})")
    }

    // ---- extras, broadcasts and widgets ----

    private fun putExtra(spec: String) {
        val key = spec.substringBefore('=').substringBefore(':')
        val type = spec.substringBefore('=').substringAfter(':', "")
        val value = spec.substringAfter('=')
        when (type.ifEmpty { if (value == "true" || value == "false") "bool" else "string" }) {
            "bool" -> extras.putBoolean(key, value.toBoolean())
            "int" -> extras.putInt(key, value.toInt())
            "long" -> extras.putLong(key, value.toLong())
            "double" -> extras.putDouble(key, value.toDouble())
            "string" -> extras.putString(key, value)
            "bytes" -> extras.putByteArray(key, value.toByteArray())
            else -> error("unknown extra type: $type")
        }
    }

    /** Delivers [intent] to [receiverClass] the way the system does, so goAsync() works. */
    private fun deliver(receiverClass: String, intent: Intent) {
        val component = ComponentName(app, receiverClass)
        val declared = runCatching { app.packageManager.getReceiverInfo(component, 0) }.isSuccess
        if (declared) {
            // Robolectric hands a broadcast to every receiver whose filter matches its action, even
            // with a component set; the phone hands it to that receiver alone, with a pending result.
            val receiver = Class.forName(receiverClass).getDeclaredConstructor().newInstance() as BroadcastReceiver
            receiver.setPendingResult(
                ShadowBroadcastPendingResult::class.java
                    .getDeclaredMethod("create", Int::class.java, String::class.java, Bundle::class.java, Boolean::class.java)
                    .apply { isAccessible = true }
                    .invoke(null, 0, null, null, false) as BroadcastReceiver.PendingResult,
            )
            receiver.onReceive(app, intent.setComponent(component))
        } else {
            // Not in the manifest: register an instance for this action, as a home screen process would.
            val receiver = Class.forName(receiverClass).getDeclaredConstructor().newInstance() as BroadcastReceiver
            app.registerReceiver(receiver, IntentFilter(intent.action), android.content.Context.RECEIVER_EXPORTED)
            app.sendBroadcast(intent)
        }
        settle()
    }

    private fun broadcast(spec: String) {
        val parts = spec.split(Regex("\\s+"))
        require(parts.size >= 2) { "broadcast <Receiver> <action>" }
        val intent = Intent(parts[1]).putExtras(extras)
        extras.clear()
        deliver(parts[0], intent)
    }

    // ---- services and notifications ----

    private val services = mutableListOf<ServiceController<out Service>>()
    private var serviceStartId = 0

    private fun service(spec: String) {
        startService(componentIntent(spec))
        settle()
    }

    /** Creates the service if it is not running, then delivers the start command, as the phone does. */
    private fun startService(intent: Intent) {
        val name = intent.component!!.className
        @Suppress("UNCHECKED_CAST")
        val controller = services.firstOrNull { it.get().javaClass.name == name }
            ?: Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create().also { services += it }
        controller.withIntent(intent).startCommand(0, ++serviceStartId)
        println("launcher: service ${name.substringAfterLast('.')} started (${intent.action})")
    }

    /** Services the app started or stopped, and those that stopped themselves. */
    private fun followServices() {
        while (true) {
            val started = shadowOf(app).nextStartedService ?: break
            if (started.component?.packageName != app.packageName) continue
            startService(started)
        }
        while (true) {
            val stopped = shadowOf(app).nextStoppedService ?: break
            services.filter { it.get().javaClass.name == stopped.component?.className }.forEach(::destroyService)
        }
        services.filter { shadowOf(it.get()).isStoppedBySelf }.forEach(::destroyService)
    }

    private fun destroyService(controller: ServiceController<out Service>) {
        services -= controller
        controller.destroy()
        println("launcher: service ${controller.get().javaClass.simpleName} stopped")
    }

    private fun printNotifications() {
        followServices()
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        if (posted.isEmpty()) println("no notifications")
        for (notification in posted) {
            val title = notification.extras.getCharSequence(Notification.EXTRA_TITLE)
            val text = notification.extras.getCharSequence(Notification.EXTRA_TEXT)
            println("notification: $title | $text")
            (notification.bigContentView ?: notification.contentView)?.let { views ->
                runCatching { printViewTexts(views.apply(app, FrameLayout(app))) }
                    .onFailure { println("launcher: its own views do not inflate: $it") }
            }
        }
    }

    /** Widgets placed so far: each gets its own id, whatever its provider. */
    private class Placed(val id: Int, val provider: String, val widthDp: Int, val heightDp: Int)
    private val placed = mutableListOf<Placed>()

    private fun widget(spec: String) {
        val parts = spec.split(Regex("\\s+"))
        require(parts.size >= 2) { "widget <Provider> <W>x<H> [file.png]" }
        val providerClass = parts[0]
        val (widthDp, heightDp) = parts[1].lowercase().split('x').map { it.toInt() }
        val manager = AppWidgetManager.getInstance(app)
        val shadowManager = shadowOf(manager)
        val info = AppWidgetProviderInfo().apply {
            provider = ComponentName(app, providerClass)
            minWidth = widthDp
            minHeight = heightDp
        }
        shadowManager.addInstalledProvider(info)
        val appWidgetId = placed.size + 1
        shadowManager.addBoundWidget(appWidgetId, info)
        manager.updateAppWidgetOptions(
            appWidgetId,
            Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp)
                putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp)
            },
        )
        val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
            .putExtras(extras)
        extras.clear()
        deliver(providerClass, update)
        // Providers load on background threads; give them up to 15 s to bind their first views.
        repeat(15) { if (shadowManager.getViewFor(appWidgetId) == null) advance(1000) }
        advance(1000)
        if (shadowManager.getViewFor(appWidgetId) == null) error("the provider set no views for widget $appWidgetId")
        val widget = Placed(appWidgetId, providerClass, widthDp, heightDp).also { placed += it }
        val view = printWidget(widget)
        parts.getOrNull(2)?.let { saveShot(view, it) }
    }

    /** Lays out the widget's current views at its size and prints their texts. */
    private fun printWidget(widget: Placed): View {
        val view = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widget.id)
        val density = app.resources.displayMetrics.density
        val widthDp = widget.widthDp
        val heightDp = widget.heightDp
        val widthPx = (widthDp * density).toInt()
        val heightPx = (heightDp * density).toInt()
        view.measure(
            View.MeasureSpec.makeMeasureSpec(widthPx, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(heightPx, View.MeasureSpec.EXACTLY),
        )
        view.layout(0, 0, widthPx, heightPx)
        println("widget ${widget.id} (${widget.provider}, ${widthDp}x${heightDp}dp):")
        printViewTexts(view)
        return view
    }
}
