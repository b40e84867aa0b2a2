/*
 * Checks how filterEditionsListForProducts builds a feed from the manager's editions. The newest
 * edition of each latest product goes on top, newest first, followed by the listed products'
 * editions in catalog order. The result is cached in the manager's productsListAndEditionsListMap
 * under the products list, and it is reused until that map is cleared.
 */
package se.obnetor.frt.integration

import fi.selbenix.editions.Edition
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import se.obnetor.frt.config.RichieEditionsConfig
import java.util.Date
import java.util.UUID

/** The products feed's rules: latestProducts on top, newest first, and one cached list per products list. */
@RunWith(RobolectricTestRunner::class)
class RichieEditionsDataProviderTest {
    private val dataProvider = RichieEditionsDataProvider()

    /**
     * Dates are whole days after the epoch. A higher day number is newer, so c2 at day 9 is the
     * newest and c1 at day 4 the oldest.
     */
    private fun edition(title: String, tag: String, day: Int) =
        Edition(UUID.randomUUID(), tag, Date(day * 86_400_000L), title, null, null, false)

    // The catalog's order: newest first.
    private val c2 = edition("c2", "c", 9)
    private val a2 = edition("a2", "a", 8)
    private val b2 = edition("b2", "b", 7)
    private val a1 = edition("a1", "a", 6)
    private val b1 = edition("b1", "b", 5)
    private val c1 = edition("c1", "c", 4)

    /**
     * The manager is given a mutable copy, so a test can later replace the list.
     */
    private fun manager(editions: List<Edition>) = RichieEditionsManager().apply { richieEditionsInfoList = editions.toMutableList() }

    @Test fun latestProductsComeFirstNewestFirstThenTheProductsInCatalogOrder() {
        val manager = manager(listOf(c2, a2, b2, a1, b1, c1))
        // b's newest is moved up; c is not among the products, but its newest is still put on top.
        val feed = dataProvider.filterEditionsListForProducts(manager, RichieEditionsConfig("products", listOf("b", "c"), listOf("a", "b")))
        assertEquals(listOf("c2", "b2", "a2", "a1", "b1"), feed.map { it.title })
        val noLatest = dataProvider.filterEditionsListForProducts(manager, RichieEditionsConfig("products", emptyList(), listOf("b")))
        // With no latest products, only b's editions appear, in catalog order.
        assertEquals(listOf("b2", "b1"), noLatest.map { it.title })
    }

    @Test fun eachProductsListKeepsTheFeedBuiltFirstUntilTheManagerClearsIt() {
        val manager = manager(listOf(a2, b2, a1))
        val config = RichieEditionsConfig("products", emptyList(), listOf("a"))
        val first = dataProvider.filterEditionsListForProducts(manager, config)
        manager.richieEditionsInfoList = mutableListOf(a1)
        // The products list is still just "a", so the cached feed comes back as the same object.
        // This happens even though the editions and latestProducts have changed.
        assertSame(first, dataProvider.filterEditionsListForProducts(manager, config.copy(latestProducts = listOf("a"))))
        // A different products list builds a new feed from the current editions. Only a1 is
        // present, and "x" matches nothing.
        assertEquals(listOf("a1"), dataProvider.filterEditionsListForProducts(manager, config.copy(products = listOf("a", "x"))).map { it.title })
        manager.productsListAndEditionsListMap.clear()
        // After the map is cleared, the original products list is rebuilt from the current list.
        assertEquals(listOf("a1"), dataProvider.filterEditionsListForProducts(manager, config).map { it.title })
    }
}
