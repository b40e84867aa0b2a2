/*
 * Checks what the Setup content provider installs at start-up: the token key provider, a one-off
 * copy of the edition list into richieEditionsInfoList, and a statistics path that adds
 * attributes. The copy is made only at the first feed update, so clearing it and forcing another
 * update must leave it empty. A statistics service registered afterwards receives a plain event
 * with an "appType" attribute added on the way.
 */
package com.zalvetix.mobile.extension.hilla

import com.zalvetix.mobile.epaper.richie.AppHarness
import com.zalvetix.mobile.epaper.richie.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import se.obnetor.frt.integration.RichieEditionsManager
import se.obnetor.frt.integration.RichieEditionsTokenManager
import se.obnetor.frt.statistics.StatisticsEvent
import se.obnetor.frt.statistics.StatisticsManager
import unnamed.HillaEditionsTokenKeyProvider

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    private val app = AppHarness()

    @After
    fun stop() = app.stop()

    @Test
    fun startUpSetsTokenKeysBuildsTheEditionListOnceAndInterceptsStatistics() {
        // Only the Setup provider is started; no activity is launched.
        Robolectric.setupContentProvider(Setup::class.java)
        assertTrue(RichieEditionsTokenManager.tokenKeyProvider is HillaEditionsTokenKeyProvider)

        val manager = RichieEditionsManager.getManager(app.context, "epaper-demo")
        assertTrue(idleUntil { manager.richieEditionsInfoList.isNotEmpty() })
        // The info list is a copy of the manager's edition list once the first feed has arrived.
        assertEquals(manager.editionList, manager.richieEditionsInfoList)
        // Setup left after the first update: a later update does not rebuild the list.
        manager.richieEditionsInfoList.clear()
        manager.reloadFeed()
        manager.updateFeed()
        // Waits for the forced update to complete before the list is checked.
        assertTrue(idleUntil { manager.isFeedUpdated() })
        assertTrue(manager.richieEditionsInfoList.isEmpty())

        val logged = mutableListOf<StatisticsEvent>()
        StatisticsManager.getInstance().registerService(object : StatisticsManager.StatisticsService {
            override fun init(context: android.content.Context, config: Map<String, Any>) = Unit
            override fun logEvent(event: StatisticsEvent) { logged += event }
            override fun getIdentifier() = "test"
            override fun globalAttributesUpdated(globalAttributes: Map<String, Any>) = Unit
        }, app.context, emptyMap())
        // The event is built with no attributes, so "appType" can only come from the statistics
        // path Setup installed.
        StatisticsManager.getInstance().logEvent(StatisticsEvent.Builder().event("epaperPageView").build())
        assertEquals("Android", logged.single().attributes["appType"])
    }
}
