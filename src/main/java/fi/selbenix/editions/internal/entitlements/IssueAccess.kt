/*
 * A three-way access answer for an issue: UNKNOWN beside yes and no.
 */
package fi.selbenix.editions.internal.entitlements

internal enum class IssueAccess {
    UNKNOWN,
    HAS_ACCESS,
    NO_ACCESS,
}
