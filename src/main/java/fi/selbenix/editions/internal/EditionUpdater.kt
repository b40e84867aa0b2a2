package fi.selbenix.editions.internal

import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.provider.EditionsDatabaseListProvider
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

internal class EditionUpdater(
    private val editionListProvider: EditionsDatabaseListProvider,
    private val editionsProvider: OnDiskEditionsProvider,
) {
    /**
     * Fetches the catalogs, then rereads the on-disk editions, and calls completion on the main
     * thread. A failed fetch is logged; the feed then shows what the catalog holds.
     */
    fun updateEditions(completion: () -> Unit) {
        Scopes.main.launch {
            try {
                editionListProvider.update()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.error(e)
            }
            editionsProvider.refresh()
            completion()
        }
    }
}
