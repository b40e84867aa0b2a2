/*
 * Tests the downloads module after editions are downloaded through the e-paper screen, and the
 * same module with nothing downloaded. Each test downloads through the inherited helpers, which
 * drive the first activity, then opens a second EpaperActivity on the "downloads" module and works
 * its grid through the Remove, Select all and Delete controls. The tests check three things
 * together: the adapter list, the per-edition folders under filesDir, and the visibility and
 * enabled state of the controls. Folder removal is awaited with idleUntil, while the list changes
 * are asserted straight after the click.
 */
package com.zalvetix.mobile.epaper.richie

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import se.obnetor.iap.epaper.ui.CustomAdapter

/** The module of type "downloaded", reached with editions downloaded through the app. */
class DownloadedEditionsScreenTest : EditionScreen() {
    /**
     * Covers selection toggling: tapping a row twice deselects it. A partial delete removes only
     * the selected editions, and a later delete of all rows leaves the empty state.
     */
    @Test fun removeSelectTwoDeselectOneDeleteDropsExactlyTheSelectedThenDeleteAllEmptiesTheScreen() {
        launch()
        val titles = listOf("Valley Daily 15.12.2026", "Harbour Times 15.12.2026", "Valley Weekend 50/2026")
        // Each title is downloaded before its folder is resolved, since folder() reads the edition
        // id from the e-paper grid, which is still the launched screen.
        val folders = titles.map { download(it); folder(it) }

        // A second activity, so the downloads module is read from disk after the downloads have
        // finished.
        val intent = Intent(app.context, EpaperActivity::class.java).putExtra(EpaperActivity.EXTRA_MODULE, "downloads")
        val screen = Robolectric.buildActivity(EpaperActivity::class.java, intent).setup().get()
        val grid = screen.findViewById<RecyclerView>(R.id.issuesGrid)
        val adapter = grid.adapter as CustomAdapter
        // Four rows are the title row plus the three downloads; waiting for four children as well
        // makes sure every row is laid out before it is tapped.
        assertTrue(idleUntil { adapter.list.size == 4 && grid.childCount == 4 })
        // Row 0 is the title row; the editions follow newest first.
        assertEquals("Downloads", AppHarness.visibleTexts(grid.getChildAt(0)).single())
        // Newest first gives Harbour Times 15.12 (downloaded second), then Valley Daily 15.12,
        // then Valley Weekend 50, which is not the order they were downloaded in.
        assertEquals(listOf(titles[1], titles[0], titles[2]), adapter.list.drop(1).map { it.title })

        val delete = screen.findViewById<TextView>(R.id.tvDelete)
        // Remove switches the screen into selection mode, which shows Delete.
        screen.findViewById<View>(R.id.tvRemove).performClick()
        assertEquals(View.VISIBLE, delete.visibility)
        fun tap(position: Int) = grid.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Taps at positions 1, 3 and 1: Harbour Times is selected and then deselected, so only
        // Valley Weekend at position 3 stays selected.
        tap(1)
        tap(3)
        tap(1)
        assertTrue(delete.isEnabled)
        val holder = grid.findViewHolderForAdapterPosition(3) as CustomAdapter.ViewHolder
        // The gradient frame marks a selected row.
        assertEquals(View.VISIBLE, holder.frameGradient.visibility)
        delete.performClick()

        // Only Valley Weekend is gone, and the screen is back out of selection mode with Remove
        // showing again.
        assertEquals(listOf(titles[1], titles[0]), adapter.list.drop(1).map { it.title })
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvRemove).visibility)
        assertTrue(idleUntil { !folders[2].exists() })
        assertTrue(folders[0].exists() && folders[1].exists())

        // Deleting all that is left, the newest included, leaves the empty screen.
        screen.findViewById<View>(R.id.tvRemove).performClick()
        // Select all also takes the title row, so itemCount falls to 0 rather than 1.
        screen.findViewById<View>(R.id.tvSelectAll).performClick()
        delete.performClick()
        assertEquals(0, adapter.itemCount)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvNoDownload).visibility)
        assertFalse(screen.findViewById<View>(R.id.tvRemove).isEnabled)
        assertTrue(idleUntil { !folders[0].exists() && !folders[1].exists() })
    }
}

/** On a screen too short for every row, Select all selects the rows off the screen too. */
@Config(qualifiers = "w320dp-h380dp")
class DownloadedSelectAllScreenTest : EditionScreen() {
    /**
     * The small screen leaves position 3 without a view holder, so Select all must act on the
     * adapter's data rather than only on the bound rows.
     */
    @Test fun selectAllThenDeleteAlsoDeletesTheEditionsOffTheScreen() {
        launch()
        val folders = listOf("Valley Daily 15.12.2026", "Harbour Times 15.12.2026", "Valley Weekend 50/2026").map { download(it); folder(it) }

        val intent = Intent(app.context, EpaperActivity::class.java).putExtra(EpaperActivity.EXTRA_MODULE, "downloads")
        val screen = Robolectric.buildActivity(EpaperActivity::class.java, intent).setup().get()
        val grid = screen.findViewById<RecyclerView>(R.id.issuesGrid)
        assertTrue(idleUntil { grid.adapter!!.itemCount == 4 && grid.childCount > 0 })
        // Proves the last edition really is off the screen before Select all is tried.
        assertNull(grid.findViewHolderForAdapterPosition(3))
        screen.findViewById<View>(R.id.tvRemove).performClick()
        screen.findViewById<View>(R.id.tvSelectAll).performClick()
        screen.findViewById<View>(R.id.tvDelete).performClick()
        assertEquals(0, grid.adapter!!.itemCount)
        assertTrue(idleUntil { folders.none { it.exists() } })
    }
}

/**
 * No launch() and no downloads, so the downloads module starts from an empty list.
 */
class NoDownloadedEditionsScreenTest : EditionScreen() {
    @Test fun anEmptyListShowsTheMessageAndDisablesRemove() {
        val screen = app.launch("downloads")
        val message = screen.findViewById<TextView>(R.id.tvNoDownload)
        assertTrue(idleUntil { message.visibility == View.VISIBLE })
        assertEquals(screen.getString(R.string.txt_no_downloaded_epaper_found), message.text)
        assertFalse(screen.findViewById<View>(R.id.tvRemove).isEnabled)
    }
}
