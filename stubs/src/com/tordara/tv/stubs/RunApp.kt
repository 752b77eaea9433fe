package com.tordara.tv.stubs

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.tordara.tv.MainActivity
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start here: Robolectric hosts MainActivity against the stand-in backend and this prints what the home
 * screen shows. Run with `mvn test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false` (README).
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {
    companion object {
        @JvmStatic @BeforeClass fun standIn() { StandIn.start() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun home() {
        rule.waitUntil(20_000) { rule.onAllNodes(hasText("See all")).fetchSemanticsNodes().isNotEmpty() }
        println("== Home screen, served by the stand-in at ${StandIn.origin}")
        fun walk(node: SemanticsNode, depth: Int) {
            val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
                ?: node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")?.let { "[$it]" }
            if (text != null) println("  ".repeat(depth) + text)
            node.children.forEach { walk(it, depth + (if (text != null) 1 else 0)) }
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), 0)
    }
}
