/*
 * Checks an Editions instance whose initialize failed while nothing listened at the backend URL.
 * It must succeed when initialize is called again after the backend starts, and it can then page
 * its feed.
 */
package fi.selbenix.editions

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import backend.EditionsBackend
import com.zalvetix.mobile.epaper.richie.idleUntil
import fi.selbenix.common.shared.TokenProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class EditionsInitTest {
    private val application = RuntimeEnvironment.getApplication()

    @Test fun anInitThatFailedWhileTheBackendWasDownSucceedsOnRetry() {
        // Robolectric's default network lacks the internet capability that tells the SDK it is online.
        val connectivity = application.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) })
        // Starts and stops the stub backend only to learn a port, leaving nothing listening on it.
        val port = EditionsBackend.start().run { stop(); URL(baseUrl()).port }
        // Points the stored backend URL at that port; commit writes it synchronously, before
        // Editions is built.
        application.getSharedPreferences("editions_backend", Context.MODE_PRIVATE).edit()
            .putString("url", "http://127.0.0.1:$port").commit()
        // No token: the completion is called at once with null.
        val tokenProvider = object : TokenProvider {
            override val hasToken = false
            override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) = completion(null)
        }
        val editions = Editions("epaper-demo", tokenProvider, null, application)

        assertEquals(false, initialize(editions))
        // Restarts the backend on the same port, so the stored URL now reaches it.
        val backend = EditionsBackend.start(port)
        try {
            assertEquals(true, initialize(editions))
            var page: Page? = null
            // Refreshes the feed, then asks for a first page of two editions and keeps that page.
            editions.updateFeed { editions.editionProvider.editions(pageSize = 2).next { page = it.getOrThrow() } }
            idleUntil { page != null }
            assertEquals(listOf("Harbour Times 15.12.2026", "Valley Daily 15.12.2026"), page!!.editions.map { it.title })
        } finally {
            backend.stop()
        }
    }

    /**
     * Runs initialize and idles until its callback delivers true or false.
     */
    private fun initialize(editions: Editions): Boolean? {
        var result: Boolean? = null
        editions.initialize { result = it }
        idleUntil { result != null }
        return result
    }
}
