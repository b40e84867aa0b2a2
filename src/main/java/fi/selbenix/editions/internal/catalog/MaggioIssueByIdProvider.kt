/*
 * Looks up a catalog issue by its id, giving a nullable MaggioIssue.
 */
package fi.selbenix.editions.internal.catalog

import java.util.UUID

internal interface MaggioIssueByIdProvider {
    fun issue(issueId: UUID): MaggioIssue?
}
