/*
 * Forwards app statistics events to the Tulo engagement tracker. init must run first to set the
 * context, config and tracker. Each logEvent then refreshes the tracker's user from login state
 * and stored products, and derives a Tulo event type from the event name, optionally through an
 * attribute-based type mapping. It looks up that type's configured mapping, renders the mapping's
 * mustache templates against the event attributes, and picks a tracker call from the Tulo event
 * name. Most tracker calls set content, track, then clear the content again. The product id is
 * reset on every event and gets the "_EPAPER" suffix for epaper events.
 */
package se.obnetor.frt.statistics

import java.io.StringWriter

import se.obnetor.frtutilities.template.TemplateProvider
import adeprimo.com.tuloengagetracker.Content
import adeprimo.com.tuloengagetracker.Tracker
import adeprimo.com.tuloengagetracker.User
import android.content.Context
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.ktx.Firebase
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.zalvetix.mobile.tulo.TuloEvent
import com.zalvetix.mobile.tulo.TuloProvider
import com.zalvetix.mobile.tulo.TuloUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import se.obnetor.frtutilities.ktx.ContextUtils
import se.obnetor.iap.provisioning.LoginManager
import se.obnetor.iap.provisioning.ProvisioningManagerProvider
import se.obnetor.iap.provisioning.backend.ProductValidity
import se.obnetor.iap.provisioning.store.KeyValueStore
import se.obnetor.iap.provisioning.store.SharedPreferenceStore
import timber.log.Timber
import org.json.JSONObject

/**
 * Renders the receiver as a mustache template with the event attributes as its context. For
 * example, "{{IssueName}}" with IssueName "Morning" renders as "Morning".
 */
private fun String.resolveMustache(attributes: Map<String, Any?>): String {
    val writer = StringWriter()
    val mustache = TemplateProvider.getMustache(this, "")
    mustache.execute(attributes, writer)
    return writer.toString()
}

class TuloService() : StatisticsManager.StatisticsService {

    private lateinit var tracker: Tracker
    private lateinit var tuloEventConfig: TuloEventConfig
    private lateinit var context: Context

    private var tempProduct: List<ProductValidity>? = null

    /**
     * Must run before logEvent, since the tracker, config and context are lateinit. A non-String
     * "productId" in the "tulo" config throws.
     */
    override fun init(context: Context, config: Map<String, Any>) {
        this.context = context
        this.tuloEventConfig = TuloEventConfig.fromMap(config)
        // The tracker is built from the whole config map, while the product id comes from the
        // "tulo" sub-map of the parsed config.
        tracker = TuloProvider.provide(context, config)

        // This sets the default product id. trackTuloEvent resets to this value before handling
        // each event.
        tracker.setProductId(tuloEventConfig.tulo["productId"])

        ContextUtils.doOnActivityCreated(context) { }
    }

    private var user: User? = null

    private val permission = "premium"

    /**
     * This lazily created Gson is shared by the product store helpers for reading and writing the
     * stored list.
     */
    private val productGson by lazy { Gson() }

    /**
     * here we are fetching user data and create or update user in the tulo.
     */
    private fun userLoginData() {
        // Runs at the start of every logEvent. It does nothing when there is no login manager or
        // the user is logged out.
        val loginManager: LoginManager? = ProvisioningManagerProvider.provide(context).loginManager()
        if (loginManager?.isUserLoggedIn() == true) {
            val auth = Firebase.auth
            val currentUser = auth.currentUser

            //getting paywayId from firebase
            val uuid: List<String>? = currentUser?.uid?.split("^")

            //getting products id from provision
            val sharedPreferences = context.applicationContext.getSharedPreferences("login", Context.MODE_PRIVATE)
            val sharedPreferenceStore : KeyValueStore = SharedPreferenceStore(sharedPreferences)
            tempProduct = sharedPreferenceStore.getProducts()
            // The stored products are read a second time here. An empty list becomes null, so the
            // user is left unchanged. Expired entries go through reviveExpired, so recently
            // expired product names are still sent, and nothing is written back to the store.
            val productIds: Array<String>? = sharedPreferenceStore.getProducts()?.takeIf { it.isNotEmpty() }
                    ?.reviveExpired()?.map { it.name }?.toTypedArray()

            //the user is only updated when there are stored products
            if (productIds != null) {
                // The paywayId is the second "^"-separated part of the Firebase uid, so "abc^123"
                // gives "123". A uid with no "^" makes get(1) throw IndexOutOfBoundsException.
                val userBuilder = User.builder().paywayId(uuid?.get(1))
                        .products(productIds)

                tracker.setUser(userBuilder.build(), true)
            }
        }
    }

