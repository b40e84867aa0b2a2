package fi.selbenix.editions.internal.entitlements

import android.content.SharedPreferences
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.PublisherDataStore
import org.json.JSONObject

/**
 * Judges an authorization response: credentials that were sent but earned no authorization are
 * bad credentials.
 */
internal class DistAuthorizationResponseProcessor(
    sharedPreferences: SharedPreferences,
    publisherDataStore: PublisherDataStore?,
    issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
    analyticsAttributesHandler: ((JSONObject?) -> Unit)?,
) {
    enum class Result {
        OK,
        BAD_CREDENTIALS,
    }

    /** didTryAuthentication is null for a response read from the cache. */
    fun processResponse(response: DistAuthorizationResponse, didTryAuthentication: Boolean?): Result =
        if (didTryAuthentication == true && response.authorization == null) Result.BAD_CREDENTIALS else Result.OK
}
