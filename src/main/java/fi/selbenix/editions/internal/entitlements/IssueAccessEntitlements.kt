/*
 * Decides whether catalog entries may be opened. A blanket flag grants everything. Otherwise a
 * product entitlement covering the publish date, or a listed guid, grants a single entry.
 * Instances come only from the two companion factories.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.editions.internal.catalog.CatalogEntry

internal class IssueAccessEntitlements private constructor(
        val accessToEverything: Boolean = false,
        private val guids: List<String> = emptyList(),
        private val products: Map<String, IssueProductAccessEntitlement> = emptyMap()) {

    /**
     * The product entitlement is checked before the guid list. An entry whose product has no
     * entitlement still passes if its guid is listed.
     */
    fun hasAccessToCatalogEntry(catalogEntry: CatalogEntry): Boolean {
        if (accessToEverything) {
            return true
        }
        val productAccess = products[catalogEntry.productTag]
        if (productAccess != null && productAccess.rangesCoverDate(catalogEntry.publishDate)) {
            return true
        }

        if (guids.contains(catalogEntry.guid)) {
            return true
        }

        return false
    }

    /**
     * Only a product entitlement without ranges counts here, so guid grants never make this true.
     */
    fun hasAccessToAllOfProduct(productTag: String): Boolean {
        if (accessToEverything) {
            return true
        }

        val productAccess = products[productTag]
        if (productAccess?.hasAccessToAllIssues == true) {
            return true
        }

        return false
    }

    companion object {
        fun accessToEverything(): IssueAccessEntitlements {
            return IssueAccessEntitlements(accessToEverything = true)
        }

        fun access(guids: List<String>?, products: List<IssueProductAccessEntitlement>?): IssueAccessEntitlements {
            // Null inputs become empty collections, so a call with both null denies everything.
            val guidsNonNull = guids ?: emptyList()
            // Entries are keyed by productTag, so when tags are duplicated the last entitlement in
            // the list wins.
            val productsMap = products?.associateBy({ it.productTag }, { it }) ?: emptyMap()
            return IssueAccessEntitlements(
                    accessToEverything = false,
                    guids = guidsNonNull,
                    products = productsMap)
        }
    }
}
