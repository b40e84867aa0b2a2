/*
 * Builds a typed event config from a loose map through a Gson JSON round trip, and adds helpers to
 * overlay string maps and resolve an event's type.
 */
package se.obnetor.frt.statistics

import com.google.gson.Gson

data class TuloEventConfig(
        @com.google.gson.annotations.SerializedName("Tulo") val tulo: Map<String, String>,
        val defaultMissingValue: String,
        val commonMapping: Map<String, String>,
        val eventTypeMapping: Map<String, EventTypeMapping>,
        val events: Map<String, EventMapping>
) {
    companion object Factory {
        @JvmStatic
        fun fromMap(config: Map<String, Any?>): TuloEventConfig {
            val gson = Gson()
            // The round trip lets Gson bind nested maps to the declared field types.
            return gson.fromJson(gson.toJson(config), TuloEventConfig::class.java)
        }
    }
}

fun Map<String, String>.merge(other: Map<String, String>): Map<String, String> {
    val clone = this.toMutableMap()
    // Entries from other win on duplicate keys, so {a=1} merged with {a=2} gives {a=2}.
    other.entries.forEach { clone[it.key] = it.value }
    return clone.toMap()
}

fun Map<String, EventTypeMapping>.findEventType(event: StatisticsEvent): String? {
    // Check if any of the attributes can be confirmed by the config
    this[event.eventName]?.apply {
        val eventType = event.attributes[this.key]
        // An absent or non-String attribute, or a value with no mapping, falls through to null.
        if (eventType is String) {
            this.values[eventType]?.apply { return this }
        }
    }

    return null
}
