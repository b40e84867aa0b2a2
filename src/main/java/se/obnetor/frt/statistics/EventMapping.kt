package se.obnetor.frt.statistics

/**
 * The fields sent for one event type: each value is a Mustache template over the event's attributes.
 */
data class EventMapping(val mapping: Map<String, String>)
