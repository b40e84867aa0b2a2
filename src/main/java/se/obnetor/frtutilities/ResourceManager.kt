package se.obnetor.frtutilities

import android.content.Context
import com.google.gson.JsonObject

/**
 * Gives the JSON of one named config (e.g. "shared"), read through [ConfigManager].
 */
class ResourceManager(private val context: Context?, private val name: String) {

    /** The config as a JSON object, or null without a context or config. */
    fun json(): JsonObject? = context?.let { ConfigManager.getInstance(it).getConfig(name, JsonObject::class.java) }
}
