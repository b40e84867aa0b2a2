/*
 * Runs URLDownloads through Cronet with a cap on how many run at once. Pending downloads wait in a
 * deque and started ones sit in a running list. Every change to either list is posted to
 * backgroundExecutor, which by default has a single thread, so the lists are touched one task at a
 * time in posting order. Starting a download hands it to CronetRequestFactory, whose completion
 * callback frees a slot and pulls the next pending download.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.util.ArrayDeque
import java.util.Deque
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import org.chromium.net.CronetEngine

class URLDownloadQueue @JvmOverloads constructor(
        private val name: String,
        context: Context,
        override val urlDownloadFactory: UrlDownloadFactory = defaultUrlDownloadFactory(),
        private val backgroundExecutor: Executor = Executors.newSingleThreadExecutor(),
        private val cacheConfig: CronetFactory.CacheConfig? = null
) : IUrlDownloadQueue, CronetRequestCompletionListener {
    private val urlDownloads: Deque<URLDownload> = ArrayDeque()
    private val runningURLDownloads: MutableList<URLDownload> = ArrayList()
    private lateinit var cronetEngine: CronetEngine
    private lateinit var requestFactory: CronetRequestFactory

    init {
        initHttpClient(context)
    }

    private fun initHttpClient(context: Context) {
        // The engine and factory are built in the first task posted, so with a single-threaded
        // executor every later task finds them set.
        backgroundExecutor.execute {
            cronetEngine = CronetFactory.create(context, UrlDownloadQueueSettings.isCertificatePinningDisabled, cacheConfig)
            requestFactory = CronetRequestFactory(cronetEngine, Executors.newSingleThreadExecutor(), this)
        }
    }

    private var maxConcurrency = 10

    override fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int) {
        // Values below 1 are logged and ignored, keeping the previous limit.
        if (maxConcurrentDownloads < 1) {
            Log.warn("1 is the minimum concurrency for URLDownloadQueue")
            return
        }
        maxConcurrency = maxConcurrentDownloads
    }

    /**
     * The lock only covers posting the task; the work itself runs later on the executor.
     */
    @Synchronized
    private fun startNextDownload() {
        backgroundExecutor.execute {
            if (runningURLDownloads.size >= maxConcurrency) {
                return@execute
            }

            val download = urlDownloads.pollFirst()

            if (download != null) {
                // Check if the download was canceled before having it downloaded
                if (download.isCanceled) {
                    // Canceled entries are dropped here and the next one is tried.
                    startNextDownload()
                } else {
                    runningURLDownloads.add(download)
                    download.queue = this@URLDownloadQueue
                    Log.debug("Starting download for URL: ${download.url}")
                    download.notifyListenerOnStart()
                    val request = requestFactory.request(download)

                    try {
                        request.start()
                    } catch (e: IllegalArgumentException) {
                        Log.error("Missing content type for URL: ${download.url}")
                        throw e
                    }

                    // Each start posts another attempt, so slots fill one by one: with a limit of
                    // 10 and 3 pending, three tasks start downloads and a fourth finds the deque
                    // empty.
                    startNextDownload()
                }
            }
        }
    }

    @Synchronized
    override fun queueDownload(download: URLDownload) {
        queueDownload(download, false)
    }

    @Synchronized
    override fun queueDownload(download: URLDownload, prioritized: Boolean) {
        backgroundExecutor.execute {
            download.queue = this@URLDownloadQueue
            download.reset()
            if (prioritized) {
                // Prioritized downloads go to the front and are polled next.
                urlDownloads.addFirst(download)
            } else {
                urlDownloads.addLast(download)
            }
            startNextDownload()
        }
    }

    @Synchronized
    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) {
        backgroundExecutor.execute {
            // Only pending copies with the same URL are canceled, and a running one is left alone;
            // canceled copies stay in the deque and are skipped when polled.
            for (dl in ArrayList(urlDownloads)) {
                if (dl.url == download.url) {
                    dl.cancel()
                }
            }
            queueDownload(download, true)
        }
    }

    @Synchronized
    override fun cancelAllDownloads() {
        backgroundExecutor.execute {
            val downloadsToCancel = ArrayList(urlDownloads)
            val runningDownloadsToCancel = ArrayList(runningURLDownloads)
            // Both lists are emptied before any cancel() runs, working from the copies.
            urlDownloads.clear()
            runningURLDownloads.clear()
            for (download in runningDownloadsToCancel) {
                download.cancel()
            }
            for (download in downloadsToCancel) {
                download.cancel()
            }
        }
    }

    override fun onDownloadCompleted(download: URLDownload) {
        backgroundExecutor.execute {
            // Frees the finished download's slot so the next pending one can start.
            runningURLDownloads.remove(download)
            startNextDownload()
        }
    }

    fun cancelDownload(download: URLDownload) {
        backgroundExecutor.execute {
            Log.debug("Canceling download for URL: ${download.url}")
            // Removes the download from whichever list holds it without starting another; the next
            // start happens on the next queue or completion.
            runningURLDownloads.remove(download)
            urlDownloads.remove(download)
        }
    }

    override fun toString(): String {
        return "URLDownloadQueue{" +
                "mURLDownloads=" + urlDownloads +
                ", mRunningURLDownloads=" + runningURLDownloads +
                ", mName='" + name + '\'' +
                ", mUrlDownloadFactory=" + urlDownloadFactory +
                ", mMaxConcurrency=" + maxConcurrency +
                '}'
    }
}
