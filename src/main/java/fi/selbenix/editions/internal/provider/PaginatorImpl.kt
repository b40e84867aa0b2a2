/*
 * Pages through the rows of an SQL query on a SQLite database, turning rows into Editions and
 * handing each page to a callback. Each next call launches on the main scope and holds the shared
 * mutex, runs the query once on the fs context if no cursor exists yet, then reads up to pageSize
 * rows. The cursor stays open between calls, so each page continues where the last stopped. After
 * invalidate, later calls fail with InvalidPaginatorException.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.CoroutineContexts
import fi.selbenix.common.Log
import fi.selbenix.common.Scopes
import fi.selbenix.editions.Edition
import fi.selbenix.editions.InvalidPaginatorException
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import android.database.sqlite.SQLiteDatabase
import java.text.SimpleDateFormat
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

public class PaginatorImpl(
    public val pageSize: Int = 0,
    public val query: String,
    public val db: SQLiteDatabase,
    public val mutex: Mutex,
    public val dateFormat: SimpleDateFormat,
) : Paginator {
    /**
     * Opened by the first next call and kept so later pages resume from the current row.
     */
    private var cursor: Cursor? = null
    /**
     * Set when rawQuery throws; from then on every page is empty with hasMore false, and the query
     * is not run again.
     */
    private var queryFailure: Boolean = false
    private var isValid: Boolean = true

    public override fun next(callback: (Result<Page>) -> Unit) {
        Scopes.main.launch {
            mutex.withLock {
                if (!isValid) {
                    callback(Result.failure(InvalidPaginatorException()))
                    return@launch
                }
                // The query is run only once; if it failed, an empty page is returned.
                if (cursor == null && !queryFailure) {
                    executeQueryIfNeeded()
                }
                callback(nextEditions())
            }
        }
    }

    /**
     * Internal API to invalidate the paginator so that it can no longer
     * be used, and must be discarded after use.
     */
    public fun invalidate() {
        isValid = false
        cursor?.close()
    }

    private suspend fun executeQueryIfNeeded() {
        withContext(CoroutineContexts.fs) {
            try {
                // No bind arguments are passed, so query must be complete SQL.
                cursor = db.rawQuery(query, null)
            } catch (ex: Exception) {
                queryFailure = true
            }
        }
    }

    private suspend fun nextEditions(): Result<Page> {
        return withContext(CoroutineContexts.fs) {
            if (queryFailure) {
                return@withContext Result.success(Page(hasMore = false, editions = emptyList()))
            }

            val queryCursor = cursor ?: return@withContext Result.failure(InvalidPaginatorException())
            try {
                val editions = mutableListOf<Edition>()
                val columnIds = ColumnIndexes(queryCursor)
                // When ColumnIndexes reports the cursor's columns as not valid, the whole page
                // fails.
                if (!columnIds.isValid()) {
                    return@withContext Result.failure(InvalidPaginatorException())
                }
                var count = 0
                // A page size of 0 reads all remaining rows.
                while ((count < pageSize || pageSize == 0) && queryCursor.moveToNext()) {
                    try {
                        // Rows where readEdition returns null or throws are skipped and not
                        // counted, so a page may consume more rows than pageSize.
                        readEdition(queryCursor, columnIds, dateFormat)?.let { edition ->
                            editions.add(edition)
                            count++
                        }
                    } catch (ex: Exception) {
                        Log.error("Error parsing Edition: ${ex.localizedMessage}")
                    }
                }
                // With 10 rows and pageSize 10, the loop stops on the tenth row, so hasMore is
                // true and the next call returns an empty page with hasMore false.
                Result.success(Page(hasMore = !queryCursor.isAfterLast, editions = editions))
            } catch (ex: Exception) {
                Result.failure(InvalidPaginatorException())
            }
        }
    }
}
