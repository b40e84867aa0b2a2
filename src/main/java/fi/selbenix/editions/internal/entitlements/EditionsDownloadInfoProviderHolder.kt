package fi.selbenix.editions.internal.entitlements

internal object EditionsDownloadInfoProviderHolder {
    /** Null until the SDK's initialization has configured the entitlements. */
    var provider: EditionsDownloadInfoProvider? = null
        private set

    fun setDownloadInfoProvider(provider: EditionsDownloadInfoProvider) {
        this.provider = provider
    }
}
