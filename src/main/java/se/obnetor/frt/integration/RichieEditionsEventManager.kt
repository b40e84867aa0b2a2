package se.obnetor.frt.integration

/**
 * Holds an event registry where only the update-feed type is registered, and fires that event
 * under a private lock.
 */
class RichieEditionsEventManager {
    private val lock = Any()
    var events = RichieEditionsEvents(EVENT_TYPE_UPDATE_FEED)

    fun updateFeed() {
        synchronized(lock) {
            events.notify(EVENT_TYPE_UPDATE_FEED)
        }
    }

    companion object {
        const val EVENT_TYPE_UPDATE_FEED = "updateFeed"
    }
}
