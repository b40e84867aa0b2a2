package fi.selbenix.editions.internal.entitlements

/**
 * Carries the failure kind, the underlying exception as its cause, and whether credentials were
 * sent.
 */
internal class DistNetworkGatewayException(val error: Error, val originalException: Exception?, val didTryAuthentication: Boolean) : Exception(originalException) {
    enum class Error {
        NETWORK,
        ENTITLEMENTS_EXPIRED,
        ENTITLEMENTS_INVALID,
        NO_ENTITLEMENTS,
        UNKNOWN,
    }
}
