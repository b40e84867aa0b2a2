/*
 * Loads the catalog's issues and hands them, or an error, to completion.
 */
package fi.selbenix.editions.internal.io

import fi.selbenix.editions.internal.catalog.MaggioIssue

internal interface AllIssuesLoader {
    fun loadIssues(completion: (issues: List<MaggioIssue>?, error: Throwable?) -> Unit)
}