    /**
     * Each product whose validTo is before now is replaced by it.extend(extension). By default the
     * extension is one hour, which is 3,600,000 ms. Products that are still valid are returned as
     * they are.
     */
    private fun Collection<ProductValidity>.reviveExpired(extension: Long = TimeUnit.HOURS.toMillis(1)): List<ProductValidity> {
        val date = java.util.Date()
        return map {
            if (it.validTo.before(date)) {
                it.extend(extension)
            } else {
                it
            }
        }
    }

    /**
     * A null list writes nothing. Otherwise the list is stored as JSON under KEY_VALID_PRODUCTS.
     */
    private fun KeyValueStore.putProducts(products: List<ProductValidity>?) {
        products?.let {
            put(KEY_VALID_PRODUCTS, productGson.toJson(it))
        }
    }

    private fun KeyValueStore.getValidProducts(): List<ProductValidity>? {
        return getProducts()?.filter { it.validTo.after(Date()) }
    }

    /**
     * A missing key gives null. Malformed JSON is logged and overwritten with an empty list, and
     * null is returned, so the next read finds an empty list.
     */
    private fun KeyValueStore.getProducts(): List<ProductValidity>? {
        val productsJson = get(KEY_VALID_PRODUCTS) ?: return null
        return try {
            productGson.fromJson<List<ProductValidity>>(productsJson, object : TypeToken<List<ProductValidity>>() {}.type)
        } catch (jse: JsonSyntaxException) {
            Timber.e(jse, "Could not read products, removing them.")
            putProducts(emptyList())
            return null
        }
    }

    override fun logEvent(event: StatisticsEvent?) {

        userLoginData()

        // With no type mapping configured, every event is dropped once the user has been
        // refreshed.
        if (tuloEventConfig.eventTypeMapping.isNullOrEmpty()) {
            return
        }
        //get type from supported types
        val type =
                tuloEventConfig.eventTypeMapping?.get(event?.eventName)?.let { eventMapping ->
                    val eventTypesMapValue = event!!.attributes[eventMapping.key]
                    // The return exits logEvent itself, not only the let block. For example, with
                    // a mapping of "view" to key viewName and values {splash to viewShow], an
                    // event "view" with viewName "splash" gets type "viewShow". With viewName
                    // "other" the type stays "view", and with no viewName the event is dropped.
                    // Names absent from the mapping keep their own event name.
                    if (eventTypesMapValue == null) {
                        Timber.d("No mapping for $eventTypesMapValue")
                        return
                    }
                    eventMapping.values[eventTypesMapValue] ?: event.eventName
                } ?: event!!.eventName

        //if there are no more processing needed for this event
        if (type == null) {
            // The type is null only when the event name itself is null.
            return
        }

        //get eventMapping description
        val eventMapping = tuloEventConfig.events?.get(type) ?: return

        Log.d("TuloService", "Tulo events new version eventMapping===>++++ " + Gson().toJson(eventMapping) + "\n eventMapping.mapping " + Gson().toJson(eventMapping.mapping))

        //Resolve mustache from attributes if any exist
        val resolvedMapping =
                eventMapping.mapping.mapValuesTo(LinkedHashMap(eventMapping.mapping.size)) {
                    // Every mapping value is rendered against the same attributes. The
                    // LinkedHashMap keeps the configured key order.
                    it.value.resolveMustache(event!!.attributes)
                }

        //track it to tulo
        trackTuloEvent(TuloUtils.getEventName(type), resolvedMapping, event)
    }

