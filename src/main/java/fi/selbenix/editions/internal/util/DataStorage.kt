package fi.selbenix.editions.internal.util

import android.content.Context
import fi.selbenix.common.StorageOption
import java.io.File

/**
 * Where the SDK keeps its files, under the app's files dir: the catalogs (and the old JSON
 * catalog) in editions/catalogs, each downloaded issue in editions/issues/<uuid>. Each is null when
 * its folder cannot be made.
 */
object DataStorage {
    fun catalogDatabaseDir(context: Context, storageOption: StorageOption): File? =
        directory(context, storageOption, "catalogs")

    fun issuesJsonFile(context: Context, storageOption: StorageOption): File? =
        directory(context, storageOption, "catalogs")?.let { File(it, "issues.json") }

    fun issuesCacheDir(context: Context, storageOption: StorageOption): File? =
        directory(context, storageOption, "issues")

    private fun directory(context: Context, storageOption: StorageOption, name: String): File? {
        val root = when (storageOption) {
            StorageOption.INTERNAL -> context.filesDir
        }
        val dir = File(root, "editions/$name")
        return if (dir.isDirectory || dir.mkdirs()) dir else null
    }
}
