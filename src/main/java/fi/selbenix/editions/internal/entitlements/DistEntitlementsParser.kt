/*
 * Turns an entitlements JSON object into IssueAccessEntitlements, either full access when
 * "everything" is true or guid tags plus per-product entitlements with optional date ranges.
 * parseEntitlements is the entry point and hands the two arrays to parseGuids and parseProducts.
 * An absent array becomes null rather than an empty list, and malformed elements are logged and
 * skipped instead of failing the whole parse.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import org.json.JSONArray
import org.json.JSONObject
import java.text.ParseException
import java.util.Date

internal object DistEntitlementsParser {
    @Throws(ParseException::class)
    fun parseEntitlements(entitlementsDict: JSONObject?): IssueAccessEntitlements? {
        // A null object yields null entitlements, not an empty set, so callers must handle the
        // missing case.
        return if (entitlementsDict == null) {
            Log.warn { "No entitlements" }
            null
        } else {
            val result = if (entitlementsDict.optBoolean("everything")) {
                // Any other keys are ignored here; for example {"everything":true,"guids":["a"]}
                // gives full access and only logs a warning.
                if (entitlementsDict.length() > 1) {
                    Log.warn { "Unexpected amount of entitlements values when 'everything: true': $entitlementsDict" }
                }
                IssueAccessEntitlements.accessToEverything()
            } else {
                // optJSONArray returns null for a missing key or a non-array value, so either list
                // may reach access() as null.
                val tags = parseGuids(entitlementsDict.optJSONArray("guids"))
                val productEntitlements = parseProducts(entitlementsDict.optJSONArray("products"))
                IssueAccessEntitlements.access(tags, productEntitlements)
            }
            result
        }
    }

    private fun parseGuids(guids: JSONArray?): List<String>? {
        return if (guids == null) {
            null
        } else {
            mutableListOf<String>().apply {
                for (i in 0 until guids.length()) {
                    val tag = guids.optString(i)
                    if (tag == null) {
                        Log.warn { "Invalid guid at index $i" }
                    } else {
                        this.add(tag)
                    }
                }
            }
        }
    }

    @Throws(ParseException::class)
    private fun parseProducts(products: JSONArray?): List<IssueProductAccessEntitlement>? {
        return if (products == null) {
            null
        } else {
            // Products are added in array order, and a product that fails validation is omitted
            // without affecting the others.
            mutableListOf<IssueProductAccessEntitlement>().apply {
                for (i in 0 until products.length()) {
                    val product = products.optJSONObject(i)
                    if (product == null) {
                        Log.warn { "Invalid product json at index $i" }
                    } else {
                        val productTag = product.optString("product_tag")
                        val ranges = product.optJSONArray("ranges")
                        var success = true
                        // No parsed ranges means no date restriction (null), not an empty list
                        val dateRanges = (ranges?.run {
                            mutableListOf<List<Date>>().apply {
                                // The block returns false at the first bad range, which ends the
                                // loop early. Ranges already added are then discarded along with
                                // their product.
                                success = success && run {
                                    // This i shadows the product index, so range warnings report
                                    // positions within "ranges".
                                    for (i in 0 until length()) {
                                        val range = ranges.optJSONObject(i)
                                        if (range == null) {
                                            Log.warn { "Invalid range json at index $i" }
                                            return@run false
                                        } else {
                                            val from = range.optString("from")
                                            val to = range.optString("to")
                                            // A missing key and a whitespace-only value both fail
                                            // this check, since optString gives an empty string
                                            // when the key is absent.
                                            if (from.isBlank() || to.isBlank()) {
                                                Log.warn { "Missing from and/or to fields: $range" }
                                                return@run false
                                            } else {
                                                val fromDate =
                                                    DateFormatProvider.parseWithoutTimeZone(from)
                                                val toDate =
                                                    DateFormatProvider.parseWithoutTimeZone(to)
                                                if (fromDate == null || toDate == null) {
                                                    Log.warn { "Could not parse dates: $range" }
                                                    return@run false
                                                } else {
                                                    // Each range is stored as a two-element list, start
                                                    // then end. Their order is not checked, so a "from"
                                                    // later than its "to" is kept as is.
                                                    this.add(listOf(fromDate, toDate))
                                                }
                                            }
                                        }
                                    }
                                    true
                                }
                            }
                        })?.takeIf { it.isNotEmpty() }

                        // For example, ranges [{valid}, {"from" missing}] set success to false, so
                        // the product is logged and dropped rather than kept with only its valid
                        // range.
                        if (success == true) {
                            this.add(IssueProductAccessEntitlement(productTag, dateRanges))
                        } else {
                            Log.warn { "Invalid dict range: $product" }
                        }
                    }
                }
            }
        }
    }
}
