/*
 * Checks CatalogDatabase queries against SQLite files that are built before each test, one file
 * per organization. It covers how product tags are formed, how start and end dates bound results
 * across time zones, how paging reports hasMore, and how prepareOnMainContext invalidates
 * paginators until open() is called again. Every query returns a Paginator whose next() answers
 * through a callback. The next helper waits for that answer, and titles reads just the first page.
 */
package fi.selbenix.editions.internal.provider

import android.database.sqlite.SQLiteDatabase
import com.zalvetix.mobile.epaper.richie.idleUntil
import fi.selbenix.editions.InvalidPaginatorException
import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator
import kotlinx.coroutines.sync.Mutex
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.file.Files
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.UUID

/** The catalog's queries: product-tag forms, date bounds across time zones, paging, reloads. */
@RunWith(RobolectricTestRunner::class)
class CatalogDatabaseTest {
    /**
     * Each test gets a fresh temporary folder, and tearDown deletes it.
     */
    private val dir: File = Files.createTempDirectory("catalogs").toFile()
    private lateinit var catalog: CatalogDatabase

    @Before fun setUp() {
        // org-c's product has the organization's own tag, so it is named by the bare form.
        writeCatalog("org-a", listOf(
            Row("a1-new", "prod-a1", "2026-12-15T05:00:00+02:00"),
            Row("a1-old", "prod-a1", "2026-12-14T05:00:00+02:00"),
            Row("a2", "prod-a2", "2026-12-12T07:00:00+02:00"),
        ))
        // c's time is written in UTC. 03:30Z is 05:30 at +02:00.
        writeCatalog("org-c", listOf(Row("c", "org-c", "2026-12-14T03:30:00+00:00")))
        // Opened with the same organization names and folder that writeCatalog used, so the
        // catalog reads the files built just above.
        catalog = CatalogDatabase(listOf("org-a", "org-c"), dir.path, Mutex())
        catalog.open()
    }

    @After fun tearDown() {
        catalog.close()
        dir.deleteRecursively()
    }

    @Test fun productsAndTagFiltersUseTheOrgTagAndBareForms() {
        // A product's tag is the organization and product tag joined with "/". When the product
        // tag equals the organization, as with org-c, the tag is just the bare name.
        assertEquals(setOf("org-a/prod-a1", "org-a/prod-a2", "org-c"), catalog.products().map { it.tag }.toSet())
        assertEquals(listOf("a1-new", "a1-old", "c"), titles(catalog.editions(listOf("org-a/prod-a1", "org-c"), null, null, null)))
        // A bare tag names only a product tagged like its organization.
        assertEquals(emptyList<String>(), titles(catalog.editions(listOf("prod-a1"), null, null, null)))
    }

    @Test fun startDateIsInclusiveAndEndDateExclusiveAcrossTimeZones() {
        val start = date("2026-12-14T05:00:00+02:00")
        val end = date("2026-12-15T05:00:00+02:00")
        // c is published 05:30 at +02:00, written in UTC.
        assertEquals(setOf("a1-old", "c"), titles(catalog.editions(null, start, end, null)).toSet())
        assertEquals(setOf("a1-new", "a1-old", "c"), titles(catalog.editions(null, start, null, null)).toSet())
        // c sits exactly on this end of 05:30 +02:00, so it is excluded. a1-old and a2 come
        // earlier.
        assertEquals(setOf("a2", "a1-old"), titles(catalog.editions(null, null, date("2026-12-14T05:30:00+02:00"), null)).toSet())
    }

    @Test fun pagesHoldPageSizeEditionsAndTellWhetherMoreFollow() {
        val paginator = catalog.editions(null, null, null, 3)
        // There are four editions and the page size is 3. The first page holds 3 and reports
        // hasMore, and the second holds the remaining 1.
        assertEquals(3 to true, next(paginator).getOrThrow().let { it.editions.size to it.hasMore })
        assertEquals(1 to false, next(paginator).getOrThrow().let { it.editions.size to it.hasMore })
        // A full page ending on the last row still says hasMore; the page after it is empty.
        val even = catalog.editions(null, null, null, 2)
        assertEquals(listOf(2 to true, 2 to true, 0 to false), List(3) { next(even).getOrThrow().let { it.editions.size to it.hasMore } })
        // allEditions gives no page size, and its first page returns all four editions.
        assertEquals(4, next(catalog.allEditions()).getOrThrow().editions.size)
    }

    @Test fun preparingForAnUpdateInvalidatesPaginatorsUntilReopened() {
        val paginator = catalog.editions(null, null, null, 2)
        catalog.prepareOnMainContext()
        // A paginator created before the call fails with InvalidPaginatorException. A new query
        // returns an empty final page until open() is called again.
        assertTrue(next(paginator).exceptionOrNull() is InvalidPaginatorException)
        assertEquals(Page(hasMore = false, editions = emptyList()), next(catalog.editions(null, null, null, null)).getOrThrow())
        catalog.open()
        assertEquals(4, titles(catalog.editions(null, null, null, null)).size)
    }

    private class Row(val title: String, val tag: String, val publishedAt: String)

    private fun writeCatalog(org: String, rows: List<Row>) {
        /**
         * Each organization's catalog is written to <org>.sqlite3 with the issues columns that the
         * catalog reads.
         */
        val db = SQLiteDatabase.openOrCreateDatabase(File(dir, "$org.sqlite3"), null)
        db.execSQL("CREATE TABLE issues (uuid TEXT, product_tag TEXT, product_name TEXT, org_tag TEXT, published_at TEXT, title TEXT, cover_url TEXT, cover_width INTEGER, cover_height INTEGER, is_free INTEGER)")
        rows.forEach {
            db.execSQL(
                "INSERT INTO issues VALUES (?, ?, ?, ?, ?, ?, ?, 120, 160, 0)",
                arrayOf(UUID.randomUUID().toString(), it.tag, it.tag.uppercase(), org, it.publishedAt, it.title, "http://127.0.0.1/${it.title}.png"),
            )
        }
        db.close()
    }

    /**
     * The pattern with XXX keeps the offset, so the bounds are exact instants.
     */
    private fun date(text: String) = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.ROOT).parse(text)!!

    private fun titles(paginator: Paginator) = next(paginator).getOrThrow().editions.map { it.title!! }

    /**
     * Asks for the next page and waits until the callback has stored a result, which may be a
     * success or a failure.
     */
    private fun next(paginator: Paginator): Result<Page> {
        var result: Result<Page>? = null
        paginator.next { result = it }
        idleUntil { result != null }
        return result!!
    }
}
