/*
 * Drives a composable inside a Robolectric ComponentActivity for tests. It finds Compose roots in
 * every showing dialog window and in the activity window, flattens their semantics trees, and
 * reads labels or invokes click and set-text actions on the nodes it finds. Every action ends with
 * idle(), so recompositions and posted work settle before the next lookup. waitFor adds real
 * sleeps between idles so work on other threads can post its results back.
 */
package com.daltavan.f1.feature.more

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
import org.robolectric.shadows.ShadowDialog

/**
 * Hosts a composable in a Robolectric activity and reads or taps it through the semantics tree,
 * dialogs included (a Compose dialog draws in its own window).
 */
class AccountScreenHost(content: @Composable () -> Unit) {
    /**
     * Declared above init so the activity is set up before setContent runs, because Kotlin runs
     * property initialisers and init blocks in declaration order.
     */
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    init {
        activity.setContent { content() }
        idle()
    }

    fun idle() {
        // idleFor moves the paused looper's clock forward and releases delayed messages due within
        // 50 ms. The plain idle after it runs anything those messages queued for now.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun roots(): List<RootForTest> {
        // The shown-dialog list is reversed so its last entry is searched first, and the activity
        // window always comes last. click and its last flag depend on this window order.
        val views = ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed().map { it.window!!.decorView } +
            activity.window.decorView
        val out = mutableListOf<RootForTest>()
        // Depth-first walk that keeps descending inside a RootForTest view too, so one window can
        // yield several roots.
        fun visit(view: View) {
            if (view is RootForTest) out += view
            if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i))
        }
        views.forEach(::visit)
        return out
    }

    private fun nodes(merged: Boolean): List<SemanticsNode> {
        val out = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { out += n; n.children.forEach(::walk) }
        // The merged tree folds a clickable's descendant texts into it, which click needs to match
        // a button by its label. The unmerged tree keeps every text on its own node, which texts
        // and type use.
        roots().forEach { walk(if (merged) it.semanticsOwner.rootSemanticsNode else it.semanticsOwner.unmergedRootSemanticsNode) }
        return out
    }

    /**
     * Every string a node shows: each Text entry, each content description and the editable text
     * if present. A node with none of these gives an empty list.
     */
    private fun SemanticsNode.labels(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes(merged = false).flatMap { it.labels() }

    /**
     * Case-sensitive substring match, so has("member") is true when a label reads "Not a member".
     */
    fun has(text: String): Boolean = texts().any { it.contains(text) }

    /** Taps the first clickable showing [text]; dialogs on top come first. */
    fun click(text: String, last: Boolean = false) {
        // Unlike has, a label must equal text exactly, so click("Log in") does not match a label
        // such as "Log in to redeem a code".
        val all = nodes(merged = true).filter { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null && n.labels().any { it == text }
        }
        // A container that only swallows taps also carries its children's texts: take the innermost.
        fun SemanticsNode.isAncestorOf(other: SemanticsNode): Boolean {
            // Starts from other's parent, so a node is never its own ancestor. Nodes are matched
            // by semantics id.
            var p = other.parent
            while (p != null) { if (p.id == id) return true; p = p.parent }
            return false
        }
        // Keeps only matches with no matching descendant. If a card and a button inside it both
        // carry the label, only the button remains.
        val matches = all.filter { n -> all.none { it !== n && n.isAncestorOf(it) } }
        // last picks the final match in window order, and that order puts the activity's nodes
        // after any dialog's.
        val node = (if (last) matches.lastOrNull() else matches.firstOrNull())
            ?: error("no clickable '$text' in ${texts()}")
        // The onClick lambda is called directly rather than through a touch event, and idle then
        // lets the resulting state changes recompose.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    fun type(value: String) {
        // Takes the first node in window order that accepts SetText, so with several fields on
        // screen only that one is typed into.
        val node = nodes(merged = false).firstOrNull { it.config.getOrNull(SemanticsActions.SetText) != null }
            ?: error("no text field in ${texts()}")
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
        idle()
    }

    /** Runs the main looper, letting background work go on, until [text] shows. */
    fun waitFor(text: String, timeoutMillis: Long = 30_000) {
        // Uses wall-clock time because the looper clock only moves when idled. Each round sleeps
        // 20 ms so other threads can post, then idles to run what they posted, and it fails with
        // the current texts once the deadline passes.
        val end = System.currentTimeMillis() + timeoutMillis
        while (!has(text)) {
            check(System.currentTimeMillis() < end) { "'$text' never showed in ${texts()}" }
            Thread.sleep(20)
            idle()
        }
    }
}