    private fun trackTuloEvent(eventName: String, resolvedMapping: Map<String, String>, event: StatisticsEvent?) {

        //Safe json to call the service with
        val jsonObj = JSONObject()

        //get article object from mapping
        val articleData =
                TuloUtils.getJSONObject(getArticleData(event!!))

        //content data for service
        val content = setEpaperContentForArticle(event)

        //use the default product id unless an epaper event switches it
        setProductId(false)

        // Only the first matching branch runs. Names that match no branch are ignored, as is
        // ARTICLELISTROWVIEW.
        when {
            // The article JSON built by getArticleData is sent together with the Content from
            // setEpaperContentForArticle.
            eventName == TuloEvent.ARTICLEVIEW.event -> trackArticleView(articleData, content)
            eventName == TuloEvent.ARTICLELISTVIEW.event -> trackArticleListView(eventName, event, content)
            eventName == TuloEvent.ARTICLELISTROWVIEW.event -> return
            eventName == TuloEvent.EPAPERLIST.event -> {
                setProductId(true)
                // The rendered mapping is converted by TuloUtils and then nested under "epaper" by
                // provideEpaperData.
                val resolvedMappingJSON = TuloUtils.getJSONObject(resolvedMapping.toString())
                val eventObj = provideEpaperData(resolvedMappingJSON)
                trackEventCommon(eventName, eventObj, null)
            }
            // hillaArticleScreenName was JSON-quoted by TuloEventInterceptor, so the quotes are
            // stripped before the value is used as the page-view name.
            eventName == TuloEvent.EPAPERMODULE.event -> {
                setProductId(true)
                //last screen name
                val currentScreen = TuloUtils.getStringValueWithOutQuotes(event, "hillaArticleScreenName")
                //track epaper view
                tracker.trackPageView(currentScreen, null, null, null)
            }
            // Opened, closed and downloaded events send the rendered mapping as event data, with
            // no content.
            eventName == TuloEvent.EPAPERMODULE.event || eventName == TuloEvent.EPAPEROPENED.event || eventName == TuloEvent.EPAPERCLOSED.event || eventName == TuloEvent.EPAPERDOWNLOADED.event -> {
                setProductId(true)
                trackEventCommon(eventName, TuloUtils.getJSONObject(resolvedMapping.toString()), null)
            }
            eventName == TuloEvent.EPAPERNAVIGATETOPAGE.event -> {
                setProductId(true)
                trackEpaperNavigateToPage(eventName, event, resolvedMapping)
            }
            // PAGEVIEW sends an empty JSON object, "{}", and does not use the mapping.
            eventName == TuloEvent.PAGEVIEW.event -> tracker.trackEvent(eventName, jsonObj.toString(), null)
            eventName == TuloEvent.VIEWSHOW.event -> trackEventViewShow(eventName, event, resolvedMapping)

            //Track Article Notifications
            eventName == TuloEvent.SHOWNOTIFICATION.event -> {
                // Each notification branch passes the same text as both the event type and the
                // prefix.
                trackArticleNotification(event, "showNotification", "showNotification")
            }
            eventName == TuloEvent.OPENNOTIFICATION.event -> {
                trackArticleNotification(event, "openNotification", "openNotification")
            }
            eventName == TuloEvent.NOTIFICATIONACTIVATED.event -> {
                trackArticleNotification(event, "activated", "activated")
            }
            eventName == TuloEvent.NOTIFICATIONDEACTIVATED.event -> {
                trackArticleNotification(event, "deactivated", "deactivated")
            }
        }
    }

