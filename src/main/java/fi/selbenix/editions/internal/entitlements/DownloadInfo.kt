package fi.selbenix.editions.internal.entitlements

import java.net.URL

/** Where an issue's archive and metadata are, and the hex key and iv its archive is encrypted with. */
public data class DownloadInfo(
    val archiveUrl: URL,
    val metadataUrl: URL,
    val variantName: String?,
    val metadataVersion: Int,
    val packageVersion: Int,
    val iv: String?,
    val key: String,
    val sourceIv: String?,
)
