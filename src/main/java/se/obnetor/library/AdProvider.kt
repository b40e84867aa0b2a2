package se.obnetor.library

import android.content.Context
import android.view.View
import org.json.JSONObject

/** Builds the view of one ad from its provider's core config and the ad's own config. */
interface AdProvider {
    fun getView(context: Context, coreProviderConfig: JSONObject?, config: JSONObject): View?
}
