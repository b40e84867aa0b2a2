package fi.selbenix.editions.internal.entitlements

/** Gives the token that encodes the user's entitlements, for the download info request. */
public interface AuthorizationBlobProvider {
    public fun authorizationBlob(completion: (String?, Throwable?) -> Unit)
}
