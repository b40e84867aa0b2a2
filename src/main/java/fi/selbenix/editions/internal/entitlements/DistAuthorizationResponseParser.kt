/*
 * Turns the dist backend's authorization answer into a DistAuthorizationResponse, leaving the
 * entitlements object to DistEntitlementsParser and the expiry text to DateFormatProvider.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.DateFormatProvider
import fi.selbenix.common.Log
import fi.selbenix.common.extensions.nonEmptyString
import org.json.JSONObject

/**
 * Reads `{"authorization": {"blob", "expires", "entitlements"}, "maggio_bearer_token"}`. Returns
 * null for text that is not a JSON object; an authorization without readable entitlements is
 * dropped.
 */
internal object DistAuthorizationResponseParser {
    fun parseResponse(response: String): DistAuthorizationResponse? {
        return try {
            val json = JSONObject(response)
            // A missing authorization object, or entitlements the parser rejects, gives a null
            // authorization while the bearer token is still read.
            val authorization = json.optJSONObject("authorization")?.let { authorizationJson ->
                DistEntitlementsParser.parseEntitlements(authorizationJson.optJSONObject("entitlements"))?.let {
                    DistAuthorization(
                        blob = authorizationJson.nonEmptyString("blob"),
                        entitlements = it,
                        expiresAt = authorizationJson.nonEmptyString("expires")?.let(DateFormatProvider::parseWithoutTimeZone),
                    )
                }
            }
            DistAuthorizationResponse(authorization, json.nonEmptyString("maggio_bearer_token"))
        } catch (e: Exception) {
            // Any parse failure is logged and swallowed, so callers see only null.
            Log.error(e)
            null
        }
    }
}
