package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import fi.selbenix.common.Helpers
import fi.selbenix.common.IntSize
import java.io.File
import java.util.UUID

/**
 * Downloaded covers, one file per edition in the app's cache dir. When more than MAX_COVERS are
 * kept, the oldest covers of editions that are not downloaded are dropped.
 */
internal class EditionsCoverCache(
    context: Context,
    private val isIssueDownloaded: (UUID) -> Boolean,
) {
    private val dir = File(context.cacheDir, "editions-covers")

    /** The pixel size of the cached cover, read from the file's header only. */
    fun coverSizeForEdition(editionId: UUID): IntSize? {
        val file = coverFile(editionId)
        if (!file.exists()) return null
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        return if (options.outWidth > 0 && options.outHeight > 0) IntSize(options.outWidth, options.outHeight) else null
    }

    fun coverForEdition(editionId: UUID): Bitmap? {
        val file = coverFile(editionId)
        return if (file.exists()) BitmapFactory.decodeFile(file.path) else null
    }

    fun saveCoverForEdition(editionId: UUID, bytes: ByteArray) {
        if (Helpers.saveBytesToDisk(coverFile(editionId), bytes)) {
            trim()
        }
    }

    private fun trim() {
        val covers = dir.listFiles { file -> file.name.endsWith(SUFFIX) } ?: return
        if (covers.size <= MAX_COVERS) return
        covers.sortedBy { it.lastModified() }
            .filterNot { file ->
                runCatching { UUID.fromString(file.name.removeSuffix(SUFFIX)) }.getOrNull()?.let(isIssueDownloaded) ?: false
            }
            .take(covers.size - MAX_COVERS)
            .forEach { it.delete() }
    }

    private fun coverFile(editionId: UUID) = File(dir, editionId.toString() + SUFFIX)

    private companion object {
        const val SUFFIX = ".cover"
        const val MAX_COVERS = 200
    }
}
