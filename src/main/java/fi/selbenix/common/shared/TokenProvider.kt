package fi.selbenix.common.shared

import java.util.UUID

/** Supplies the app's token (a JWT) when the SDK needs one. */
interface TokenProvider {
    val hasToken: Boolean

    /** Calls completion with the token, or null when there is none. */
    fun token(reason: RequestReason, trigger: TokenRequestTrigger, completion: (String?) -> Unit)

    /** Why a token is asked for. */
    sealed class RequestReason {
        object NoAccess : RequestReason()
        class NoToken(val contentId: UUID?) : RequestReason()
        class NoEntitlements(val contentId: UUID?) : RequestReason()
    }

    /** What the user did that needs the token. */
    enum class TokenRequestTrigger {
        EDITION_DOWNLOAD
    }
}
