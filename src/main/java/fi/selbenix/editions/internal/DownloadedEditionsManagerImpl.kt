/*
 * Deletes downloaded editions through IssueDownloader and reports completion either to a callback
 * or to a suspending caller. Bulk deletion walks the editions the provider currently lists, cleans
 * each download directory without a completion listener, and reports each id as it goes. Single
 * deletion removes the issue, cleans its directory, and posts the completion to mainThreadExecutor
 * once cleanup calls back.
 */
package fi.selbenix.editions.internal

import android.content.Context

import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Scopes
import fi.selbenix.editions.DownloadedEditionsManager
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.internal.ads.AdManagerHolder
import fi.selbenix.editions.internal.service.IssueDownloader

import java.util.UUID
import java.util.concurrent.Executor

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class DownloadedEditionsManagerImpl(
    private val context: Context,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
    private val mainThreadExecutor: Executor,
) : DownloadedEditionsManager {

    override fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit) {
        IssueDownloader.deleteAllIssues(false)
        downloadedEditionsProvider.downloadedEditions().forEach { downloadedEdition ->
            IssueDownloader.cleanIssueDownloadDir(
                context = context,
                issueId = downloadedEdition.id.toString(),
                adManager = AdManagerHolder.adManager(),
                completionListener = null
            )
            // This runs as soon as cleanIssueDownloadDir returns, and no finished-cleanup signal
            // is awaited because no listener was passed.
            onDeletedEdition.invoke(downloadedEdition.id)
        }

        completion()
    }

    override fun deleteEdition(editionId: UUID, completion: () -> Unit) {
        Scopes.main.launch {
            deleteEditionInCurrentContext(editionId, completion)
        }
    }

    suspend fun deleteEdition(editionId: UUID) {
        withContext(CoroutineContexts.fs) {
            // Suspends until the completion posted to mainThreadExecutor runs, so the caller
            // resumes only after directory cleanup has called back.
            suspendCoroutine<Unit> { continuation ->
                deleteEditionInCurrentContext(editionId) {
                    continuation.resume(Unit)
                }
            }
        }
    }

    private fun deleteEditionInCurrentContext(editionId: UUID, completion: () -> Unit) {
        IssueDownloader.deleteIssue(editionId)

        IssueDownloader.cleanIssueDownloadDir(
            context = context,
            issueId = editionId.toString(),
            adManager = AdManagerHolder.adManager()
        ) {
            mainThreadExecutor.execute {
                completion()
            }
        }
    }
}
