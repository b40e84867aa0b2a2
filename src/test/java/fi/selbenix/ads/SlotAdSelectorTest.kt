/*
 * Runs a small ad selector script through SlotAdSelector, with an in-memory store for the script's
 * global parameters. The script is a singleton reached through getInstance. It reads parameters
 * with window.richieGlobalParams and writes them with window.setRichieGlobalParams, with or
 * without a max age, and it keeps its enabled and shown state in a JSON-serialisable object. The
 * test checks the answers come back as JSON text, that each write reaches the matching store
 * overload, that state round-trips through setState and getState with escaping intact, and that
 * everything answers null after release.
 */
package fi.selbenix.ads

import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SlotAdSelectorTest {

    /** Global parameters, remembering the max age each was written with (null: none). */
    private class Store : ReadWriteKeyValueStore {
        val values = mutableMapOf<String, String?>()
        val maxAges = mutableMapOf<String, Int?>()
        override fun get(key: String) = values[key]
        /**
         * The plain overload records a null max age, so a test can tell which overload the script
         * reached.
         */
        override fun set(key: String, value: String?) { values[key] = value; maxAges[key] = null }
        override fun set(key: String, value: String?, maxAge: Int) { values[key] = value; maxAges[key] = maxAge }
    }

    /**
     * getAd writes lastSlot with a max age of 60 and increments visits without one; an unknown or
     * not-enabled slot yields null.
     */
    private val script = """
        var adSelector = (function () {
            var instance;
            function create() {
                var ads = [{ id: 'a1', slot: 'top' }, { id: 'a2', slot: 'bottom' }];
                var state = { enabled: [], shown: {} };
                return {
                    getAdList: function () {
                        return ads.filter(function (ad) { return state.enabled.indexOf(ad.id) >= 0; });
                    },
                    getAd: function (params) {
                        window.setRichieGlobalParams('lastSlot', params.slotName, 60);
                        window.setRichieGlobalParams('visits', String(Number(window.richieGlobalParams('visits') || 0) + 1));
                        var found = this.getAdList().filter(function (ad) { return ad.slot === params.slotName; })[0];
                        return found ? { id: found.id, campaign: window.richieGlobalParams('campaign') } : null;
                    },
                    getState: function () { return state; },
                    setState: function (json) { state = JSON.parse(json); },
                    enableAd: function (id) { state.enabled.push(id); },
                    didShowAdForSlot: function (id, slot) { state.shown[slot] = id; },
                    didNotShowAdForSlot: function (id, slot) { delete state.shown[slot]; }
                };
            }
            return { getInstance: function () { return instance || (instance = create()); } };
        })();
    """

    @Test
    fun selectorScriptAnswersAdsAndKeepsStateThroughGlobalParameters() {
        // The preset campaign comes back inside the answer from getAd.
        val store = Store().apply { values["campaign"] = "spring" }
        val selector = SlotAdSelector(script, store)

        selector.enableAd("a1")
        assertEquals("""[{"id":"a1","slot":"top"}]""", selector.getAdList())
        assertEquals("""{"id":"a1","campaign":"spring"}""", selector.getAd("top"))
        assertEquals("top", store.values["lastSlot"])
        // The three-argument call reaches the max-age overload with 60.
        assertEquals(60, store.maxAges["lastSlot"])
        // Without a max age the script's value is stored through the plain overload.
        assertEquals("1", store.values["visits"])
        assertNull(store.maxAges["visits"])
        // a2 is never enabled, so the script returns null, which comes back as the text "null".
        assertEquals("null", selector.getAd("bottom"))

        selector.adDidDisplay("a1", "top")
        selector.adDidDisplay("a1", "side")
        // Showing and then not showing on "side" leaves only the "top" entry.
        selector.adDidNotDisplay("a1", "side")
        assertEquals("""{"enabled":["a1"],"shown":{"top":"a1"}}""", selector.getState())

        // Quotes and backslashes in a state reach the script intact.
        val state = """{"enabled":["a\"2\\"],"shown":{}}"""
        selector.setState(state)
        assertEquals(state, selector.getState())

        selector.release()
        assertNull(selector.getState())
        // After release, calls return Kotlin null, not the text "null".
        assertNull(selector.getAd("top"))
    }
}
