/*
 * Contract for a component that exposes the current JWT and its changes, supplies a valid one
 * asynchronously for a given reason, and is told when it grants nothing or is rejected.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import io.reactivex.Observable
import java.util.UUID

interface JwtProvider {
    val jwt: String?
    val jwtObservable: Observable<Optional<String>>

    class Exception(message: String) : java.lang.Exception(message)

    fun provideValidJwt(reason: TokenProvider.RequestReason, completion: (String?, Exception?) -> Unit)

    fun jwtDoesNotProvideEntitlements(contentId: UUID?)
    fun jwtHasExpiredOrIsInvalid()
}
