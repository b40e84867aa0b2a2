package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.IntSize
import fi.selbenix.editions.Edition
import java.net.URL
import java.text.SimpleDateFormat
import java.util.UUID

/**
 * Builds the Edition of the cursor's current row, or null when the row lacks an id, tag or date.
 * A value of function type with a receiver, so it is called both as
 * `cursor.readEdition(columnIndexes, dateFormat)` and as `readEdition(cursor, columnIndexes, dateFormat)`.
 */
internal val readEdition: Cursor.(ColumnIndexes, SimpleDateFormat) -> Edition? = { columns, dateFormat ->
    val id = getString(columns.uuid)?.let { UUID.fromString(it) }
    val tag = getString(columns.productTag)
    val date = getString(columns.publishedAt)?.let { dateFormat.parse(it) }
    if (id == null || tag == null || date == null) {
        null
    } else {
        Edition(
            id = id,
            productTag = tag,
            date = date,
            title = stringOrNull(columns.title),
            coverUrl = stringOrNull(columns.coverUrl)?.let { URL(it) },
            coverSize = if (columns.coverWidth >= 0 && columns.coverHeight >= 0 &&
                !isNull(columns.coverWidth) && !isNull(columns.coverHeight)
            ) {
                IntSize(getInt(columns.coverWidth), getInt(columns.coverHeight))
            } else {
                null
            },
            isFree = columns.isFree >= 0 && !isNull(columns.isFree) && getInt(columns.isFree) != 0,
        )
    }
}

private fun Cursor.stringOrNull(column: Int): String? = if (column >= 0) getString(column) else null
