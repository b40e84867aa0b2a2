/*
 * Runs each issue download on ExecutorPool.networkCpuPool: the archive is fetched into a scratch
 * folder under the app cache, decrypted and unzipped into the issue's folder, marked with an empty
 * file, and the outcome is posted to the main thread. activeDownloads maps each issue id to the
 * ActiveDownload of its latest request; cancelDownload sets its flag and disconnects it, and the
 * worker checks the flag between reads and zip entries. configure must run first, because context
 * is lateinit and both issueDir and downloadsDir read it.
 */
package fi.selbenix.editions.internal.service

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.ads.AdManager
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.StorageOption
import fi.selbenix.editions.internal.catalog.ProgressChangeHandler
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.util.DataStorage
import fi.selbenix.maggio.reader.Maggio
import fi.selbenix.maggio.reader.ReaderActivity
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Downloads an issue's encrypted archive, unpacks it into `issuesCacheDir/<uuid>/` and marks it
 * ready for the reader. Progress goes out as local broadcasts for [ProgressChangeHandler]; the end
 * of each download goes to its [DownloadCallbacks] on the main thread.
 */
internal object IssueDownloader {
    /**
     * A download that reaches its try block ends with onIssueDownloadFailedWithNoEntitlements on
     * 401/403 or with onDownloadProcessFinished, which on success comes right after onIssueReady.
     */
    interface DownloadCallbacks {
        fun onIssueReady(uuid: UUID, openIntent: Intent)
        fun onDownloadProcessFinished(uuid: UUID, cancelled: Boolean, error: Throwable?)
        fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID)
    }

    /** Download events reach the app through the broadcasts and callbacks; this adds none. */
    interface EventListener

    interface ConfigProvider {
        fun issueMaxZoomFactor(): Float
        fun dataEncryptionKey(): String?
        fun dataEncryptionIv(): String?
        fun isDebug(): Boolean
    }

    /** Keys of the download values: the archive's URL, its hex key and iv, and the issue's labels. */
    const val VALUE_ARCHIVE_URL = "archive_url"
    /**
     * Key and iv must be hex of even length; unpack throws on a null or odd-length value, which
     * fails the download.
     */
    const val VALUE_KEY = "key"
    const val VALUE_IV = "iv"
    const val VALUE_PRODUCT_TAG = "product_tag"
    const val VALUE_TITLE = "title"

    /**
     * An empty file created only after unpack has returned, so its presence marks a fully unpacked
     * issue.
     */
    private const val READY_MARKER = "readyToBePreparedForPresentation"
    /**
     * Each issue's archive goes into its own subfolder here, which is deleted on every outcome.
     */
    private const val DOWNLOADS_DIR = "issue-downloads"
    /**
     * Progress is broadcast only after a rise of at least 1%: a 100 MiB archive read in full 64
     * KiB chunks reports about once every 16 chunks.
     */
    private const val PROGRESS_STEP = 0.01f

    /**
     * Cancellation state of one request, written by cancelDownload on the caller's thread and read
     * by the worker, hence volatile.
     */
    private class ActiveDownload {
        @Volatile var cancelled = false
        /**
         * Non-null only while fetchArchive holds a connection, so cancelDownload can disconnect it
         * to break off a blocked read.
         */
        @Volatile var connection: HttpURLConnection? = null
    }

    /**
     * The application context from configure; any use before configure throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var context: Context
    /**
     * Chooses which issues cache DataStorage returns; INTERNAL until configure replaces it.
     */
    private var storageOption = StorageOption.INTERNAL
    /**
     * Called on the main thread for failures other than cancellation and 401/403; does nothing
     * until configure.
     */
    private var errorHandler: (UUID, Throwable) -> Unit = { _, _ -> }
    /**
     * While null, on-disk state updates are skipped by the safe calls.
     */
    private var issueContentProvider: OnDiskEditionsProvider? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A second download of the same issue replaces the entry, so a cancel then reaches only the
     * newer request.
     */
    private val activeDownloads = ConcurrentHashMap<UUID, ActiveDownload>()

    /**
     * Keeps the application context rather than the given one, so no Activity is held.
     */
    fun configure(
        context: Context,
        storageOption: StorageOption,
        configProvider: ConfigProvider,
        eventListener: EventListener,
        errorHandler: (UUID, Throwable) -> Unit,
        maggioConfigurator: (Maggio) -> Unit,
        issueContentProvider: OnDiskEditionsProvider,
    ) {
        this.context = context.applicationContext
        this.storageOption = storageOption
        this.errorHandler = errorHandler
        this.issueContentProvider = issueContentProvider
        // maggioConfigurator runs on the calling thread against the instance from
        // Maggio.getInstance().
        maggioConfigurator(Maggio.getInstance())
    }

    /** The folder an issue is unpacked into, or null when there is no storage for issues. */
    fun issueDir(context: Context, issueId: UUID): File? =
        DataStorage.issuesCacheDir(context, storageOption)?.let { File(it, issueId.toString()) }

    /**
     * The request is registered before it is queued, so a cancel that arrives while it waits in
     * the pool stops it before any request is sent.
     */
    fun download(issueId: UUID, downloadValues: ContentValues, callbacks: DownloadCallbacks) {
        val active = ActiveDownload()
        activeDownloads[issueId] = active
        ExecutorPool.networkCpuPool.execute { runDownload(issueId, downloadValues, callbacks, active) }
    }

    /** Every caller passes notify false: a cancellation reaches only onDownloadProcessFinished. */
    fun cancelDownload(issueId: UUID, notify: Boolean) {
        // Nothing happens for an issue with no active entry.
        val active = activeDownloads[issueId] ?: return
        active.cancelled = true
        // The flag is set first so the exception the disconnect causes in the worker counts as a
        // cancellation; disconnect itself runs on cpuPoolExecutor, off the caller's thread.
        active.connection?.let { connection -> ExecutorPool.cpuPoolExecutor.execute { connection.disconnect() } }
    }

    /** Stops the issue's download, which then drops what it had fetched; [cleanIssueDownloadDir] removes the issue. */
    fun deleteIssue(issueId: UUID) {
        cancelDownload(issueId, false)
    }

    /**
     * Cancels each running download, then queues removal of the scratch folder; unpacked issue
     * folders are left in place.
     */
    fun deleteAllIssues(notify: Boolean) {
        // Iterating the ConcurrentHashMap keys tolerates downloads removing their own entries
        // meanwhile.
        activeDownloads.keys.forEach { cancelDownload(it, notify) }
        // Queued on fsExecutor, so the call returns before the files are gone.
        ExecutorPool.fsExecutor.execute { downloadsDir().deleteRecursively() }
    }

    /**
     * Deletes the issue's folder, then marks it off disk and calls completionListener on the main
     * thread. adManager holds no cached ads of the issue to clear.
     */
    fun cleanIssueDownloadDir(context: Context, issueId: String, adManager: AdManager, completionListener: (() -> Unit)?) {
        ExecutorPool.fsExecutor.execute {
            // Removes the unpacked issue and then any leftover scratch archive of the same id.
            DataStorage.issuesCacheDir(context, storageOption)?.let { File(it, issueId).deleteRecursively() }
            File(downloadsDir(), issueId).deleteRecursively()
            // A non-UUID id still has its folders removed but skips the on-disk state update;
            // completionListener runs either way.
            val uuid = runCatching { UUID.fromString(issueId) }.getOrNull()
            mainHandler.post {
                if (uuid != null) issueContentProvider?.updateOnDiskStateForIssue(uuid, false, false, null)
                completionListener?.invoke()
            }
        }
    }

    /**
     * Every outcome posts to the main thread and removes the map entry only while it still holds
     * this request's ActiveDownload, so a newer download of the same issue keeps its entry.
     */
    private fun runDownload(issueId: UUID, values: ContentValues, callbacks: DownloadCallbacks, active: ActiveDownload) {
        val downloadDir = File(downloadsDir(), issueId.toString())
        val issueDir = issueDir(context, issueId)
        try {
            // A null issueDir throws inside the try, so missing storage is reported like any other
            // failure.
            checkNotNull(issueDir) { "No storage for issues" }
            broadcast(issueId, ProgressChangeHandler.STATE_STARTED)
            downloadDir.mkdirs()
            val archive = File(downloadDir, "archive")
            // getAsString gives null for a missing value and URL then throws, which also lands in
            // the catch.
            val status = fetchArchive(issueId, URL(values.getAsString(VALUE_ARCHIVE_URL)), archive, active)
            // No entitlement: the scratch folder is removed, no FAILED broadcast is sent and
            // errorHandler is not called.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) {
                downloadDir.deleteRecursively()
                mainHandler.post {
                    activeDownloads.remove(issueId, active)
                    callbacks.onIssueDownloadFailedWithNoEntitlements(issueId)
                }
                return
            }
            // Reports 1.0 with preparing true before decrypting; both byte counts are the archive
            // size, e.g. 5242880 of 5242880.
            broadcastProgress(issueId, 1f, archive.length(), archive.length(), preparing = true)
            // Any earlier copy of the issue is removed first, so no old files survive beside the
            // new ones.
            issueDir.deleteRecursively()
            // A missing key or iv, a bad archive, an empty archive or a cancellation throws here,
            // and the catch deletes the partly unpacked issueDir.
            unpack(archive, values.getAsString(VALUE_KEY), values.getAsString(VALUE_IV), issueDir, active)
            File(issueDir, READY_MARKER).createNewFile()
            downloadDir.deleteRecursively()
            val openIntent = ReaderActivity.intent(
                context, issueDir, issueId.toString(), values.getAsString(VALUE_PRODUCT_TAG), values.getAsString(VALUE_TITLE),
            )
            // On the main thread the entry is removed, the disk state is set with the current date
            // and READY is delivered synchronously, all before onIssueReady and
            // onDownloadProcessFinished run.
            mainHandler.post {
                activeDownloads.remove(issueId, active)
                issueContentProvider?.updateOnDiskStateForIssue(issueId, true, true, Date())
                broadcast(issueId, ProgressChangeHandler.STATE_READY, sync = true)
                callbacks.onIssueReady(issueId, openIntent)
                callbacks.onDownloadProcessFinished(issueId, false, null)
            }
        } catch (e: Exception) {
            // Both folders are deleted on the worker before the outcome is posted.
            downloadDir.deleteRecursively()
            issueDir?.deleteRecursively()
            mainHandler.post {
                activeDownloads.remove(issueId, active)
                // With the flag set, any exception counts as a cancellation: no FAILED broadcast,
                // no errorHandler, and onDownloadProcessFinished gets cancelled true with no
                // error.
                if (active.cancelled) {
                    callbacks.onDownloadProcessFinished(issueId, true, null)
                } else {
                    // The message, or the exception's text when it has none, is sent synchronously
                    // before errorHandler and the callback run.
                    broadcast(issueId, ProgressChangeHandler.STATE_FAILED, sync = true) {
                        putExtra(ProgressChangeHandler.EXTRA_ERROR, e.message ?: e.toString())
                    }
                    errorHandler(issueId, e)
                    callbacks.onDownloadProcessFinished(issueId, false, e)
                }
            }
        }
    }

    /** Returns the HTTP status; the archive is written only for a 2xx answer. */
    private fun fetchArchive(issueId: UUID, url: URL, archive: File, active: ActiveDownload): Int {
        // openConnection does not connect yet; publishing the connection to active first lets a
        // cancel disconnect it.
        val connection = url.openConnection() as HttpURLConnection
        active.connection = connection
        try {
            if (active.cancelled) throw CancellationException()
            // Sends the request and blocks until the status line arrives.
            val status = connection.responseCode
            // Returns without reading the body, so the archive is not written.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) return status
            // Any other status outside 200..299, e.g. 404 or 500, becomes an IOException and so a
            // reported failure.
            if (status !in 200..299) throw IOException("Downloading the issue archive failed with HTTP $status")
            // -1 when the server sends no length; progress then stays 0 and, since downloaded <
            // total is false, nothing is broadcast until the preparing report.
            val total = connection.contentLengthLong
            var downloaded = 0L
            var reported = 0f
            connection.inputStream.use { input ->
                archive.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Checked before each read, so a cancel stops the loop within one more
                        // chunk.
                        if (active.cancelled) throw CancellationException()
                        val read = input.read(buffer)
                        if (read < 0) break
                        output.write(buffer, 0, read)
                        downloaded += read
                        // The last step is left to the "preparing" report, so that 1.0 is reported once.
                        val progress = if (total > 0) downloaded.toFloat() / total else 0f
                        // E.g. total 10000000: after two 65536-byte reads progress is 0.0131 and
                        // is reported; the next report needs 0.0231, reached after the fourth read
                        // at 0.0262.
                        if (downloaded < total && progress - reported >= PROGRESS_STEP) {
                            reported = progress
                            broadcastProgress(issueId, progress, downloaded, total, preparing = false)
                        }
                    }
                }
            }
            // A cancel after the last read still fails, and runDownload's catch deletes the
            // written archive.
            if (active.cancelled) throw CancellationException()
            return status
        } finally {
            // Cleared before disconnecting so a later cancel finds no connection; disconnect runs
            // on every path, including 401/403 and errors.
            active.connection = null
            connection.disconnect()
        }
    }

    /** Decrypts the archive (AES/CBC, hex key and iv) and unzips it into issueDir. */
    private fun unpack(archive: File, key: String?, iv: String?, issueDir: File, active: ActiveDownload) {
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(hexToBytes(checkNotNull(key) { "No key for the issue archive" }), "AES"),
            IvParameterSpec(hexToBytes(checkNotNull(iv) { "No iv for the issue archive" })),
        )
        // Canonical paths resolve '..' and links, so the prefix check below compares real
        // locations.
        val root = issueDir.canonicalFile
        var entries = 0
        // Decryption and unzipping stream together, so the archive is never held whole in memory.
        ZipInputStream(CipherInputStream(archive.inputStream().buffered(), cipher)).use { zip ->
            while (true) {
                // Checked between entries only, so a large entry finishes copying before a cancel
                // takes effect.
                if (active.cancelled) throw CancellationException()
                val entry = zip.nextEntry ?: break
                val target = File(root, entry.name).canonicalFile
                // Rejects entries that resolve outside issueDir, such as '../x'; an entry
                // resolving to issueDir itself also fails, since the separator is required.
                if (!target.path.startsWith(root.path + File.separator)) throw IOException("Invalid entry in the issue archive: ${entry.name}")
                if (entry.isDirectory) {
                    target.mkdirs()
                } else {
                    // Parent folders are created because an entry may come without its directory
                    // entry.
                    target.parentFile?.mkdirs()
                    target.outputStream().use { zip.copyTo(it) }
                    entries++
                }
            }
        }
        // An archive holding only folders, or nothing, fails, so no marker is written for it.
        if (entries == 0) throw IOException("The issue archive is empty")
    }

    private fun hexToBytes(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Invalid hex string" }
        // Two hex digits per byte, e.g. "0aff" gives bytes 10 and -1; a non-hex pair throws
        // NumberFormatException from toInt(16).
        return ByteArray(hex.length / 2) { hex.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /**
     * Under cacheDir, apart from the issues cache that issueDir uses.
     */
    private fun downloadsDir(): File = File(context.cacheDir, DOWNLOADS_DIR)

    private fun broadcastProgress(issueId: UUID, progress: Float, downloaded: Long, total: Long, preparing: Boolean) {
        broadcast(issueId, ProgressChangeHandler.STATE_PROGRESS) {
            putExtra(ProgressChangeHandler.EXTRA_PROGRESS, progress)
            putExtra(ProgressChangeHandler.EXTRA_DOWNLOADED_BYTES, downloaded)
            putExtra(ProgressChangeHandler.EXTRA_TOTAL_BYTES, total)
            putExtra(ProgressChangeHandler.EXTRA_PREPARING, preparing)
        }
    }

    /** sync delivers it, and every broadcast still pending, before returning (main thread only). */
    private fun broadcast(issueId: UUID, state: String, sync: Boolean = false, extras: Intent.() -> Unit = {}) {
        // Every broadcast carries the issue id as text, which ProgressChangeHandler matches
        // against its own id.
        val intent = Intent(ProgressChangeHandler.ACTION_PROGRESS)
            .putExtra(ProgressChangeHandler.EXTRA_ISSUE_ID, issueId.toString())
            .putExtra(ProgressChangeHandler.EXTRA_STATE, state)
            .apply(extras)
        val manager = LocalBroadcastManager.getInstance(context)
        // Only READY and FAILED are sent synchronously, so receivers have seen them before the
        // callbacks that follow on the main thread.
        if (sync) manager.sendBroadcastSync(intent) else manager.sendBroadcast(intent)
    }
}
