package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Optional
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.rxjava.Observable
import java.util.UUID

internal interface JwtProvider {
    /**
     * When this is null or blank, the gateway sends no bearer token.
     */
    val jwt: String?
    val jwtObservable: Observable<Optional<String>>

    class Exception(message: String) : java.lang.Exception(message)

    fun provideValidJwt(reason: TokenProvider.RequestReason, completion: (String?, Exception?) -> Unit)

    fun jwtDoesNotProvideEntitlements(contentId: UUID)
    fun jwtHasExpiredOrIsInvalid()
}
