package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.launch

/**
 * After each catalog update, deletes the editions on disk that the catalog no longer has: they
 * can no longer be listed, opened or deleted by the user.
 */
internal class OnDiskEditionsUpdater(
    private val editionListProvider: EditionsDatabaseListProvider,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsManager: DownloadedEditionsManagerImpl,
    editionPresenter: EditionPresenterImpl,
) {
    init {
        Scopes.main.launch {
            // Conflated, so a cleanup still running never holds up the next update's emit, which
            // waits for its collectors while the catalog's lock is held.
            editionListProvider.updateFlow.conflate().collect {
                try {
                    removeEditionsMissingFromCatalog()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.error(e)
                }
            }
        }
    }

    private suspend fun removeEditionsMissingFromCatalog() {
        // A catalog that is closed or empty knows no edition: nothing is judged against it.
        if (editionListProvider.products().isEmpty()) return
        onDiskEditionsProvider.onDiskEditions.keys.toList().forEach { editionId ->
            if (editionListProvider.edition(editionId) == null) {
                Log.info("Deleting edition $editionId, which the catalog no longer has")
                downloadedEditionsManager.deleteEdition(editionId)
            }
        }
    }
}
