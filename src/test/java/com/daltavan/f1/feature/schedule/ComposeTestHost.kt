/*
 * Test host for one composable. The secondary constructor builds and sets up a ComponentActivity,
 * sets the content and idles, and every lookup then goes through the first Compose root under the
 * activity's decor view. Texts come from the unmerged semantics tree and clicks and toggles from
 * the merged one, and each action idles the main looper afterwards so the state it changes
 * recomposes before the next check. Unlike AccountScreenHost it never searches dialog windows.
 */
package com.daltavan.f1.feature.schedule

import android.os.Looper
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
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Hosts a composable in a Robolectric activity and reads or taps it through the semantics tree. */
class ComposeTestHost(val activity: ComponentActivity) {
    /**
     * The primary constructor takes an activity that is already built, so setContent and idle run
     * only on this path.
     */
    constructor(content: @Composable () -> Unit) : this(Robolectric.buildActivity(ComponentActivity::class.java).setup().get()) {
        activity.setContent { content() }
        idle()
    }

    fun idle(millis: Long = 0) {
        val looper = shadowOf(Looper.getMainLooper())
        // With millis, the clock moves ahead and delayed messages due in that span run. With 0,
        // only what is already due runs.
        if (millis > 0) looper.idleFor(java.time.Duration.ofMillis(millis)) else looper.idle()
    }

    /**
     * Fails with "no compose root" when no view under the decor view is a RootForTest.
     */
    private fun root(): RootForTest = findRoot(activity.window.decorView) ?: error("no compose root")

    private fun findRoot(view: View): RootForTest? {
        if (view is RootForTest) return view
        // Depth-first, returning the first RootForTest in child order. Any later roots are never
        // searched.
        if (view is ViewGroup) for (i in 0 until view.childCount) findRoot(view.getChildAt(i))?.let { return it }
        return null
    }

    /**
     * Merged by default, so a clickable node carries its children's texts.
     */
    private fun nodes(merged: Boolean = true): List<SemanticsNode> {
        val owner = root().semanticsOwner
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        walk(if (merged) owner.rootSemanticsNode else owner.unmergedRootSemanticsNode)
        return out
    }

    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes(merged = false).flatMap { it.labels() }

    /**
     * Case-sensitive substring match over every label in the unmerged tree.
     */
    fun has(text: String): Boolean = texts().any { it.contains(text) }

    fun click(text: String, last: Boolean = false) {
        // A label only has to contain text, and outer clickables are not dropped in favour of
        // inner ones. The tree lists parents before children, so with last false a clickable
        // container wins over a button inside it.
        val matches = nodes().filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && n.labels().any { it.contains(text) }
        }
        val node = (if (last) matches.lastOrNull() else matches.firstOrNull())
            ?: error("no clickable '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Idles until [text] shows (the screens load on background threads). */
    fun waitFor(text: String, timeoutMs: Long = 40_000) {
        val end = System.currentTimeMillis() + timeoutMs
        // Checks before idling, so a text already shown returns at once. On timeout it fails and
        // lists the current texts.
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "'$text' never showed in ${texts()}" }
            idle()
            Thread.sleep(50)
        }
    }

    /** Idles (in real time too: saves run on the IO dispatcher) until [check] holds. */
    fun waitUntil(timeoutMs: Long = 20_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        // Unlike waitFor, it returns silently on timeout, so the caller must assert afterwards.
        while (!check() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(50)
        }
    }

    /** Taps the n-th switch or checkbox on screen. */
    fun toggle(index: Int = 0) {
        // index counts every node with a toggleable state, switches and checkboxes alike, in tree
        // order. An index past the end throws.
        val node = nodes().filter { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }[index]
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(value: String) {
        // first throws NoSuchElementException when no node accepts SetText.
        val node = nodes(merged = false).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }
}
