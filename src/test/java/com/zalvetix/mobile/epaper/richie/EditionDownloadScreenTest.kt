/*
 * Drives the e-paper grid through a shared base class: launch() starts the "epaper" module and
 * waits for a non-empty adapter list. row() scrolls until an edition's view holder exists, and
 * download() taps it and polls the SDK's downloaded-editions provider. Every StatisticsEvent
 * passing through StatisticsManager is recorded in statistics from construction on, so a test can
 * check what a download, an open or a page turn reported. A folder for an edition is
 * filesDir/editions/issues/<id>, and the tests check its presence as well as the provider's
 * answer. The helpers that read the grid need launch() first, because grid and activity are
 * lateinit.
 */
package com.zalvetix.mobile.epaper.richie

import android.view.View
import android.widget.Button
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.maggio.reader.ReaderActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import se.obnetor.frt.integration.RichieEditionsManager
import se.obnetor.frt.statistics.StatisticsEvent
import se.obnetor.frt.statistics.StatisticsEventInterceptor
import se.obnetor.frt.statistics.StatisticsManager
import se.obnetor.frt.ui.fragment.RichieEditionsFragment
import se.obnetor.iap.epaper.ui.CustomAdapter

/**
 * Downloading, cancelling, deleting and opening editions through the e-paper screen.
 * One test per class, as each needs a fresh app process (the SDK keeps its state in statics).
 */
@RunWith(RobolectricTestRunner::class)
abstract class EditionScreen {
    protected val app = AppHarness()
    protected val statistics = mutableListOf<StatisticsEvent>()
    protected lateinit var activity: FragmentActivity
    private lateinit var grid: RecyclerView
    /**
     * A getter, so each use fetches the manager for "epaper-demo" afresh rather than keeping one
     * from before launch.
     */
    protected val manager get() = RichieEditionsManager.getManager(app.context, "epaper-demo")
    /**
     * Throws unless exactly one fragment is attached.
     */
    protected val fragment get() = activity.supportFragmentManager.fragments.single() as RichieEditionsFragment

    init {
        StatisticsManager.getInstance().registerInterceptor(object : StatisticsEventInterceptor {
            // Records the event and hands back the same instance it was given.
            override fun onEvent(event: StatisticsEvent) = event.also { statistics += it }
        })
    }

    @After fun stop() = app.stop()

    protected fun launch() {
        activity = app.launch("epaper") as FragmentActivity
        grid = activity.findViewById(R.id.issuesGrid)
        assertTrue(idleUntil(60000) { (grid.adapter as CustomAdapter).list.isNotEmpty() })
    }

    /**
     * Throws NoSuchElementException if the current list has no edition with that title.
     */
    protected fun edition(title: String) = (grid.adapter as CustomAdapter).list.first { it.title == title }

    /**
     * The id comes from the live list, so this also needs launch() and an edition present in the
     * feed.
     */
    protected fun folder(title: String) = File(app.context.filesDir, "editions/issues/${edition(title).id}")

    /** The row of [title], once the feed holds it (it may arrive with a later update) and it is laid out. */
    internal fun row(title: String): CustomAdapter.ViewHolder {
        var holder: CustomAdapter.ViewHolder? = null
        assertTrue("no row for $title", idleUntil(60000) {
            val position = (grid.adapter as CustomAdapter).list.indexOfFirst { it.title == title }
            // Scrolling makes the row be laid out; while the title is missing, position is -1, no
            // holder is found and the poll goes on.
            if (position >= 0) grid.scrollToPosition(position)
            holder = grid.findViewHolderForAdapterPosition(position) as CustomAdapter.ViewHolder?
            holder != null
        })
        // Safe to force here, because the assertion above only passes once holder was set.
        return holder!!
    }

    protected fun isDownloaded(title: String) =
        manager.editionsInstance.downloadedEditionsProvider.downloadedEditions().any { it.id == edition(title).id }

    protected fun download(title: String) {
        // The tap starts the download; success is judged by the SDK's provider, not by the button
        // text.
        row(title).button.performClick()
        assertTrue(idleUntil { isDownloaded(title) })
    }

    protected fun events(name: String) = statistics.filter { it.eventName == name }
}

class EditionDownloadScreenTest : EditionScreen() {
    @Test fun aFreeEditionDownloadsAndOpensInTheReader() {
        launch()
        val title = "Valley Daily 15.12.2026"
        // Valley Daily 15.12 is free, so one tap both downloads the edition and opens it.
        row(title).button.performClick()
        // The preparing spinner shows straight after the tap, before any idling.
        assertEquals(View.VISIBLE, row(title).prepareProgressBar.visibility)
        assertTrue(idleUntil { shadowOf(activity).peekNextStartedActivity() != null })
        val reader = shadowOf(activity).nextStartedActivity
        assertEquals(ReaderActivity::class.java.name, reader.component!!.className)
        // The reader is told where the edition lies through the "issueDir" extra, which equals the
        // folder path used by folder().
        assertEquals(folder(title).absolutePath, reader.getStringExtra("issueDir"))
        assertTrue(File(folder(title), "readyToBePreparedForPresentation").exists() && File(folder(title), "pages/3.png").exists())
        assertEquals(activity.getString(R.string.txt_epaper_downloaded), row(title).button.text)
        // Exactly one download event, carrying the edition's id as text.
        assertEquals(edition(title).id.toString(), events("epaperDownloaded").single().attributes["editionId"])
    }
}

