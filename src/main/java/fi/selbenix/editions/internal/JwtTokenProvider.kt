/*
 * Fetches tokens from a TokenProvider for edition downloads, keeps the latest one in jwt and
 * broadcasts every assignment, including null, through jwtObservable. The three request methods
 * differ only in the reason they pass along.
 */
package fi.selbenix.editions.internal

import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.internal.entitlements.JwtProvider
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.util.UUID
import kotlin.properties.Delegates

class JwtTokenProvider(
    private val tokenProvider: TokenProvider,
) : JwtProvider {
    // Every change of the token is published to observers
    override var jwt: String? by Delegates.observable(null) { _, _, newValue ->
        jwtPublisher.onNext(Optional(newValue))
    }

    /**
     * A PublishSubject does not replay, so subscribers see only tokens assigned after they
     * subscribe.
     */
    private val jwtPublisher: PublishSubject<Optional<String>> = PublishSubject.create()
    override val jwtObservable: Observable<Optional<String>> = jwtPublisher

    override fun provideValidJwt(reason: TokenProvider.RequestReason, completion: (String?, JwtProvider.Exception?) -> Unit) {
        // Storing the token before calling completion lets stream observers see it first; this
        // implementation passes null as the error.
        tokenProvider.token(reason, TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD) { token ->
            jwt = token
            completion(token, null)
        }
    }

    override fun jwtHasExpiredOrIsInvalid() {
        // There is no callback here, so the refreshed token reaches callers only through
        // jwtObservable.
        tokenProvider.token(TokenProvider.RequestReason.NoAccess, TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD) { token ->
            jwt = token
        }
    }

    override fun jwtDoesNotProvideEntitlements(contentId: UUID?) {
        tokenProvider.token(TokenProvider.RequestReason.NoEntitlements(contentId), TokenProvider.TokenRequestTrigger.EDITION_DOWNLOAD) { token ->
            jwt = token
        }
    }
}
