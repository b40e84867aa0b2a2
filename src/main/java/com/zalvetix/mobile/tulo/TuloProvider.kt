/*
 * Keeps one lazily created Tracker for the process. The first provide call builds it from config
 * through TuloConfigProvider and Tracker.init and caches it in tracker. Later calls return the
 * cached one and ignore the config they are given. provideInstance and provideOrNull only read
 * that cache, so they give null until provide has run.
 */
package com.zalvetix.mobile.tulo

import adeprimo.com.tuloengagetracker.Tracker
import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import timber.log.Timber

object TuloProvider {
    private const val TULO_NAME = "tulo_instance"

    var tracker: Tracker? = null

    internal fun provide(context: Context, config: JSONObject?): Tracker =
            provide(context, config?.toMap())

    fun provideInstance():Tracker?{
        return tracker
    }

    internal fun provide(
            context: Context,
            config: Map<String, Any>?
    ): Tracker {
        // A cached tracker wins, so a second call with a different config has no effect.
        tracker?.let {
            return it
        }

        val tracker = Tracker.init(TuloConfigProvider.fromMap(context, config))
        this.tracker = tracker
        return tracker
    }

    internal fun provideOrNull(): Tracker? {
        return tracker
    }

    internal fun startTuloSession(context: Context):Boolean {
        try {
            Tracker.instance().startSession()
        } catch (t:Throwable) {
            Timber.d(t, "Failed to start location tracking!")
        }
        return false
    }

}

/**
 * Converts recursively, so the result holds only plain maps, lists and scalar values, never
 * JSONObject or JSONArray, which is the form TuloConfigProvider casts against.
 */
internal fun JSONObject.toMap(): Map<String, Any> =
        keys().asSequence().associateWith {
            when (val value = get(it)) {
                is JSONArray -> value.toList()
                is JSONObject -> value.toMap()
                else -> value
            }
        }.toMap()

private fun JSONArray.toList(): List<Any> =
        (0 until length()).map {
            when (val value = get(it)) {
                is JSONArray -> value.toList()
                is JSONObject -> value.toMap()
                else -> value
            }
        }.toList()
