/*
 * Robolectric test harness that puts a composable into a freshly set-up ComponentActivity, runs
 * the main looper and reads the unmerged semantics tree of the Compose root found under the
 * window's decor view. Each node's text and content description are joined into one label. texts,
 * waitForText and tap all walk the tree afresh on each call, so they see its current state. The
 * waits idle the looper and also sleep in real time, which lets work on other threads, such as
 * server replies, arrive. The shared replacement server starts lazily and publishes its base URL
 * as a system property; tests touch it before building a screen.
 */
package com.daltavan.f1.feature.standings

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import gridone.stubs.ReplacementServer
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** Hosts a composable in an activity under Robolectric and reads its semantics tree. */
class ComposeScreenHarness(content: @Composable () -> Unit) {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    init {
        activity.setContent(content = content)
        idle()
    }

    /**
     * Runs main-looper tasks due within millis of simulated time; the 50 ms default lets a
     * recomposition and short delays settle after a change.
     */
    fun idle(millis: Long = 50) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS)
    }

    private fun root(): RootForTest {
        // Depth-first search for the first view that implements RootForTest, the Compose host view
        // that setContent added.
        fun find(view: View): RootForTest? {
            if (view is RootForTest) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        return find(activity.window.decorView) ?: error("no compose root")
    }

    private fun nodes(): List<SemanticsNode> {
        val out = ArrayList<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            out += node
            node.children.forEach(::walk)
        }
        // Unmerged, so each text keeps its own node instead of merging into its clickable parent;
        // tap relies on this to climb from a text to the clickable node above it.
        walk(root().semanticsOwner.unmergedRootSemanticsNode)
        return out
    }

    /**
     * Text spans and content descriptions are concatenated without separators; a node with neither
     * gives an empty label, which texts drops.
     */
    private fun SemanticsNode.label(): String =
        (config.getOrNull(SemanticsProperties.Text)?.joinToString("") { it.text } ?: "") +
            (config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString("") ?: "")

    fun texts(): List<String> = nodes().map { it.label() }.filter { it.isNotEmpty() }

    /** Idles the looper (real time passes too, for the server) until [condition] holds. */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The deadline uses wall-clock time, because the looper's clock is simulated and would not
        // measure the real wait for the server.
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle(100)
            if (condition()) return
            Thread.sleep(20)
        }
        // The failure message lists the labels on screen at timeout.
        fail("timed out; on screen: ${texts()}")
    }

    fun waitForText(text: String) = waitUntil { texts().any { it.contains(text) } }

    /** Taps the nearest clickable node at or above the node showing [text]. */
    fun tap(text: String) {
        // Matches by containment and takes the first node in depth-first order, so a short text
        // can hit an earlier, longer label.
        var node: SemanticsNode? = nodes().firstOrNull { it.label().contains(text) } ?: error("no '$text' in ${texts()}")
        // Climbs parents until one carries an OnClick action, so tapping a label inside a
        // clickable row taps the row.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        val action = node?.config?.getOrNull(SemanticsActions.OnClick)?.action ?: error("'$text' is not clickable")
        action.invoke()
        // Idles so the recomposition caused by the click is applied before the caller reads the
        // tree again.
        idle()
    }

    companion object {
        /** One replacement server for the test JVM; the app's clients reach it through gridone.server. */
        val server: ReplacementServer by lazy {
            // Port 0 lets the system pick a free port; the lazy block runs once, so the property
            // is set on first access only.
            ReplacementServer.start(0).also { System.setProperty("gridone.server", it.baseUrl) }
        }
    }
}

/** Idles the main looper (real time passes too, for the server) until [condition] holds. */
fun waitForMain(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    // Same polling as waitUntil, for callers without a harness; its failure message does not list
    // screen contents.
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS)
        if (condition()) return
        Thread.sleep(20)
    }
    fail("timed out")
}
