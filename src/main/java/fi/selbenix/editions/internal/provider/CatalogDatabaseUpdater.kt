/*
 * Updates the catalog by building one updater per organization URL, running them all concurrently
 * and then opening the catalog database. The database is first prepared on the main context.
 * Organizations whose database lookup returns null are skipped.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Log
import fi.selbenix.common.coroutines.UrlAsyncFactory
import java.util.concurrent.Executors
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal class CatalogDatabaseUpdater(private val organizationURLs: Map<String, String>,
                                      private val requestFactory: UrlAsyncFactory,
                                      private val catalogDatabase: CatalogDatabase) {
    suspend fun update() {
        withContext(fsWriteContext) {
            withContext(MainScope().coroutineContext) {
                catalogDatabase.prepareOnMainContext()
            }
            val updaters = organizationURLs.entries.mapNotNull {
                catalogDatabase.getOrganizationDB(it.key)?.let { database ->
                    OrganizationDatabaseUpdater(it.value, requestFactory, database)
                }
            }

            updaters.map {
                Log.info("updating ${it.url}....")
                // async inherits the single-threaded fsWriteContext, so updates interleave at
                // suspension points rather than run in parallel. awaitAll rethrows a failure,
                // which skips open().
                async {
                    it.update()
                }
            }.awaitAll()

            catalogDatabase.open()
        }
    }
}

/**
 * Its single worker thread makes file writes on this dispatcher run one at a time.
 */
internal val fsWriteContext = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
