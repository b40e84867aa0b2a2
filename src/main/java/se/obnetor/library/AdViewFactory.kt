package se.obnetor.library

/** The ad providers registered at start-up, by provider name (e.g. "SmartDisplay"). */
object AdViewFactory {
    private val providers = mutableMapOf<String, AdProvider>()

    @Synchronized
    fun registerAdProvider(name: String, provider: AdProvider) {
        providers[name] = provider
    }

    @Synchronized
    fun getAdProvider(name: String): AdProvider? = providers[name]
}
