package fi.selbenix.common.appconfig

import java.net.URL

/** The editions SDK's part of the app config; each field is null when the JSON lacks it. */
data class EditionsConfig(
    val editionsIssueListUrlTemplate: String? = null,
    val editionsOrgs: List<String>? = null,
    val richieAppId: String? = null,
    val serverName: String? = null,
    val editionsIssueMetadataUrl: URL? = null,
    val epaperAdPlacementMode: String? = null,
    val enableCrosswords: Boolean? = null,
    val key: String? = null,
    val iv: String? = null,
) : SdkConfig
