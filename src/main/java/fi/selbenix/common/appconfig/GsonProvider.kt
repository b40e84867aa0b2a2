/*
 * Shares one Gson, built lazily on first use, that does not escape HTML characters.
 */
package fi.selbenix.common.appconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder

object GsonProvider {
    private val gson: Gson by lazy { GsonBuilder().disableHtmlEscaping().create() }

    fun getDefaultGson(): Gson = gson
}
