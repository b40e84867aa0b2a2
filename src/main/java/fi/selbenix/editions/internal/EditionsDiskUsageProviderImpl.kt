/*
 * Measures the bytes one downloaded edition takes on disk: the folder walk runs on
 * backgroundExecutor and the total goes to completion through mainThreadExecutor.
 */
package fi.selbenix.editions.internal

import android.content.Context
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.EditionsDiskUsageProvider
import fi.selbenix.editions.internal.util.DataStorage
import java.io.File
import java.util.UUID
import java.util.concurrent.Executor

/**
 * storageLocationProvider is read again on each request, so a change of storage applies to the
 * next measurement.
 */
internal class EditionsDiskUsageProviderImpl(
    private val context: Context,
    private val storageLocationProvider: () -> StorageOption,
    private val mainThreadExecutor: Executor,
    private val backgroundExecutor: Executor,
) : EditionsDiskUsageProvider {
    /** Adds up the files of the edition's folder on the background executor. */
    override fun diskUsageByDownloadedEdition(editionId: UUID, completion: (Long) -> Unit) {
        backgroundExecutor.execute {
            // Only regular files are counted; a missing issues cache or edition folder gives 0.
            val bytes = DataStorage.issuesCacheDir(context, storageLocationProvider())
                ?.let { File(it, editionId.toString()) }
                ?.walkTopDown()
                ?.filter { it.isFile }
                ?.sumOf { it.length() }
                ?: 0L
            mainThreadExecutor.execute { completion(bytes) }
        }
    }
}
