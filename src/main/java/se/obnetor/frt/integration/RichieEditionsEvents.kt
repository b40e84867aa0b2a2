package se.obnetor.frt.integration

import java.util.ArrayList
import java.util.HashMap

/**
 * Keeps a listener list for each event type named at construction. Subscribe, unsubscribe and
 * notify act only on those types and silently ignore any other type, including null.
 */
class RichieEditionsEvents(vararg operations: String) {

    var listeners: HashMap<String, ArrayList<RichieEditionsEventListener>> = hashMapOf()

    init {
        for (operation in operations) {
            listeners[operation] = arrayListOf()
        }
    }

    fun subscribe(eventType: String?, listener: RichieEditionsEventListener) {
        listeners[eventType]?.add(listener)
    }

    fun unsubscribe(eventType: String?, listener: RichieEditionsEventListener) {
        listeners[eventType]?.remove(listener)
    }

    fun notify(eventType: String?) {
        // Iterates over a copy, so listeners can subscribe or unsubscribe during notification
        // without changing the current pass.
        listeners[eventType]?.toList()?.forEach {
            it.updateAdapter(eventType)
        }
    }
}
