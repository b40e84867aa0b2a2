package fi.selbenix.editions.internal.io

import java.net.URL

/** Builds the dist backend endpoints from the app config's serverName, a full base URL. */
internal object DistUrlProvider {
    private var serverName: String? = null

    fun configure(serverName: String) {
        this.serverName = serverName.trimEnd('/')
    }

    fun getAuthorizationUrl(): URL = URL("${baseUrl()}/v1/authorization")

    fun getDownloadInfoUrl(): URL = URL("${baseUrl()}/v1/download_info")

    private fun baseUrl(): String = checkNotNull(serverName) { "DistUrlProvider has not been configured" }
}
