package fi.selbenix.common

import fi.selbenix.common.shared.TokenProvider

/**
 * A decorator which always calls the provided token completion on the UI thread.
 *
 * @property tokenProvider The token provider implementation to decorate.
 */
class UiThreadTokenProvider(private val tokenProvider: TokenProvider) : TokenProvider {

    override val hasToken: Boolean
        get() = tokenProvider.hasToken

    override fun token(reason: TokenProvider.RequestReason, trigger: TokenProvider.TokenRequestTrigger, completion: (String?) -> Unit) {
        // The completion is sent to the UI thread whichever thread the wrapped provider answers
        // on. The reason and trigger pass through unchanged.
        tokenProvider.token(reason, trigger) { token ->
            UiThreadExecutor.execute { completion(token) }
        }
    }
}
