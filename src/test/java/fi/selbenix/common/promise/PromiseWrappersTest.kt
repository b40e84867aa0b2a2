/*
 * Pins the delivery rules of the provider wrappers. Single wrappers keep only their first value.
 * Current-value wrappers answer at once when they hold a value and otherwise wait for the next
 * update only.
 */
package fi.selbenix.common.promise

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PromiseWrappersTest {
    @Test
    fun singleWrappersKeepTheFirstValueAndServeWaitersOnSet() {
        val wrapper = ProviderSingleWrapper<String>()
        val got = mutableListOf<String>()
        wrapper.get { got += it }
        assertNull(wrapper.get())
        wrapper.set("first")
        // The second set is ignored, and a get registered after the first set is answered at once
        // with "first".
        wrapper.set("second")
        wrapper.get { got += it }
        assertEquals(listOf("first", "first"), got)
        assertEquals("first", wrapper.get())

        val optional = ProviderSingleOptionalWrapper<String>()
        // A null set still counts as set, so "later" is dropped and get stays null.
        optional.set(null)
        optional.set("later")
        assertTrue(optional.isSet())
        assertNull(optional.get())
    }

    @Test
    fun currentValueWrappersAnswerAtOnceWhenSetAndOtherwiseOnTheFirstValueOnly() {
        val wrapper = ProviderCurrentValueWrapper<Int>()
        val got = mutableListOf<Int>()
        wrapper.last { got += it }
        assertNull(wrapper.getValue())
        wrapper.update(1)
        // The waiter registered before any value fires only for 1 and does not hear 2; a new last
        // call then gets the current 2.
        wrapper.update(2)
        assertEquals(listOf(1), got)
        wrapper.last { got += it }
        assertEquals(listOf(1, 2), got)

        val notNull = ProviderCurrentNotNullValueWrapper("seed")
        assertEquals("seed", notNull.getValue())
        notNull.update("next")
        var last: String? = null
        notNull.last { last = it }
        assertEquals("next", last)
    }
}
