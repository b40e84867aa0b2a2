/*
 * Contract for a source of issue access, identified by an EntitlementsSource. It answers per
 * entry, per product or globally, and notifies registered listeners when a refresh succeeds or
 * fails.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

internal interface IssueAccessInformationProvider {
    val identifier: EntitlementsSource

    /**
     * May return null, unlike accessToEverything, which always returns a value.
     */
    fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess?

    fun accessToProduct(productTag: String): IssueAccess?

    fun accessToEverything(): IssueAccess

    interface Listener {
        fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider)
        fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, error: Throwable)
    }

    fun addAccessInformationUpdatesListener(listener: Listener)
    fun removeAccessInformationUpdatesListener(listener: Listener)
}
