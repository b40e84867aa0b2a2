/*
 * Tracks which editions are on disk by scanning the subdirectories of the issues cache directory,
 * and keeps the result in a map keyed by edition UUID. Both refresh variants rebuild that map on a
 * background context; the callback variant then posts its completion to the main executor.
 * updateOnDiskStateForIssue patches one entry and also emits on the partial-update observable.
 * Every change ends by copying the map's values into the state flow, which collectors observe as a
 * fresh list.
 */
package fi.selbenix.editions.internal.io

import android.content.Context
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.StorageOption
import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.internal.util.DataStorage
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import java.io.File
import java.util.Date
import java.util.UUID
import java.util.concurrent.Executor
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

public class OnDiskEditionsProvider(
    private val context: Context,
    private val mainExecutor: Executor,
    private val backgroundExecutor: Executor,
    private val storageLocationProvider: () -> StorageOption
) {
    /**
     * The fields are mutable and updated in place, so objects inside lists already emitted can
     * change afterwards.
     */
    public data class OnDiskData(
        val editionId: UUID,
        var isReadyToBePreparedForPresentation: Boolean,
        var downloadDate: Date?
    )

    private val onDiskEditionsMutableStateFlow = MutableStateFlow(emptyList<OnDiskData>())
    public val onDiskEditionFlow: StateFlow<List<OnDiskData>> = onDiskEditionsMutableStateFlow.asStateFlow()

    /**
     * List of all editions stored on disk
     */
    public var onDiskEditions: MutableMap<UUID, OnDiskData> = mutableMapOf()

    /**
     * A PublishSubject does not replay, so only current subscribers see a partial update.
     */
    private val partialUpdateSubject: PublishSubject<Unit> = PublishSubject.create()

    /**
     * Emits an item whenever the on-disk state of a single edition is updated
     */
    public val partialUpdateObservable: Observable<Unit> = partialUpdateSubject

    public suspend fun refresh() {
        withContext(CoroutineContexts.fs) {
            refreshIssues()
        }
    }

    /**
     * The completion runs on the main executor only after the disk scan has finished and the flow
     * has been published.
     */
    public fun refresh(completion: () -> Unit) {
        backgroundExecutor.execute {
            refreshIssues()
            mainExecutor.execute {
                completion()
            }
        }
    }

    public fun updateOnDiskStateForIssue(
        issueId: UUID,
        isOnDisk: Boolean,
        isReadyToBePreparedForPresentation: Boolean,
        downloadDate: Date?
    ) {
        if (!isOnDisk) {
            onDiskEditions.remove(issueId)
            partialUpdateSubject.onNext(Unit)
            publishOnDiskEditions()
            return
        }
        // The values passed here are used only when the entry is absent; an existing entry is
        // adjusted by the steps below.
        val data = onDiskEditions.getOrPut(issueId, {
            OnDiskData(issueId, isReadyToBePreparedForPresentation, downloadDate)
        })

        // Because && binds tighter than ||, a stored non-null date is kept when another non-null
        // date arrives, and a null argument always clears it: stored 10:00 with new 11:00 stays
        // 10:00, while stored 10:00 with null becomes null.
        if (data.downloadDate == null && downloadDate != null || downloadDate == null) {
            data.downloadDate = downloadDate
        }

        data.isReadyToBePreparedForPresentation = isReadyToBePreparedForPresentation

        partialUpdateSubject.onNext(Unit)
        publishOnDiskEditions()
    }

    private fun refreshIssues() {
        val issuesDir = DataStorage.issuesCacheDir(context, storageLocationProvider())
        val publicationIds = onDiskIssueGuids(issuesDir)
            .mapNotNull {
                try {
                    Pair(it, UUID.fromString(it))
                } catch (exception: Exception) {
                    val folderContents = File(issuesDir, it).walkTopDown().joinToString(separator = "\n") { file ->
                        file.absolutePath.removePrefix(File(issuesDir, it).absolutePath)
                    }
                    RichieErrorReporting.sendErrorReport(
                        "Invalid UUID in issues directory",
                        "Context",
                        mapOf(
                            "Issues dir" to (issuesDir?.absolutePath ?: "null"),
                            "Issue id" to it,
                            "Folder contents" to folderContents
                        )
                    )
                    null
                }
            }
        // An edition counts as presentable when its directory contains a marker entry named
        // readyToBePreparedForPresentation.
        val onDiskPresentable = readyToBePreparedForPresentationGuids(issuesDir)
        // The whole map is replaced, so entries set by updateOnDiskStateForIssue that have no
        // matching directory are discarded. Each download date comes from the directory's
        // last-modified time.
        onDiskEditions = publicationIds.associate {
            val isOnDiskPresentable = onDiskPresentable.contains(it.first)
            val date = Date(File(issuesDir, it.first).lastModified())
            Pair(it.second, OnDiskData(it.second, isOnDiskPresentable, date))
        }.toMutableMap()
        publishOnDiskEditions()
    }

    private fun publishOnDiskEditions() {
        // A new list is assigned so the state flow sees a changed value.
        onDiskEditionsMutableStateFlow.value = onDiskEditions.values.toList()
    }

    private fun onDiskIssueGuids(issuesDir: File?): List<String> {
        // A null or missing directory yields no ids, so a refresh then publishes an empty list.
        if (issuesDir == null || !issuesDir.exists()) {
            return emptyList()
        } else {
            val fileList = issuesDir.listFiles()
            return if (fileList != null) {
                val files = fileList.filter { it.isDirectory }
                files.map { it.name }
            } else {
                emptyList()
            }
        }
    }

    private fun readyToBePreparedForPresentationGuids(issuesDir: File?): List<String> {
        if (issuesDir == null || !issuesDir.exists()) {
            return emptyList()
        } else {
            val fileList = issuesDir.listFiles()
            return if (fileList != null) {
                val files = fileList.filter { file ->
                    file.isDirectory && File(file, "readyToBePreparedForPresentation").exists()
                }
                files.map { it.name }
            } else {
                emptyList()
            }
        }
    }
}
