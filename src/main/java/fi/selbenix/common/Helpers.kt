package fi.selbenix.common

import java.io.File
import java.io.IOException

object Helpers {
    /** Deletes the directory with everything in it. */
    fun deleteDirectory(dir: File): Boolean = dir.deleteRecursively()

    /** Writes the bytes through a temporary file, so a reader never sees half a file. */
    fun saveBytesToDisk(file: File, bytes: ByteArray): Boolean {
        return try {
            file.parentFile?.mkdirs()
            val tmp = File(file.parentFile, file.name + ".tmp")
            tmp.writeBytes(bytes)
            if (!tmp.renameTo(file)) {
                file.delete()
                tmp.renameTo(file) || throw IOException("Could not move $tmp to $file")
            }
            true
        } catch (e: IOException) {
            Log.warn(e)
            false
        }
    }

    fun saveStringToDisk(file: File, string: String): Boolean = saveBytesToDisk(file, string.toByteArray(Charsets.UTF_8))

    /** Null when the file is missing or unreadable. */
    fun loadStringFromDisk(file: File): String? {
        if (!file.exists()) return null
        return try {
            file.readText(Charsets.UTF_8)
        } catch (e: IOException) {
            Log.warn(e)
            null
        }
    }
}
