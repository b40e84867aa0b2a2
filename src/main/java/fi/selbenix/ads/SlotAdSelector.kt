/*
 * Runs an ad-selection script in an embedded Duktape JavaScript engine and forwards slot requests
 * to it. Construction creates the engine and exposes a window object whose two methods read and
 * write globalParameters. It then evaluates the script and binds its adSelector instance to the
 * global as. Every later method evaluates a one-line call on as, passing strings through
 * JSONObject.quote so they arrive as JavaScript string literals. Script errors are logged, and
 * getters then return null. After release, or if Duktape failed to load, duktape is null, calls
 * have no effect and getters return null.
 */
package fi.selbenix.ads

import com.squareup.duktape.Duktape
import fi.selbenix.ads.interfaces.ISlotAdSelector
import fi.selbenix.ads.interfaces.ReadWriteKeyValueStore
import fi.selbenix.common.Log
import org.json.JSONObject

class SlotAdSelector(adSelectorJavascript: String, globalParameters: ReadWriteKeyValueStore) : ISlotAdSelector {

    private var duktape: Duktape? = null

    init {
        try {
            duktape = Duktape.create()
        } catch (e: Error) {
            Log.error("Could not load Duktape. Slot ads are effectively disabled.")
            Log.error(e)
        }

        val adSelectorJavaInterface = object : AdSelectorJavaInterface {
            // Called from the script as window.richieGlobalParams; a null key returns null without
            // reading the store.
            override fun richieGlobalParams(key: String?) = key?.let { globalParameters.get(it) }

            override fun setRichieGlobalParams(key: String?, value: String?, maxAge: Int) {
                key?.let {
                    // A positive maxAge uses the expiring overload; zero or a negative value
                    // stores the entry without one.
                    if (maxAge > 0) {
                        globalParameters.set(it, value, maxAge)
                    } else {
                        globalParameters.set(it, value)
                    }
                }
            }
        }

        // The order matters: window must be bound before the script runs, and the script must
        // define adSelector before its instance is bound to "as", which every other method calls.
        // A script that fails closes the engine before construction fails.
        try {
            duktape?.set("window", AdSelectorJavaInterface::class.java, adSelectorJavaInterface)
            duktape?.evaluate(adSelectorJavascript)
            duktape?.evaluate("var as = adSelector.getInstance()")
        } catch (e: Exception) {
            release()
            throw e
        }
    }

    /**
     * Can be called more than once: after the first call duktape is null and later calls do
     * nothing.
     */
    override fun release() {
        if (duktape != null) {
            duktape?.close()
            duktape = null
        }
    }

    override fun setState(state: String) {
        try {
            duktape?.evaluate("as.setState(${JSONObject.quote(state)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun enableAd(identifier: String) {
        Log.debug { "Enabling ad: " + identifier }

        try {
            duktape?.evaluate("as.enableAd(${JSONObject.quote(identifier)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getAdList(): String? {
        var adList: String? = null
        try {
            // The list comes back as JSON text. If evaluate yields null, the cast to String
            // throws, and the catch turns that into a null return.
            adList = duktape?.evaluate("JSON.stringify(as.getAdList())") as String
        } catch (e: Exception) {
            Log.error(e)
        }
        return adList
    }

    override fun getAd(slot: String): String? {
        Log.debug { "slot: " + slot }

        // For slot top this builds {"slotName":"top"}; quote escapes any quotes or backslashes in
        // the name, so the object literal stays well-formed.
        val params = "{\"slotName\":${JSONObject.quote(slot)}}"

        var result: String? = null
        try {
            // The cast allows null, so a null from the engine is returned as is.
            result = duktape?.evaluate("JSON.stringify(as.getAd($params))") as String?
        } catch (e: Exception) {
            Log.error(e)
        }
        return result
    }

    override fun adDidDisplay(adIdentifier: String, slotName: String) {
        Log.debug { adIdentifier + ", " + slotName }
        try {
            duktape?.evaluate("as.didShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun adDidNotDisplay(adIdentifier: String, slotName: String) {
        Log.debug { adIdentifier + ", " + slotName }
        try {
            duktape?.evaluate("as.didNotShowAdForSlot(${JSONObject.quote(adIdentifier)}, ${JSONObject.quote(slotName)})")
        } catch (e: Exception) {
            Log.error(e)
        }
    }

    override fun getState(): String? {
        var state: String? = null
        try {
            // Like getAdList, a null from evaluate makes the cast throw, and the caught exception
            // leaves state null.
            state = duktape?.evaluate("JSON.stringify(as.getState())") as String
        } catch (e: Exception) {
            Log.error(e)
        }
        return state
    }

    /*
     * AdSelector Java Interface
     */
    interface AdSelectorJavaInterface {
        fun richieGlobalParams(key: String?): String?

        fun setRichieGlobalParams(key: String?, value: String?, maxAge: Int)

    }
}
