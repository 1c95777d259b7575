/*
 * Runs the app without a device: it starts the Backend, runs the single AppWindow test through
 * JUnit, prints any failure traces, stops the Backend and exits with 0 on success and 1 otherwise.
 * AppWindow waits for the window to be laid out and lets two seconds of Compose time pass. It then
 * prints every text and content description in the semantics tree, followed by the path returned
 * when the window picture is saved.
 */
package com.jaltarel.phone

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.jaltarel.phone.backend.Backend
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import kotlin.system.exitProcess

/** The app's start command (README): the backend stand-in, then MainActivity under Robolectric. */
object RunApp {
    @JvmStatic
    fun main(args: Array<String>) {
        Backend.start()
        // Runs while the Backend is up, which it stays until every failure has been printed.
        val result = JUnitCore.runClasses(AppWindow::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        Backend.stop()
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Launches MainActivity, prints the texts on its screen and saves a picture of the window. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppWindow {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun show() {
        // The window counts as laid out once the decor view has a width; up to ten seconds are
        // allowed.
        rule.waitUntil(10_000) { rule.activity.window.decorView.width > 0 }
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()
        // Depth-first walk that lists a node's texts, then its content descriptions, then those of
        // each child in order.
        fun texts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
                n.children.flatMap { texts(it) }
        texts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println(it) }
        println("screen: " + rule.activity.window.decorView.saveTo("app-screen.png"))
    }
}
