/*
 * Launches the app on one module against the local backend, waits for the feed spinner to go, and
 * dumps the visible texts and a screenshot under target/screen. The module comes from the "module"
 * system property and defaults to "epaper" when it is absent or blank.
 */
package com.zalvetix.mobile.epaper.richie

import android.view.View
import android.widget.ProgressBar
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import java.io.File

/**
 * The start: `mvn test -Dtest=EpaperStartTest [-Dmodule=epaper|nako|downloads]` launches the app
 * against the backend stand-in, lets the feed load, and writes what the screen shows to
 * target/screen/<module>.txt and .png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class EpaperStartTest {
    private val app = AppHarness()

    @After fun stop() = app.stop()

    @Test fun start() {
        // Sends Robolectric's log to the console, so app logging shows during the run.
        ShadowLog.stream = System.out
        val module = System.getProperty("module")?.takeIf { it.isNotBlank() } ?: "epaper"
        val activity = app.launch(module)
        val spinner = activity.findViewById<ProgressBar>(R.id.issues_loading_progress)
        // The spinner is checked right after launch, before any idling, to prove that loading
        // started.
        assertTrue("the e-paper screen starts loading", spinner.visibility == View.VISIBLE)
        // The result is ignored: the output is written even if loading never ends, and the timeout
        // only bounds the wait.
        idleUntil { spinner.visibility == View.GONE }
        // A further 2 s of idling, as done never holds, so images and late layout can settle
        // before the capture.
        idleUntil(2000) { false }
        val texts = AppHarness.visibleTexts(activity.window.decorView)
        val out = File("target/screen").absoluteFile
        File(out, "$module.txt").apply { parentFile.mkdirs() }.writeText(texts.joinToString("\n"))
        AppHarness.screenshot(activity, File(out, "$module.png"))
        println("screen of $module:\n" + texts.joinToString("\n") + "\n-> $out")
    }
}
