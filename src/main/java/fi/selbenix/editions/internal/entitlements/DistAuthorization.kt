package fi.selbenix.editions.internal.entitlements

import java.util.Date

/** The user's issue entitlements as granted by the dist backend, valid until expiresAt. */
internal class DistAuthorization(
    val blob: String?,
    val entitlements: IssueAccessEntitlements,
    private val expiresAt: Date?,
) {
    /** An authorization without an expiry date is never trusted from the cache. */
    val hasExpired: Boolean
        get() = expiresAt == null || expiresAt.time <= System.currentTimeMillis()
}

internal class DistAuthorizationResponse(
    val authorization: DistAuthorization?,
    val maggioBearerToken: String?,
)
