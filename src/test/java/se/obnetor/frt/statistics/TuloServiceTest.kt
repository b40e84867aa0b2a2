/*
 * Sends events through a real TuloService to a local EditionsBackend and reads what arrives. setUp
 * loads the bundled statistics config, points its Tulo event URL at the backend, and initializes
 * the service. Each log call first passes the event through TuloEventInterceptor. The tests check
 * event typing, product ids, publish dates taken from issue names, and the user block built from
 * the login products stored in the "login" preferences. tearDown stops the backend and signs out
 * of both login managers, so no login state carries into the next test.
 */
package se.obnetor.frt.statistics

import android.content.Context
import backend.EditionsBackend
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zalvetix.mobile.tulo.TuloProvider
import java.io.InputStreamReader
import java.util.Date
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import se.obnetor.iap.provisioning.ProvisioningManagerProvider
import se.obnetor.iap.provisioning.backend.ProductValidity

@RunWith(RobolectricTestRunner::class)
class TuloServiceTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val loginPrefs = context.getSharedPreferences("login", Context.MODE_PRIVATE)
    private lateinit var backend: EditionsBackend
    private val service = TuloService()

    @Before
    fun setUp() {
        backend = EditionsBackend.start()
        // Reset before init, so the service starts without a tracker left from an earlier test.
        TuloProvider.tracker = null
        // The bundled statistics config, sending to this backend.
        val core = context.assets.open("config/core.json").use { Gson().fromJson(InputStreamReader(it), JsonObject::class.java) }
        val statistics = core.getAsJsonObject("statistics")
        // Only the event URL is changed, and every other statistics setting comes from the bundled
        // config.
        statistics.getAsJsonObject("Tulo").addProperty("eventUrl", "${backend.baseUrl()}/tulo/events")
        @Suppress("UNCHECKED_CAST")
        service.init(context, Gson().fromJson(statistics, Map::class.java) as Map<String, Any>)
    }

    @After
    fun tearDown() {
        backend.stop()
        // Logs out of both the provisioning login and Firebase auth, undoing what
        // logInWithStoredProducts sets up.
        ProvisioningManagerProvider.provide(context).loginManager()?.logOut()
        FirebaseAuth.getInstance().signOut()
    }

    private fun log(name: String, vararg attributes: Pair<String, Any?>) =
        service.logEvent(TuloEventInterceptor().onEvent(StatisticsEvent.Builder().event(name).attributes(mapOf(*attributes)).build()))

    /** The events received once [count] have arrived; the tracker sends them one by one, in order. */
    private fun awaitEvents(count: Int): List<JSONObject> {
        // Polls every 20 ms for up to 10 seconds. It returns whatever has arrived by then, so a
        // shortfall fails in the assertions instead of hanging.
        val deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(10)
        while (backend.receivedEvents().size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return backend.receivedEvents().map { JSONObject(it) }
    }

    private fun logInWithStoredProducts(products: String) {
        // commit() writes synchronously, so the products are stored before the login reads them.
        loginPrefs.edit().putString("validProducts", products).commit()
        ProvisioningManagerProvider.provide(context).loginManager()!!.logIn()
        FirebaseAuth.getInstance().signIn("user-1^payway-7")
    }

    @Test
    fun eventsAreTypedByTheirMappingAndEpaperEventsUseTheEpaperProduct() {
        log("viewShow", "viewName" to "articleView") // typed viewShow, but only the splash view is an app open
        log("viewShow") // no viewName to type it by: dropped
        log("epaperOpened", "viewName" to "epaperOpen", "editionId" to "e-1")
        log("viewShow", "viewName" to "splash")

        val events = awaitEvents(2)
        // Of the four events logged, only two reach the backend. The epaper event is sent as
        // "EpaperOpened", with the "_EPAPER" product id and its editionId under data. The splash
        // view is sent as "AppOpen", with the plain product id.
        assertEquals(listOf("EpaperOpened", "AppOpen"), events.map { it.getString("name") })
        assertEquals("epaper-demo_EPAPER", events[0].getString("productId"))
        assertEquals("e-1", events[0].getJSONObject("data").getString("editionId"))
        assertEquals("epaper-demo", events[1].getString("productId"))
    }

    @Test
    fun epaperPageContentIsPublishedOnTheDateItsIssueNameGives() {
        log("epaperNavigateToPage", "IssueName" to "2026-12-15T06:00Z")
        log("epaperNavigateToPage", "IssueName" to "Valley Daily 15.12.2026")

        val contents = awaitEvents(2).map { it.getJSONObject("content") }
        // An ISO date-time in IssueName becomes publishDate, with the seconds written out. A name
        // that is not such a date gives no publishDate.
        assertEquals("2026-12-15T06:00:00Z", contents[0].getString("publishDate"))
        assertFalse(contents[1].has("publishDate"))
    }

    @Test
    fun loggedInUserGetsItsStoredProductsExpiredOnesRevived() {
        val yesterday = Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))
        // The only stored product expired a day ago, yet it still shows up in the user's products.
        logInWithStoredProducts(Gson().toJson(listOf(ProductValidity("premium", yesterday))))
        log("viewShow", "viewName" to "splash")

        val user = awaitEvents(1).single().getJSONObject("user")
        // paywayId is the part of the signed-in user string after "^".
        assertEquals("payway-7", user.getString("paywayId"))
        assertEquals("[\"premium\"]", user.getJSONArray("products").toString())
    }

    @Test
    fun unparsableStoredProductsAreReset() {
        logInWithStoredProducts("{broken")
        log("viewShow", "viewName" to "splash")

        // Products that cannot be parsed produce an event without a user block. They also
        // overwrite the stored value with an empty JSON list.
        assertFalse(awaitEvents(1).single().has("user"))
        assertEquals("[]", loginPrefs.getString("validProducts", null))
    }
}
