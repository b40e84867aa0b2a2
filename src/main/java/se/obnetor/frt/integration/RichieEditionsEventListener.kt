package se.obnetor.frt.integration

/**
 * Callback that RichieEditionsEvents.notify invokes on each subscriber, passing the event type.
 */
interface RichieEditionsEventListener {
    fun updateAdapter(eventType: String?)
}
