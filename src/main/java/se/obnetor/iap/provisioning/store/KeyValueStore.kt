package se.obnetor.iap.provisioning.store

/**
 * Text values stored under keys.
 */
interface KeyValueStore {
    /** The value stored under [key], or null when there is none. */
    fun get(key: String): String?

    fun put(key: String, value: String)
}