class EditionCancelScreenTest : EditionScreen() {
    @Test fun tappingADownloadingEditionCancelsIt() {
        launch()
        val title = "Valley Daily 15.12.2026"
        row(title).button.performClick()
        // The second tap lands while the first download is still running and cancels it.
        row(title).button.performClick()
        // A fixed 3 s of idling, as done never holds, so any late download work has time to show
        // up before the checks.
        idleUntil(3000) { false }
        assertTrue(fragment.downloads.isEmpty() && fragment.progressTracker.isEmpty())
        assertFalse(isDownloaded(title) || folder(title).exists())
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }
}

class EditionDeleteScreenTest : EditionScreen() {
    @Test fun aLongPressDeletesADownloadedEdition() {
        launch()
        val title = "Harbour Times 15.12.2026"
        download(title)
        // A long press on a downloaded row deletes it.
        row(title).button.performLongClick()
        assertTrue(idleUntil { !isDownloaded(title) })
        assertFalse(folder(title).exists())
        // The row flips back to the download label only after the deletion is seen, so it is
        // polled.
        assertTrue(idleUntil { row(title).button.text == activity.getString(R.string.txt_download) })
    }
}

class EditionLimitScreenTest : EditionScreen() {
    @Test fun downloadsBeyondTheLimitAreDeletedOldestFirstButNeverTheNewOne() {
        val core = File(app.context.filesDir, "config/core.json")
        // Must run before launch() so the limit of 1 is read at start; the replace only changes
        // anything if core.json holds exactly "\"downloadLimit\": 3".
        core.writeText(core.readText().replace("\"downloadLimit\": 3", "\"downloadLimit\": 1"))
        launch()
        download("Valley Daily 15.12.2026")
        download("Valley Weekend 50/2026")
        // With a limit of 1, the second download pushes out the older first one while the newest
        // is kept.
        assertTrue(idleUntil { !isDownloaded("Valley Daily 15.12.2026") })
        assertFalse(folder("Valley Daily 15.12.2026").exists())
        assertTrue(isDownloaded("Valley Weekend 50/2026"))
    }
}

class EditionPaidScreenTest : EditionScreen() {
    @Test fun aPaidEditionIsRefusedAndTheErrorShown() {
        launch()
        // The 14.12 edition is the one the backend refuses for lack of entitlements.
        val title = "Valley Daily 14.12.2026"
        row(title).button.performClick()
        assertTrue(idleUntil { ShadowToast.getTextOfLatestToast() != null })
        assertEquals("No entitlements for the edition", ShadowToast.getTextOfLatestToast())
        // A refusal is not treated as an expired entitlement that would be retried.
        assertFalse(manager.retryDownloadForEntitlementsExpired)
        assertFalse(isDownloaded(title) || folder(title).exists())
    }
}

class EditionReaderScreenTest : EditionScreen() {
    @Test fun openingADownloadedEditionAndItsPageTurnAndCloseReachStatistics() {
        launch()
        val title = "Valley Weekend 50/2026"
        download(title)
        // download() already opened the reader once, so the queue is cleared to pick up only the
        // intent from the next tap.
        shadowOf(activity).clearNextStartedActivities()
        // Tapping an edition that is already downloaded opens it and logs epaperOpened at once,
        // with no idling.
        row(title).button.performClick()
        assertEquals(edition(title).id.toString(), events("epaperOpened").single().attributes["editionId"])
        val reader = Robolectric.buildActivity(ReaderActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        reader.get().window.decorView.findViewWithTag<Button>(ReaderActivity.TAG_NEXT_PAGE).performClick()
        // Closing the reader is what produces epaperClosed, so the wait follows the destroy.
        reader.pause().stop().destroy()
        assertTrue(idleUntil { events("epaperClosed").isNotEmpty() })
        val page = events("epaperNavigateToPage").single().attributes
        assertEquals(edition(title).id.toString(), page["IssueGuid"])
        // One page turn from page 1 reports page 2 of the edition's 3 pages, with its product tag.
        assertEquals(listOf("2", "3", "prod-a2"), listOf(page["IssuePageNumber"], page["IssuePageCount"], page["ProductTag"]))
        assertEquals(edition(title).id.toString(), events("epaperClosed").single().attributes["IssueGuid"])
    }
}

class EditionOpenErrorScreenTest : EditionScreen() {
    @Test fun openingAnEditionThatIsNotOnDiskReportsItsError() {
        launch()
        var error: EditionPresenter.OpenError? = null
        // Calls the presenter directly on an edition that was never downloaded; the assertion
        // right after it expects the error to be delivered during the call.
        manager.editionsInstance.editionPresenter.openEdition(edition("Valley Daily 15.12.2026"), activity) { error = it }
        assertEquals(EditionPresenter.OpenError.EDITION_NOT_DOWNLOADED, error)
        assertNull(shadowOf(activity).peekNextStartedActivity())
    }
}