    /**
     * This Content is built for every event, even when the branch that runs does not use it. For
     * example, customerAuthors "a,b" gives ["a","b"], while a missing attribute becomes "null" and
     * gives ["null"]. publicationDate is read from the top-level attributes, not from the article
     * map.
     */
    private fun setEpaperContentForArticle(event: StatisticsEvent): Content {
        return Content.builder()
            .authorId(getArticleAttribute(event, "customerAuthors").toString().split(",").toTypedArray())
            .keywords(getArticleAttribute(event, "customerConceptTags").toString().split(",").toTypedArray())
            .articleId(getArticleAttribute(event, "contentId"))
            .state(getUserStateAccess(event))
            .type(getType(event))
            .section(getArticleAttribute(event, "subject"))
            .title(getArticleAttribute(event, "teaserHeadline"))
            .publishDate(TuloUtils.convertDate(event.attributes["publicationDate"].toString()))
            .build()
    }

    /**
     * Returns article access type. Possible types are
     * - "" (empty string) if the article has no "isPremium" attribute
     * - "premium" if the article is premium
     * - "free" if the article is not premium
     */
    private fun getType(event: StatisticsEvent): String {
        // String?.toBoolean is true only for "true" in any letter case. So "TRUE" gives "premium",
        // and "yes" or "0" gives "free".
        return if (getArticleAttribute(event, "isPremium").isNullOrEmpty()) {
            ""
        } else if (getArticleAttribute(event, "isPremium").toBoolean()) {
            "premium"
        } else {
            "free"
        }
    }

    /**
     * return open state if article is accessible
     * locked state if article is locked
     */

    private fun getUserStateAccess(event: StatisticsEvent): String {
        // Only the text "false" gives "locked". A missing attribute stringifies to "null" and
        // therefore gives "open".
        return if (event.attributes["userHasAccess"].toString() != null) {
            if (event.attributes["userHasAccess"].toString() == "false") {
                "locked"
            } else {
                "open"
            }
        } else {
            ""
        }
    }


    /**
     * The notification content is built from contentId and notificationTitle, and it is cleared
     * after tracking so it does not carry over to later events.
     */
    private fun trackArticleNotification(event: StatisticsEvent?, eventType: String, eventPrefix: String) {
        tracker.setContent(setNotificationContent(event!!))
        tracker.trackArticleInteraction(eventType, eventPrefix)
        tracker.setContent(null)
    }

    /**
     * Only the "splash" view produces an app-open event. Every other viewShow produces no tracker
     * call.
     */
    private fun trackEventViewShow(eventName: String, event: StatisticsEvent?, resolvedMapping: Map<String, String>) {
        if (event!!.attributes["viewName"] == "splash") {
            tracker.trackEvent(TuloEvent.APPOPEN.event, null, null)
        }
    }

    /**
     * TuloUtils builds the content from the event. It is set only for this call and then cleared.
     */
    private fun trackEpaperNavigateToPage(eventName: String, event: StatisticsEvent?, resolvedMapping: Map<String, String>) {

        //content data for service
        val content = TuloUtils.setEpaperContent(event!!)

        tracker.setContent(content)
        tracker.trackEventWithContentData(eventName, TuloUtils.getJSONObject(resolvedMapping.toString()), null, null, null, null)
        tracker.setContent(null)
    }

    /**
     * jsonObj is stored as a String value, so the result holds escaped JSON text, for example
     * {"epaper":"{\"a\":1}"}, not a nested object.
     */
    private fun provideEpaperData(jsonObj: String): String {
        return JSONObject().put("epaper", jsonObj).toString()
    }

    /**
     * Clearing the content afterwards keeps it from being attached to the next tracked event.
     */
    private fun trackEventCommon(eventName: String, jsonObj: String, content: Content?) {
        tracker.setContent(content)
        tracker.trackEvent(eventName, jsonObj, null)
        tracker.setContent(null)
    }

    private fun trackArticleListView(eventName: String, event: StatisticsEvent?, content: Content?) {
        //last screen name
        val currentScreenName = TuloUtils.getStringValueWithOutQuotes(event!!, "hillaArticleScreenName")
        // The page view uses the quote-stripped screen name. The eventName and content parameters
        // are not read.
        tracker.trackPageView(currentScreenName, null, null, null)
    }

    private fun trackArticleView(jsonObj: String, content: Content?) {
        tracker.setContent(content)
        tracker.trackArticleView(jsonObj, null)
        tracker.setContent(null)
    }

