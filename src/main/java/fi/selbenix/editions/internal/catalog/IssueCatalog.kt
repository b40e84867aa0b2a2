/*
 * Keeps an in-memory catalog of issues fetched through AllIssuesLoader, indexed by uuid and by
 * product tag, and overlays on-disk state from OnDiskEditionsProvider whenever an issue is read.
 * updateIssues swaps in new data only when the load succeeds, then refreshes on-disk data before
 * reporting completion and notifying listeners. Partial on-disk updates only raise
 * onIssuesInformationUpdated, without reloading. Readers write the on-disk fields into the stored
 * issue objects and return those same objects.
 */
package fi.selbenix.editions.internal.catalog

import fi.selbenix.common.Assertions
import fi.selbenix.common.rx.disposeIn
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.io.AllIssuesLoader
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import io.reactivex.disposables.CompositeDisposable
import java.util.UUID

internal class IssueCatalog(
    private val allIssuesLoader: AllIssuesLoader,
    val onDiskEditionsProvider: OnDiskEditionsProvider
) : MaggioIssueByIdProvider {

    interface Listener {
        fun onCatalogUpdated()
        fun onIssuesInformationUpdated()
    }

    /**
     *
     * Contains all the latest Edition information loaded with [IssueCatalog.updateIssues]. To get an
     *  issue information with updated values of on-disk info use [IssueCatalog.allIssues] or one
     *  of the available providers using the uuid of the edition that interests you
     *
     * @see IssueCatalog.issue
     * @see IssueCatalog.allIssues
     * @see IssueCatalog.filteredIssues
     * @see IssueCatalog.latestIssueForProductTag
     */
    private var loadedIssues: List<MaggioIssue>? = null

    private var issues: MutableMap<UUID, MaggioIssue> = mutableMapOf()
    private val issuesByProduct: MutableMap<String, Array<UUID>> = mutableMapOf()

    private val listeners: MutableSet<Listener> = mutableSetOf()
    private val disposeBag: CompositeDisposable = CompositeDisposable()

    init {
        // The subscription is held in disposeBag, so it lives as long as that bag is not disposed.
        onDiskEditionsProvider.partialUpdateObservable
            .subscribeBy(onNext = { notifyListenersIssuesInformationUpdated() })
            .disposeIn(disposeBag)
    }

    @JvmOverloads
    fun updateIssues(completion: ((succeeded: Boolean) -> Unit)? = null) {
        // Asserts that this runs on the main thread.
        Assertions.assertMainThread()

        // first, load the issues, then refresh the on-disk information
        allIssuesLoader.loadIssues { issues, error ->
            if (error == null) {
                loadedIssues = issues
                this.issues.clear()
                issuesByProduct.clear()
                loadedIssues?.forEach { this.issues[it.uuid] = it }
                // allProductTags reads the list assigned just above, so the index covers only the
                // new tags, each mapping to its uuids in load order.
                allProductTags().forEach { productTag ->
                    issuesByProduct[productTag] = loadedIssues?.filter {
                        it.productTag == productTag
                    }?.map { it.uuid }?.toTypedArray() ?: arrayOf()
                }
            }
            // Completion and listeners run only after the refresh, so any read they make sees
            // current on-disk data; completion fires first.
            onDiskEditionsProvider.refresh {
                completion?.invoke(error == null)
                notifyListenersCatalogUpdated()
            }
        }
    }

    /**
     * Returns an empty list until a load has succeeded.
     */
    fun allIssues(): List<MaggioIssue> =
        loadedIssues?.map { decorateIssueWithOnDiskData(it) }.orEmpty()

    fun filteredIssues(predicate: (MaggioIssue) -> Boolean): Array<MaggioIssue> =
        loadedIssues?.filter(predicate)?.map { decorateIssueWithOnDiskData(it) }
            ?.toTypedArray() ?: arrayOf()

    fun latestIssueForProductTag(productTag: String): MaggioIssue? {
        // sortedByDescending is stable, so among issues with equal publication dates the one
        // loaded first wins.
        val latestIssue = loadedIssues?.filter {
            it.productTag == productTag
        }?.sortedByDescending { it.publicationDate }?.firstOrNull()
        return latestIssue?.let { decorateIssueWithOnDiskData(it) }
    }

    fun allProductTags(): List<String> {
        // toSet keeps first-seen order, so tags [a, b, a] become [a, b].
        return (loadedIssues ?: listOf()).map { it.productTag }.toSet().toList()
    }

    override fun issue(issueId: UUID): MaggioIssue? =
        issues[issueId]?.let { issue -> decorateIssueWithOnDiskData(issue) }

    /**
     * Resetting the fields when no on-disk entry exists clears values left from an earlier
     * decoration of the same object.
     */
    private fun decorateIssueWithOnDiskData(issue: MaggioIssue): MaggioIssue {
        val onDiskData = onDiskEditionsProvider.onDiskEditions[issue.uuid]
        onDiskData?.let {
            issue.onDisk = true
            issue.readyToBePreparedForPresentation = onDiskData.isReadyToBePreparedForPresentation
            issue.downloadDate = onDiskData.downloadDate
        } ?: run {
            issue.onDisk = false
            issue.readyToBePreparedForPresentation = false
            issue.downloadDate = null
        }
        return issue
    }

    /**
     * Returns undecorated uuids, or an empty array for an unknown tag.
     */
    fun issuesForProduct(productTag: String): Array<UUID> =
        issuesByProduct[productTag] ?: arrayOf()

    fun allIssueUuids(): Array<UUID> = allIssues().map { it.uuid }.toTypedArray()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    internal fun notifyListenersCatalogUpdated() {
        // Iterating a copy lets a listener add or remove listeners from inside its callback.
        listeners.toSet().forEach { it.onCatalogUpdated() }
    }

    private fun notifyListenersIssuesInformationUpdated() {
        listeners.toSet().forEach { it.onIssuesInformationUpdated() }
    }
}
