package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import kotlinx.coroutines.CancellationException
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * Downloads one organization's catalog (`<org>.sqlite3`) over its file. When the download fails,
 * the catalog already on disk stays in use; without one the update fails.
 */
internal class OrganizationDatabaseUpdater(
    val url: String,
    private val requestFactory: UrlAsyncFactory,
    private val database: OrganizationCatalogDatabase,
) {
    suspend fun update() {
        val file = File(database.path)
        val failure = try {
            val download = requestFactory.download(URL(url), destination = file)
            if (download.httpStatusCode == 200) return
            IOException("Catalog $url answered HTTP ${download.httpStatusCode}")
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e
        }
        // Opening a missing catalog leaves an empty file behind, which is no catalog either.
        if (file.length() == 0L) throw failure
        Log.warn { "Keeping the stored catalog of ${database.organization}: ${failure.message}" }
    }
}
