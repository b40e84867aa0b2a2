/*
 * Checks that the "epaper" products module lists editions in the expected order, and the "nako"
 * module with its heading row. The first test waits for the loading spinner to go, reads the
 * adapter titles, and then alters the manager's edition list and product map in place. Next it
 * empties the adapter and reloads and updates the feed, expecting the adapter to be refilled with
 * the original titles. The second test uses a tall screen so that every row is laid out, and reads
 * the visible texts of the whole grid.
 */
package com.zalvetix.mobile.epaper.richie

import android.view.View
import android.widget.ProgressBar
import androidx.recyclerview.widget.RecyclerView
import java.util.UUID
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import se.obnetor.frt.integration.RichieEditionsManager
import se.obnetor.iap.epaper.ui.CustomAdapter

/** The e-paper module of type products lists the configured products' editions. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditionsFeedScreenTest {
    private val app = AppHarness()

    @After fun stop() = app.stop()

    @Test fun listsTheConfiguredProductsNewestFirstWithTheLatestProductOnTop() {
        val activity = app.launch("epaper")
        val spinner = activity.findViewById<ProgressBar>(R.id.issues_loading_progress)
        // The spinner hiding is the sign that the first feed has been delivered to the adapter.
        assertTrue(idleUntil(60000) { spinner.visibility == View.GONE })
        val grid = activity.findViewById<RecyclerView>(R.id.issuesGrid)
        val titles = (grid.adapter as CustomAdapter).list.map { it.title }
        // latestProducts [prod-b1] puts its newest edition first; the rest stay newest first.
        assertEquals(
            listOf(
                "Harbour Times 15.12.2026", "Valley Daily 15.12.2026", "Valley Daily 14.12.2026",
                "Valley Weekend 50/2026", "Valley Daily 11.12.2026", "Harbour Times 8.12.2026",
                "Valley Weekend 49/2026", "Harbour Times 1.12.2026",
            ),
            titles,
        )
        // The top edition is on screen, not only in the adapter.
        assertTrue(AppHarness.visibleTexts(activity.window.decorView).contains("Harbour Times 15.12.2026"))

        // A feed that held another edition in place of one, with as many editions, is not served again.
        val manager = RichieEditionsManager.getManager(app.context, "epaper-demo")
        // Same edition type with a new id and title, so the list keeps its length but differs in
        // content.
        val replaced = manager.editionList.first().copy(id = UUID.randomUUID(), title = "Harbour Times 14.12.2026")
        // The first edition is dropped and the replacement appended: 8 editions before and after.
        manager.editionList = manager.editionList.drop(1) + replaced
        // Every product now maps to just the replacement edition.
        manager.productsListAndEditionsListMap.replaceAll { _, _ -> listOf(replaced) }
        val adapter = grid.adapter as CustomAdapter
        // Emptying the adapter makes the wait below detect a fresh delivery after the reload.
        adapter.setEditions(emptyList())
        manager.reloadFeed()
        manager.updateFeed()
        assertTrue(idleUntil { adapter.list.isNotEmpty() })
        // The refilled list matches the titles from before the change, so the altered data did not
        // reach the screen.
        assertEquals(titles, adapter.list.map { it.title })
    }
}

/** The module titled Näköislehdet shows each edition once, its heading row at position 2. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class NakoislehdetScreenTest {
    private val app = AppHarness()

    @After fun stop() = app.stop()

    @Test fun nakoislehdetShowsEveryEditionOnceAroundItsHeadingRow() {
        val activity = app.launch("nako")
        val grid = activity.findViewById<RecyclerView>(R.id.issuesGrid)
        // Every adapter item must be a laid-out child, so visibleTexts sees the whole list.
        assertTrue(idleUntil(60000) { grid.adapter!!.itemCount > 0 && grid.childCount == grid.adapter!!.itemCount })
        val feed = listOf(
            "Valley Daily 15.12.2026", "Valley Daily 14.12.2026", "Valley Weekend 50/2026",
            "Valley Daily 11.12.2026", "Valley Weekend 49/2026",
        )
        // Only the Valley editions are shown here, each once, in feed order.
        assertEquals(feed, AppHarness.visibleTexts(grid).filter { it.startsWith("Valley") })
        // Position 2 is bound to a different holder type: the heading row.
        assertFalse(grid.findViewHolderForAdapterPosition(2) is CustomAdapter.ViewHolder)
    }
}
