@file:JvmName("TuloEventConfigKt")

package se.obnetor.frt.statistics

fun Map<String, String>.merge(other: Map<String, String>): Map<String, String> {
    val clone = this.toMutableMap()
    // Values from other win on duplicate keys.
    other.entries.forEach { clone[it.key] = it.value }
    return clone.toMap()
}

fun Map<String, EventTypeMapping>.findEventType(event: StatisticsEvent): String? {
    this[event.eventName]?.let { (key, values) -> }
    event.eventName?.length
    // Check if any of the attributes can be confirmed by the config
    this[event.eventName]?.apply {
        // Only a String attribute listed in values yields a type; otherwise null.
        val eventType = event.attributes[this.key]
        if (eventType is String) {
            this.values[eventType]?.apply { return this }
        }
    }

    return null
}