    private fun setNotificationContent(event: StatisticsEvent): Content {
        return Content.builder()
            .articleId(event.attributes["contentId"].toString())
            .title(event.attributes["notificationTitle"].toString())
            .build()
    }

    /**
     * convert date into required format for tulo
     */

    private fun convertDate(dateStr: String?): Date {
        val tz = TimeZone.getTimeZone("UTC")
        val dt = SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'")
        dt.timeZone = tz

        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'").parse(dt.format(Date()))
    }

    /**
     * set product id tulo API
     * epaper events are tracked on a separate "_EPAPER" product
     */

    private fun setProductId(isEpaper: Boolean) = if (isEpaper) tracker.setProductId(tuloEventConfig.tulo["productId"] + "_EPAPER") else tracker.setProductId(tuloEventConfig.tulo["productId"])

    /**
     * Only String values found inside an "article" Map are returned. Anything else gives null.
     */
    private fun getArticleAttribute(event: StatisticsEvent, key: String): String? =
            (event.attributes["article"] as? Map<*, *>)?.get(key) as? String

    /**
     * builds the article json sent to tulo from the article attributes of the event
     */
    private fun getArticleData(event: StatisticsEvent): String {
        // org.json drops a key whose put value is null, so missing article fields are left out.
        // contentId and teaserHeadline are each written under two names.
        val articleData = JSONObject()
        articleData.put("teaserImageWidth", getArticleAttribute(event, "teaserImageWidth"))
        articleData.put("stories", getArticleAttribute(event, "stories"))
        articleData.put("teaserLeadin", getArticleAttribute(event, "teaserLeadin"))
        articleData.put("author", getArticleAttribute(event, "customerAuthors"))
        articleData.put("contentId", getArticleAttribute(event, "contentId"))
        articleData.put("teaserImageUuid", getArticleAttribute(event, "teaserImageUuid"))
        articleData.put("teaserHeadline", getArticleAttribute(event, "teaserHeadline"))
        articleData.put("geometries", getArticleAttribute(event, "geometries"))
        articleData.put("teaserImageCrop", getArticleAttribute(event, "teaserImageCrop"))
        articleData.put("categories", getArticleAttribute(event, "categories"))
        articleData.put("contentType", getArticleAttribute(event, "contentType"))
        articleData.put("publicationDate", getArticleAttribute(event, "publicationDate"))
        articleData.put("teaserImageHeight", getArticleAttribute(event, "teaserImageHeight"))
        articleData.put("updatedDate", getArticleAttribute(event, "updatedDate"))

        articleData.put("articleId", getArticleAttribute(event, "contentId"))
        articleData.put("title", getArticleAttribute(event, "teaserHeadline"))
        articleData.put("section", getArticleAttribute(event, "subject"))
        articleData.put("authorId", getArticleAttribute(event, "authorUUID"))
        articleData.put("keywords", getArticleAttribute(event, "customerConceptTags"))
        // type and state are added only when isPremium is a non-empty String. Both branches add
        // the same pair, just in a different order.
        if (getArticleAttribute(event, "isPremium").isNullOrEmpty()) {
            //type is not empty if isPremium returns true or false else type is empty
        } else if (getArticleAttribute(event, "isPremium").toBoolean()) {
            //type is "premium"
            articleData.put("type", getType(event))
            articleData.put("state", getUserStateAccess(event))
        } else {
            //type is "free"
            articleData.put("state", getUserStateAccess(event))
            articleData.put("type", getType(event))
        }

        val mainObject = JSONObject()
        // The result has the shape {"article":{...}}.
        mainObject.put("article", articleData)
        return mainObject.toString()
    }

    companion object {
        /**
         * This key is used in the "login" SharedPreferences read by userLoginData.
         */
        private const val KEY_VALID_PRODUCTS = "validProducts"
    }

    override fun getIdentifier(): String {
        return "Tulo"
    }

    /**
     * Global attribute updates are ignored.
     */
    override fun globalAttributesUpdated(globalAttributes: MutableMap<String, Any>) {
    }
}
