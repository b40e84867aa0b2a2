/*
 * Wraps a catalog database and the updater that refreshes it from one issue-list URL per
 * organization. A single mutex, also handed to the database, serializes updates against reads of
 * products and editions. Each update that finishes without throwing emits one Unit on updateFlow
 * so collectors can reload. Paginated edition queries go straight to the database without taking
 * the lock.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.coroutines.UrlAsyncFactory
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Date
import java.util.UUID

internal class EditionsDatabaseListProvider(
    catalogsDBPath: String,
    editionsIssueListUrlTemplate: String,
    editionOrgs: List<String>,
    downloadQueue: IUrlDownloadQueue
) {

    /**
     * With no replay and no extra buffer, an emission reaches only collectors active at that
     * moment, and emit suspends until they have received it.
     */
    private val mutableUpdateFlow = MutableSharedFlow<Unit>()
    val updateFlow: SharedFlow<Unit> = mutableUpdateFlow.asSharedFlow()

    private val mutex = Mutex()
    private val catalogDatabase: CatalogDatabase
    private val catalogDatabaseUpdater: CatalogDatabaseUpdater

    init {
        catalogDatabase = CatalogDatabase(editionOrgs, catalogsDBPath, mutex)
        catalogDatabase.open()
        // Each org gets its own URL by replacing the literal {{org}} placeholder, e.g. template
        // /{{org}}/issues with org abc gives /abc/issues.
        val listUrls = editionOrgs.associateWith { editionsIssueListUrlTemplate.replace("{{org}}", it) }
        catalogDatabaseUpdater = CatalogDatabaseUpdater(listUrls, UrlAsyncFactory(downloadQueue), catalogDatabase)
    }

    suspend fun update() {
            // The emit happens inside the lock, so reads stay blocked until collectors have
            // received the signal.
            mutex.withLock {
                catalogDatabaseUpdater.update()
                mutableUpdateFlow.emit(Unit)
            }
    }

    suspend fun products(): List<EditionsProduct> = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.products()
        }
    }

    suspend fun edition(id: UUID): Edition? = withContext(CoroutineContexts.fs) {
        mutex.withLock {
            catalogDatabase.edition(id)
        }
    }

    /**
     * Neither locked nor suspending; all filters, nulls included, are passed to the database
     * unchanged.
     */
    fun editions(
        productTags: List<String>?,
        startDate: Date?,
        endDate: Date?,
        pageSize: Int?
    ): Paginator = catalogDatabase.editions(productTags, startDate, endDate, pageSize)
}
