package se.obnetor.library

import android.content.Context
import android.view.View
import org.json.JSONObject

/** [AdProvider] with the surrounding content, a state and a failure listener. */
interface AdProvider2 {
    fun getView(
        context: Context,
        coreProviderConfig: JSONObject?,
        config: JSONObject,
        content: List<JSONObject>?,
        state: JSONObject?,
        listener: OnAdFailedListener?
    ): View?
}
