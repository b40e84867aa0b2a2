/*
 * Starts the whole app through AppHarness on the "epaper" screen. It then checks that the
 * resulting screen view reaches the harness backend as a pageView statistics event, named
 * "E-paper" and carrying the e-paper product id.
 */
package se.obnetor.frt.statistics

import com.zalvetix.mobile.epaper.richie.AppHarness
import com.zalvetix.mobile.epaper.richie.idleUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EpaperStatisticsTest {
    private val app = AppHarness()

    /**
     * Stops the harness after every test, whether the test passed or failed.
     */
    @After fun stop() = app.stop()

    @Test
    fun theScreensViewShowReachesTheBackendAsAnEpaperPageView() {
        app.launch("epaper")

        // Waits for at least one event. The check fails if idleUntil reports that none arrived.
        assertTrue(idleUntil { app.backend.receivedEvents().isNotEmpty() })
        // Only the first received event is checked.
        val event = JSONObject(app.backend.receivedEvents().first())
        assertEquals("pageView", event.getString("type"))
        assertEquals("E-paper", event.getString("name"))
        assertEquals("epaper-demo_EPAPER", event.getString("productId"))
    }
}
