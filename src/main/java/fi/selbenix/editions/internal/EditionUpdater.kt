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
    /** The completions waiting for the update that is running; null when none runs. */
    private var runningUpdateCompletions: MutableList<() -> Unit>? = null

    /**
     * Fetches the catalogs, then rereads the on-disk editions, and calls completion on the main
     * thread. A failed fetch is logged; the feed then shows what the catalog holds. A call made
     * on the main thread while an update runs joins it, so no update closes the catalog under the
     * readers of the one before.
     */
    fun updateEditions(completion: () -> Unit) {
        runningUpdateCompletions?.let {
            it.add(completion)
            return
        }
        val completions = mutableListOf(completion)
        runningUpdateCompletions = completions
        Scopes.main.launch {
            try {
                editionListProvider.update()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.error(e)
            }
            editionsProvider.refresh()
            runningUpdateCompletions = null
            completions.forEach { it() }
        }
    }
}
