/*
 * Caches one manager per app id and drives each one's Editions feed through a small state machine.
 * The first getManager call for an id builds the manager. Its init creates the Editions instance
 * with two parts: a token provider that hands out a JWT signed for the "epaper" products, and an
 * analytics listener that forwards events to IAnalyticsEventRichie. init then starts updateFeed.
 * updateFeed moves UNINITIALIZED to INITIALIZED through the library's initialize callback, then
 * fetches editions and ends in FEED_UPDATED, notifying subscribers. To fetch again, callers run
 * reloadFeed and then updateFeed.
 */
package se.obnetor.frt.integration

import android.app.Application
import android.content.Context
import android.util.Log
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.common.shared.TokenProvider.RequestReason
import fi.selbenix.common.shared.TokenProvider.TokenRequestTrigger
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener
import fi.selbenix.editions.Edition
import fi.selbenix.editions.Editions
import fi.selbenix.editions.EditionsConfiguration
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import se.obnetor.frt.integration.RichieEditionsManager.State.*
import se.obnetor.frt.ui.fragment.IAnalyticsEventRichie
import se.obnetor.frtutilities.ResourceManager
import se.obnetor.iap.provisioning.permission.PermissionManager
import timber.log.Timber

/**
 * Keeps one Richie Editions instance per app id and tracks the state of its feed.
 */
class RichieEditionsManager {
    companion object {

        private val editionsMap = mutableMapOf<String, RichieEditionsManager>()

        /**
         * The context is only read when the manager for this appId is first built. Later calls
         * return the cached manager and ignore the context passed in.
         */
        fun getManager(context: Context?, appId: String): RichieEditionsManager {
            return if (editionsMap.containsKey(appId)) {
                editionsMap.getValue(appId)
            } else {
                val richieEditionsManager = RichieEditionsManager()
                richieEditionsManager.init(context, appId )
                editionsMap[appId] = richieEditionsManager
                richieEditionsManager
            }
        }
    }

    /**
     * Set through setAnalyticsListener. Events that arrive before it is set are only logged,
     * because the listener checks isInitialized first.
     */
    lateinit var iAnalyticsEventRichie: IAnalyticsEventRichie
    /**
     * Set to true by the token provider when it generates a replacement token. Nothing in this
     * class sets it back to false.
     */
    var retryDownloadForEntitlementsExpired = false
    lateinit var editionsInstance: Editions
    /**
     * Only UNINITIALIZED and INITIALIZED make updateFeed start work. The other states mean a
     * request is in flight or the feed is loaded, so calls in those states do nothing.
     */
    private var state = UNINITIALIZED
    /**
     * getAndSet makes the body of init run at most once per manager.
     */
    private val initialized = AtomicBoolean()
    var editionList: List<Edition> = listOf()
    /**
     * Filled outside this class. It is emptied together with richieEditionsInfoList whenever a new
     * feed differs from the previous non-empty one.
     */
    var productsListAndEditionsListMap: MutableMap<List<String>, List<Edition>> = mutableMapOf()
    var richieEditionsInfoList: MutableList<Edition> = mutableListOf()
    private val richieEditionsEventManager = RichieEditionsEventManager()
    var downloadedRichieEditionsInfoMap = mutableMapOf<UUID, Edition>()
    var selectedDownloadedEditions = mutableListOf<UUID>()

    enum class State{
        UNINITIALIZED,
        INITIALIZING,
        INITIALIZED,
        UPDATING_FEED,
        FEED_UPDATED
    }

    enum class ProductType(val tag:String) {
        PRODUCTS("products"), DOWNLOADED("downloaded")
    }


