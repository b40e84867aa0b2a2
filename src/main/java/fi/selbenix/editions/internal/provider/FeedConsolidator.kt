/*
 * Streams the issues arrays of several JSON feed files into one output document shaped as an
 * object with a single issues array. Calls must go open(), then any number of append() calls, then
 * close(). Calling open() twice, or calling append() or close() before open(), throws
 * IllegalStateException. Each array element is copied whole, and every other top-level key in an
 * input file is skipped.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.JsonParser
import com.google.gson.stream.JsonWriter
import fi.selbenix.common.appconfig.GsonProvider
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter

internal class FeedConsolidator(
    private val outputStream: OutputStream
) {
    private val gson: Gson = GsonProvider.getDefaultGson()
    private var writer: JsonWriter? = null

    fun open() {
        if (writer == null) {
            val jw = gson.newJsonWriter(OutputStreamWriter(outputStream))
            jw.isHtmlSafe = true
            jw.beginObject()
            jw.name("issues")
            jw.beginArray()
            writer = jw
        } else {
            throw IllegalStateException("consolidator is already open")
        }
    }

    fun append(file: File) {
        val writer = writer ?: throw IllegalStateException("open() has not been called")
        // The reader, and with it the file, is closed also when the file cannot be read.
        gson.newJsonReader(InputStreamReader(FileInputStream(file), "UTF-8")).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                // Only the top-level issues key is copied; if several files contain it, their
                // elements are appended in call order, duplicates included.
                if (reader.nextName() == "issues") {
                    reader.beginArray()
                    while (reader.hasNext()) {
                        // Each element is parsed into a tree and written back as raw JSON text.
                        val json = JsonParser.parseReader(reader)
                        writer.jsonValue(json.toString())
                    }
                    reader.endArray()
                } else {
                    reader.skipValue()
                }
            }
            reader.endObject()
        }
    }

    fun close() {
        writer?.let {
            it.endArray()
            it.endObject()
            // Closing the JsonWriter also closes the wrapped output stream.
            it.close()
            // Resetting to null makes a second close() throw as well.
            writer = null
        } ?: throw IllegalStateException("open() has not been called")
    }
}
