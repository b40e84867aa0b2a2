package fi.selbenix.editions.internal.catalog

import java.util.Date

/** What entitlement checks need to know of an issue. */
internal interface CatalogEntry {
    val guid: String
    val productTag: String
    val publishDate: Date?

    fun isAvailableFree(): Boolean
}
