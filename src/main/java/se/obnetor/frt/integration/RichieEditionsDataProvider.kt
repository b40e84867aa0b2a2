/*
 * Builds the edition list for a config: either the editions of the configured products, with some
 * newest-product editions placed first, or the downloaded editions, newest first. Both are cached
 * on the RichieEditionsManager and filled only when needed. Product lists are stored in
 * productsListAndEditionsListMap, keyed by the products list. Downloads are stored in
 * downloadedRichieEditionsInfoMap, keyed by edition id, and loaded through the editions instance's
 * providers. updateDownloadedEditionsList records a new download, then deletes the oldest
 * downloads beyond the limit.
 */
package se.obnetor.frt.integration

import fi.selbenix.editions.Edition
import se.obnetor.frt.config.RichieEditionsConfig
import timber.log.Timber
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class RichieEditionsDataProvider {

    suspend fun getEditionsInfoList(
        editionsManager: RichieEditionsManager,
        richieEditionsConfig: RichieEditionsConfig
    ): List<Edition> = coroutineScope {
        withContext(Dispatchers.Default) {
            // The config type is matched against the ProductType tags; any other type yields an
            // empty list.
            when (richieEditionsConfig.type) {
                RichieEditionsManager.ProductType.PRODUCTS.tag -> filterEditionsListForProducts(editionsManager, richieEditionsConfig)
                RichieEditionsManager.ProductType.DOWNLOADED.tag -> {
                    filterEditionsListForDownloads(editionsManager, richieEditionsConfig)
                }
                else -> mutableListOf()
            }
        }
    }

    internal fun filterEditionsListForProducts(editionsManager: RichieEditionsManager, richieEditionsConfig: RichieEditionsConfig) : List<Edition> {

        // A cache hit skips all filtering and returns the list stored for this exact products
        // list.
        if (!editionsManager.productsListAndEditionsListMap.containsKey(richieEditionsConfig.products)) {

            // The info list is loaded only while empty; loading it also fills the downloads map.
            if (editionsManager.richieEditionsInfoList.isEmpty()) {
                initializeEditionInfoList(editionsManager)
            }

            val filteredList = mutableListOf<Edition>()
            val filteredRichieEditionList = editionsManager.richieEditionsInfoList.filter { it.productTag in richieEditionsConfig.products }
            filteredList.addAll(filteredRichieEditionList)

            val topEditions = mutableListOf<Edition>()
            val latestProductsToRemove = mutableListOf<String>()
            val latestProducts = richieEditionsConfig.latestProducts.toMutableList()

            // Latest products outside the products list are split off, and each contributes the
            // first matching edition from the whole info list in editionList order.
            latestProductsToRemove.addAll(latestProducts.filter { it !in richieEditionsConfig.products })
            latestProducts.removeAll(latestProductsToRemove)

            latestProductsToRemove.forEach { productTag ->
                val latestEdition = editionsManager.richieEditionsInfoList.firstOrNull { it.productTag == productTag }
                latestEdition?.let {
                    topEditions.add(it)
                }
            }

            //move the latest edition to the top of list
            latestProducts.forEach { productTag ->
                val editionToRemove = filteredList.firstOrNull { it.productTag == productTag }
                // For a latest product that is also in the products list, its first matching
                // edition is moved out of the filtered list, so it appears only once. Example:
                // products [A,B], latestProducts [B,C]: the first C edition is added, the first B
                // edition moves from filtered to top, and the final list is top by date, then the
                // rest.
                editionToRemove?.let {
                    topEditions.add(editionToRemove)
                    filteredList.remove(editionToRemove)
                }
            }

            topEditions.sortByDescending {
                it.date
            }

            Timber.d("richie filtered list size ${filteredList.size} for tags ${richieEditionsConfig.products}")
            Timber.d("richie latest list size ${topEditions.size} for tags ${richieEditionsConfig.latestProducts}")

            val finalList = mutableListOf<Edition>()
            finalList.addAll(topEditions)
            finalList.addAll(filteredList)

            Timber.d("richie final list size ${finalList.size} ")
            editionsManager.productsListAndEditionsListMap[richieEditionsConfig.products] = finalList
        }
        return editionsManager.productsListAndEditionsListMap[richieEditionsConfig.products] ?: mutableListOf()
    }

    /**
     * Loads downloads only when the map is empty; the map entries arrive through the edition
     * provider's callbacks.
     */
    internal fun filterEditionsListForDownloads(editionsManager: RichieEditionsManager, richieEditionsConfig: RichieEditionsConfig) : MutableList<Edition> {
        if (editionsManager.downloadedRichieEditionsInfoMap.isEmpty()) {
            initializeDownloadedEditionsList(editionsManager)
        }
        // Returns a new sorted list, so trimming it later does not change the map.
        return editionsManager.downloadedRichieEditionsInfoMap.values.sortedByDescending { it.date }.toMutableList()
    }

    fun updateDownloadedEditionsList(editionsManager: RichieEditionsManager, richieEditionsConfig: RichieEditionsConfig, downloadLimit: Int?, latestDownloadedEdition: Edition) {
        // The new edition is inserted before listing, so it counts toward the limit.
        editionsManager.downloadedRichieEditionsInfoMap[latestDownloadedEdition.id] = latestDownloadedEdition
        val list = filterEditionsListForDownloads(editionsManager, richieEditionsConfig)
        removeDownloadedEdition(editionsManager, downloadLimit, list, latestDownloadedEdition)
    }

    private fun removeDownloadedEdition(editionsManager: RichieEditionsManager, downloadLimit: Int?, downloadedList: MutableList<Edition>, latestDownloadedEdition: Edition) {
        downloadedList.lastOrNull()?.let {editionToRemove ->
            if (downloadLimit?.compareTo(downloadedList.size)!! < 0) {
                downloadedList.removeLast()
                if (editionToRemove != latestDownloadedEdition) {
                    // The map entry is removed only in the deletion callback, once the manager
                    // reports the delete.
                    editionsManager.editionsInstance.downloadedEditionsManager.deleteEdition(
                        editionToRemove.id) {
                            editionsManager.downloadedRichieEditionsInfoMap.remove(editionToRemove.id)
                    }
                    removeDownloadedEdition(editionsManager, downloadLimit, downloadedList, latestDownloadedEdition)
                } else {
                    //the latest downloaded edition is kept and takes one slot of the download limit
                    removeDownloadedEdition(editionsManager, downloadLimit - 1, downloadedList, latestDownloadedEdition)
                }
            }
        }
    }

    companion object {
        //initialize and get the editions list
        fun initializeEditionInfoList(editionsManager: RichieEditionsManager) {
            // Copies editionList, so the filtering works on its own mutable list.
            editionsManager.richieEditionsInfoList = editionsManager.editionList.toMutableList()
            Timber.d("richie array list size ${editionsManager.richieEditionsInfoList.size}")
            initializeDownloadedEditionsList(editionsManager)
        }

        //initialize and get the downloaded editions list
        private fun initializeDownloadedEditionsList(editionsManager: RichieEditionsManager) {
            // Only ids are taken from the downloaded list; each full edition is fetched again by
            // id, and null results are skipped.
            val downloadedEditionsList = editionsManager.editionsInstance.downloadedEditionsProvider.downloadedEditions()
            downloadedEditionsList.map { it.id }.forEach { uuid ->
                editionsManager.editionsInstance.editionProvider.edition(uuid) { edition ->
                    edition?.let {
                        editionsManager.downloadedRichieEditionsInfoMap[it.id] = it
                    }
                }
            }
        }
    }

}
