/*
 * Builds an engagement Tracker from the "Tulo" entry of a loosely typed config map. It fails fast
 * with NullPointerException when that entry, organisationId or eventUrl is missing or is not of
 * the expected type.
 */
package com.zalvetix.mobile.tulo

import adeprimo.com.tuloengagetracker.Tracker
import adeprimo.com.tuloengagetracker.utils.LogLevel
import android.app.Application
import android.content.Context

object TuloConfigProvider {
    internal fun fromMap(context: Context, config: Map<String, Any>?): Tracker {
        val tuloConfig = config?.get("Tulo") as? Map<String, Any?>
                ?: throw NullPointerException("Tulo config cannot be null.")

        val organisationId = tuloConfig["organisationId"] as? String
                ?: throw NullPointerException("Tulo config needs to contain an organization.")
        val eventUrl = tuloConfig["eventUrl"] as? String ?: throw NullPointerException("event url not found in config")

        return Tracker.TrackerBuilder(organisationId, eventUrl, context.applicationContext as Application)
                .productId(tuloConfig["productId"] as? String ?: "")
                .level(LogLevel.VERBOSE)
                .build()
    }
}