    /**
     * Creates the Editions instance with a JWT token provider and starts loading the feed.
     */
    private fun init(context: Context?, appId: String) {
        if (!initialized.getAndSet(true)) {
            // The token is a var because the provider below captures it and may replace it. A null
            // product list signs an empty entitlement list.
            var token = RichieEditionsTokenManager().getToken(
                PermissionManager(ResourceManager(context, "shared")).productsForPermission("epaper") ?: listOf())
            Timber.d("RichieEditionsManager token created: ${token.isNotEmpty()}")
            val tokenProvider = object : TokenProvider {
                override val hasToken: Boolean
                    get() = true

                override fun token(
                    reason: RequestReason,
                    trigger: TokenRequestTrigger,
                    completion: (String?) -> Unit
                )
                {
                    Timber.d("richie token provider called $reason, trigger ${trigger.name}}")
                    /**
                     * When the entitlements are missing, a new token is generated,
                     * at most once every 90 seconds.
                     */
                    if (reason is RequestReason.NoEntitlements) {
                        // canGenerateNewToken measures from the last getToken call, including the
                        // one at startup. Example: a token made at t=1000s and a request at
                        // t=1050s gives 50, which is not over 90, so the old token is returned. A
                        // request at t=1100s gives 100, so a new token is signed.
                        if (RichieEditionsTokenManager().canGenerateNewToken()) {
                            token = RichieEditionsTokenManager().getToken(
                                PermissionManager(ResourceManager(context, "shared")).productsForPermission(
                                    "epaper"
                                ) ?: listOf())
                            retryDownloadForEntitlementsExpired = true
                            Timber.d("RichieEditionsManager new token created: " + token.isNotEmpty())
                        }
                    }

                    Timber.d("richie token returned, empty= " + token.isEmpty())

                    // The completion is called synchronously with the current token, which may be
                    // an empty string.
                    completion(token)

                }
            }
            val analyticsListener = object : AnalyticsListener {

                override fun onAnalyticsEvent(event: AnalyticsEvent) {
                    Log.d("Event", "Event : " + event.name)
                    if(::iAnalyticsEventRichie.isInitialized){
                        iAnalyticsEventRichie.onEvent(event)
                    }
                }
            }

            val editionsConfig = EditionsConfiguration(1f)

            // Editions needs an Application, which is taken from the context's applicationContext.
            val application = context?.applicationContext as? Application
            application?.let {
                editionsInstance = Editions(appId, tokenProvider, analyticsListener, it, editionsConfig)
            }

            // state is still UNINITIALIZED here, so this call starts initialization.
            updateFeed()
        }
    }

    fun updateFeed() {
        when (state) {
            UNINITIALIZED -> {
                state = INITIALIZING
                // On success, the recursive updateFeed takes the INITIALIZED branch, so one call
                // covers both initialization and the first fetch.
                editionsInstance.initialize { isInitialized ->
                    if (isInitialized) {
                        Timber.i("Richie instance initialized.")
                        state = INITIALIZED
                        updateFeed()
                    } else {
                        Timber.e("Could not initialize richie instance.")
                        editionList = listOf()
                        // Returning to UNINITIALIZED lets a later updateFeed retry initialization.
                        state = UNINITIALIZED
                    }
                }
            }
            INITIALIZED -> {
                // UPDATING_FEED is set before the asynchronous call, so repeated updateFeed calls
                // do nothing until the result arrives.
                state = UPDATING_FEED
                Log.d("Richi", "on resume called initialized")
                editionsInstance.updateFeed {
                    editionsInstance.editionProvider.editions().next { result ->
                        if (result.isSuccess) {
                            val editionFeed = result.getOrNull()
                            if (editionFeed != null) {
                                val editions = editionFeed.editions
                                // The caches are cleared only when a previous feed existed and
                                // changed. On the first load editionList is empty, so they are
                                // kept.
                                if (editionList.isNotEmpty() && editionList != editions) {
                                    productsListAndEditionsListMap.clear()
                                    richieEditionsInfoList.clear()
                                }
                                // The state changes before subscribers are notified, so
                                // isFeedUpdated already returns true inside their handlers.
                                state = FEED_UPDATED
                                editionList = editions
                                richieEditionsEventManager.updateFeed()
                            } else {
                                Timber.d("RichieEditionsFragment failed to update feed but result was success")
                                // Falling back to INITIALIZED lets the next updateFeed retry the
                                // fetch without initializing again.
                                state = INITIALIZED
                            }
                        } else {
                            Timber.d("RichieEditionsFragment failed to update feed")
                            state = INITIALIZED
                        }
                    }
                }
            }
            else -> {
            }
        }
    }

    fun isFeedUpdated() : Boolean{
        return state == FEED_UPDATED
    }

    /**
     * This only rewinds the state and fetches nothing. A following updateFeed call performs the
     * fetch.
     */
    fun reloadFeed() {
        state = INITIALIZED
    }

    fun subscribe(eventType: String?, eventListener: RichieEditionsEventListener){
        richieEditionsEventManager.events.subscribe(eventType, eventListener)
    }

    fun unSubscribe(eventType: String?, eventListener: RichieEditionsEventListener){
        richieEditionsEventManager.events.unsubscribe(eventType, eventListener)
    }

    fun setAnalyticsListener(iAnalyticsEventRichie : IAnalyticsEventRichie){
        this.iAnalyticsEventRichie = iAnalyticsEventRichie
    }

}
