package com.zalvetix.mobile.consent

import android.content.Context

/**
 * Holds the consent factories registered at start-up, one per provider name; a later
 * registration for the same name replaces the earlier.
 */
object ConsentManagerProvider {
    private val factories = mutableMapOf<String, ConsentManagerFactory>()

    @Synchronized
    fun registerFactory(factory: ConsentManagerFactory) {
        factories[factory.provides()] = factory
    }

    /**
     * A new manager from the factory registered for [provider], or null when none is. The
     * factories read their provider's settings from the core config themselves.
     */
    @Synchronized
    fun getConsentManager(context: Context, provider: String): ConsentManager? =
        factories[provider]?.createConsentManager(context, null)
}
