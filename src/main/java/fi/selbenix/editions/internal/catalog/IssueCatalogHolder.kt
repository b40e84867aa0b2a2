/*
 * Holds a single IssueCatalog: configure builds it once and throws IllegalStateException if called
 * again, and issueCatalog stays null until configure runs.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider

internal object IssueCatalogHolder {

    var issueCatalog: IssueCatalog? = null
        private set

    fun configure(
        allIssuesLoader: AllIssuesLoader,
        onDiskEditionsProvider: OnDiskEditionsProvider
    ): IssueCatalog {
        check(issueCatalog == null) { "class has been configured" }
        issueCatalog = IssueCatalog(
            allIssuesLoader,
            onDiskEditionsProvider
        )
        return issueCatalog!!
    }
}
