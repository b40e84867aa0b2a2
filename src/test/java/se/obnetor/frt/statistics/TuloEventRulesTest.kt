/*
 * Checks the attribute rules of TuloEventInterceptor, the findEventType lookup on an event-type
 * mapping, and the merge function for maps. The intercept helper builds a StatisticsEvent from a
 * name and attributes, runs it through the interceptor, and returns the resulting attributes.
 */
package se.obnetor.frt.statistics

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TuloEventRulesTest {

    private val interceptor = TuloEventInterceptor()

    private fun intercept(name: String, vararg attributes: Pair<String, Any?>): Map<String, Any?> =
        interceptor.onEvent(StatisticsEvent.Builder().event(name).attributes(mapOf(*attributes)).build()).attributes

    @Test
    fun pageTypeAndListEventNameFollowTheModuleId() {
        // The module ID front_tabs turns into "homepage" for both fields. Any other module gives
        // "sport page" and "main_view". With no module ID, neither field is set.
        val front = intercept("epaperPageView", "moduleID" to "front_tabs")
        assertEquals("homepage", front["pageType"])
        assertEquals("homepage", front["listEventName"])
        val sport = intercept("epaperPageView", "moduleID" to "sport")
        assertEquals("sport page", sport["pageType"])
        assertEquals("main_view", sport["listEventName"])
        val none = intercept("epaperPageView")
        assertNull(none["pageType"])
        assertNull(none["listEventName"])
    }

    @Test
    fun articleViewNameOnlyForArticleViews() {
        // For article views, a module ID starting with epaper_tabs gives "epaper_tabs", and other
        // modules give "article_view". The "articleView" view name gets no articleViewName but
        // does get hillaViewName "article".
        assertEquals("epaper_tabs", intercept("x", "viewName" to "article", "moduleID" to "epaper_tabs_2")["articleViewName"])
        assertEquals("article_view", intercept("x", "viewName" to "article", "moduleID" to "news")["articleViewName"])
        assertNull(intercept("x", "viewName" to "articleView", "moduleID" to "epaper_tabs")["articleViewName"])
        assertEquals("article", intercept("x", "viewName" to "articleView")["hillaViewName"])
    }

    @Test
    fun epaperNavigateFieldsAreJsonQuotedOnlyForNavigateEvents() {
        // Only for epaperNavigateToPage are these fields turned into JSON-quoted strings. The
        // number 3 becomes the text "3" in quotes.
        val navigate = intercept("epaperNavigateToPage", "IssueGuid" to "g-1", "IssuePageNumber" to 3, "Orientation" to "portrait")
        assertEquals("\"g-1\"", navigate["IssueGuid"])
        assertEquals("\"3\"", navigate["IssuePageNumber"])
        assertEquals("\"portrait\"", navigate["Orientation"])
        // A field the reader did not send is still there, as the quoted text null.
        assertEquals("\"null\"", navigate["IssuePageCount"])
        val closed = intercept("epaperClosed", "IssueGuid" to "g-1")
        // For epaperClosed, the same field keeps its raw value, and no IssuePageCount is added.
        assertEquals("g-1", closed["IssueGuid"])
        assertNull(closed["IssuePageCount"])
    }

    @Test
    fun findEventTypeReadsTheConfiguredAttribute() {
        // Maps the viewShow event to the viewName attribute. Only the view value "splash" maps to
        // a type, "appOpen".
        val mapping = mapOf("viewShow" to EventTypeMapping("viewName", mapOf("splash" to "appOpen")))
        fun type(name: String, viewName: Any?) =
            mapping.findEventType(StatisticsEvent.Builder().event(name).attribute("viewName", viewName).build())
        assertEquals("appOpen", type("viewShow", "splash"))
        // An unmapped value, a value that is not a string, or an event name that has no mapping
        // all give null.
        assertNull(type("viewShow", "article"))
        assertNull(type("viewShow", 1))
        assertNull(type("epaperClosed", "splash"))
    }

    @Test
    fun mergeLetsTheOtherMapWin() {
        // On the shared key b, the value from the argument map wins.
        assertEquals(mapOf("a" to "1", "b" to "3", "c" to "4"), mapOf("a" to "1", "b" to "2").merge(mapOf("b" to "3", "c" to "4")))
    }
}
