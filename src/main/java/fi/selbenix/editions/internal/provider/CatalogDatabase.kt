/*
 * Attaches each organization's SQLite catalog file to one in-memory database and answers product,
 * edition-list and single-edition queries by UNIONing the same query over every attached schema.
 * open() must run before any query. Before that, or after close(), products() returns an empty
 * list, edition() returns null, and the list methods return an EmptyPaginator. Each PaginatorImpl
 * handed out shares the connection, mutex and date format, and is tracked so close() can
 * invalidate it.
 */
package fi.selbenix.editions.internal.provider

import android.database.Cursor
import fi.selbenix.common.Assertions
import fi.selbenix.common.Log
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionsProduct
import fi.selbenix.editions.Paginator
import android.database.sqlite.SQLiteDatabase
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

class CatalogDatabase(private val organizations: List<String>, private val dbsPath: String, private val mutex: Mutex) {

    private var db: SQLiteDatabase? = null
    /**
     * Holds one entry per organization, pointing at <dbsPath>/<organization>.sqlite3. The
     * organization name also serves as the schema alias in every query.
     */
    private val dbs: Map<String, OrganizationCatalogDatabase> = organizations.associateWith {
        OrganizationCatalogDatabase(it, File(dbsPath, "${it}.sqlite3").absolutePath)
    }
    private val paginators = mutableListOf<PaginatorImpl>()
    /**
     * In GMT the XXX pattern prints a 'Z' offset. The same formatter builds the date filters in
     * editions() and is passed to paginators for reading rows.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }

    fun open() {
        // Calling open() again while it is already open does nothing.
        if (db != null) return
        val db = SQLiteDatabase.openOrCreateDatabase(":memory:", null)

        // Every organization's catalog is attached to one in-memory database so they can be queried together
        dbs.forEach { (organization, database) ->
            try {
                // A catalog that fails to attach is logged, and the remaining catalogs are still
                // attached.
                db.execSQL("ATTACH DATABASE '${database.path}' AS '$organization';")
            } catch (e: Exception) {
                Log.error(e)
            }
        }
        this.db = db
    }

    fun close() {
        // Paginators are invalidated before the connection closes, so none of them keeps using it.
        Assertions.assertMainThread()
        paginators.forEach { it.invalidate() }
        paginators.clear()
        db?.close()
        db = null
    }

    /** Closes the database before an update replaces its files; open() then attaches the new ones. */
    fun prepareOnMainContext() = close()

    fun getOrganizationDB(organization: String): OrganizationCatalogDatabase? {
        return dbs[organization]
    }

    fun products(): List<EditionsProduct> {
        val query = this.db?.rawQuery(organizations.joinToString(" UNION ") { productsQuery(it) }, null) ?: return emptyList()
        val productColumn = query.getColumnIndex("product_tag")
        val nameColumn = query.getColumnIndex("product_name")
        val organizationColumn = query.getColumnIndex("org_tag")

        val products = mutableListOf<EditionsProduct>()
        while (query.moveToNext()) {
            try {
                val tag = query.getString(productColumn)
                val name = query.getString(nameColumn)
                val org = query.getString(organizationColumn)
                // When the product tag differs from the organization tag, the id becomes
                // "org/tag". editions() splits such ids back apart on '/'.
                if (tag != org) {
                    products += EditionsProduct("$org/$tag", name)
                } else {
                    products += EditionsProduct(tag, name)
                }
            } catch (e: Exception) {
                Log.error("Error parsing product")
            }
        }
        query.close()
        return products
    }

    fun allEditions(pageSize: Int = 0): Paginator {
        Assertions.assertMainThread()
        val db = this.db ?: return EmptyPaginator()
        val query = "${allIssuesQuery()} ORDER BY published_at DESC"
        return PaginatorImpl(pageSize, query, db, mutex, dateFormat).also {
            paginators.add(it)
        }
    }

    fun editions(productTags: List<String>?, startDate: Date?, endDate: Date?, pageSize: Int?): Paginator {
        Assertions.assertMainThread()
        val db = this.db ?: return EmptyPaginator()
        var from = allIssuesQuery()

        val where = mutableListOf<String>()

        productTags?.let {
            // A tag without '/' yields the same string for both parts. For example, "news" matches
            // product_tag = 'news' AND org_tag = 'news', which mirrors the ids that products()
            // builds when tag equals org.
            val productTagComponents = productTags.map { it.split("/").last() }
            val orgTagComponents = productTags.map { it.split("/").first() }
            // Single quotes are doubled so the tags stay inside their SQL string literals
            val tagWhere = productTagComponents.zip(orgTagComponents).map {
                "(product_tag = '${it.first.replace("'", "''")}' AND org_tag = '${it.second.replace("'", "''")}')"
            }.joinToString(" OR ")
            where.add("($tagWhere)")
        }

        // The start bound is inclusive and the end bound exclusive. Both sides go through
        // datetime(), so the values are compared as normalized timestamps rather than raw text.
        startDate?.let {
            where.add("datetime(published_at) >= datetime('${dateFormat.format(startDate)}')")
        }

        endDate?.let {
            where.add("datetime(published_at) < datetime('${dateFormat.format(endDate)}')")
        }

        if (where.isNotEmpty()) {
            // Filters wrap the UNION in a subquery so the WHERE clause applies to the combined
            // rows. With no filters, the bare UNION is used.
            from = "SELECT * FROM ($from) WHERE ${where.joinToString(" AND ")}"
        }

        val query = "$from ORDER BY published_at DESC"

        return PaginatorImpl(pageSize ?: 0, query, db, mutex, dateFormat).also {
            paginators.add(it)
        }
    }

    fun edition(id: UUID): Edition? {
        val db = this.db ?: return null
        var edition: Edition? = null
        val from = allIssuesQuery()
        // The UUID text is lowercased before the exact string comparison.
        val sql = "SELECT * FROM ($from) WHERE uuid = '${id.toString().toLowerCase(Locale.ROOT)}'"

        var query: Cursor? = null
        try {
            query = db.rawQuery(sql, null)
            // Only the first matching row is read. A query or parse error is logged, and null is
            // returned.
            if (query.moveToNext()) {
                val columnIndexes = ColumnIndexes(query)

                try {
                    edition = query.readEdition(columnIndexes, dateFormat)
                } catch (e: Exception) {
                    Log.error("Error parsing Edition: ${e.localizedMessage}")
                }
            }
        } catch (e: Exception) {
            Log.error("Error getting Edition: ${e.localizedMessage}")
        }
        // The cursor is closed after both try blocks, so it is released whether or not reading
        // failed.
        query?.close()

        return edition
    }

    /**
     * UNION, not UNION ALL, is used, so identical rows from different catalogs appear only once.
     */
    private fun allIssuesQuery(): String = organizations.joinToString(" UNION ") { allIssuesInOrgQuery(it) }

    private fun allIssuesInOrgQuery(organization: String): String {
        return "SELECT * FROM '$organization'.issues"
    }

    private fun productsQuery(organization: String): String {
        return "SELECT DISTINCT product_tag, product_name, org_tag FROM '$organization'.issues"
    }

}
