package fi.selbenix.editions.internal.entitlements

/** Where a provider's access information comes from. */
internal enum class EntitlementsSource {
    LOGIN,
}
