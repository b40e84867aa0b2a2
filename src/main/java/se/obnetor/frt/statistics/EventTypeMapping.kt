package se.obnetor.frt.statistics

/**
 * Picks an event's type by the attribute named [key]: [values] maps that attribute's value to the type.
 */
data class EventTypeMapping(val key: String, val values: Map<String, String>)
