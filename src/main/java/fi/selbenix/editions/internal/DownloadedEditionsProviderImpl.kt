/*
 * Lists downloaded editions by keeping the on-disk editions that are ready to be prepared for
 * presentation and mapping each one to its id and download date, using the current time when no
 * date is stored.
 */
package fi.selbenix.editions.internal

import fi.selbenix.editions.DownloadedEdition
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider

import java.util.Date

internal class DownloadedEditionsProviderImpl(
    private val onDiskEditionsProvider: OnDiskEditionsProvider
) : DownloadedEditionsProvider {

    override fun downloadedEditions(): List<DownloadedEdition> {
        return onDiskEditionsProvider.onDiskEditions.values
            .filter { it.isReadyToBePreparedForPresentation }
            .map { DownloadedEdition(id = it.editionId, downloadDate = it.downloadDate ?: Date()) }
    }
}
