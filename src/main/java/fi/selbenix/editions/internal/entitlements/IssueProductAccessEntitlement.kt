/*
 * Holds one product's entitlement as date ranges, where a null range list means every issue of the
 * product is covered.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import java.util.Date

internal data class IssueProductAccessEntitlement(val productTag: String, val ranges: List<List<Date>>?) {
    val hasAccessToAllIssues: Boolean
        get() = ranges == null

    /**
     * Each inner list is read as start and end, inclusive at both ends and compared in
     * milliseconds, so a date equal to the end date matches. A null date matches only when all
     * issues are covered.
     */
    fun rangesCoverDate(date: Date?): Boolean {
        if (hasAccessToAllIssues) {
            return true

        } else if (date == null) {
            Log.warn { "Date is null" }
            return false

        } else {
            // ranges cannot be null here as hasAccessToAllIssues is false
            val rangesNonNull = ranges ?: return false
            for (dateRange in rangesNonNull) {
                val startDate = dateRange[0]
                val endDate = dateRange[1]
                if (startDate.time <= date.time && date.time <= endDate.time) {
                    return true
                }
            }
        }

        return false
    }
}
