/*
 * Checks how Guid.newGuid normalises its input. Case and NFKD compatibility forms compare equal
 * and have equal hash codes. Inputs must be 1 to 999 characters long, and text that is not a UUID
 * still yields a Guid whose uuid is null. A Guid also survives a Parcel round trip.
 */
package fi.selbenix.common

import android.os.Parcel
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GuidTest {
    @Test
    fun normalisesCaseAndCompatibilityForms() {
        // Uppercase input comes back lowercased from toString and still parses to the same UUID.
        val upper = Guid.newGuid("3F2504E0-4F89-11D3-9A0C-0305E82C3301")!!
        assertEquals(Guid.newGuid("3f2504e0-4f89-11d3-9a0c-0305e82c3301"), upper)
        assertEquals("3f2504e0-4f89-11d3-9a0c-0305e82c3301", upper.toString())
        assertEquals(UUID.fromString("3f2504e0-4f89-11d3-9a0c-0305e82c3301"), upper.uuid)
        // The "ﬁ" ligature decomposes to "fi" under NFKD.
        assertEquals(Guid.newGuid("fi-1"), Guid.newGuid("\uFB01-1"))
        assertEquals(Guid.newGuid("fi-1")!!.hashCode(), Guid.newGuid("\uFB01-1")!!.hashCode())
    }

    @Test
    fun acceptsOnlyNonEmptyStringsShorterThan1000() {
        assertNull(Guid.newGuid(""))
        assertNotNull(Guid.newGuid("x".repeat(999)))
        // 999 characters are accepted but 1000 give null, so the limit sits below 1000.
        assertNull(Guid.newGuid("x".repeat(1000)))
        assertNull(Guid.newGuid("not-a-uuid")!!.uuid)
    }

    @Test
    fun survivesAParcelRoundTrip() {
        val guid = Guid.newGuid("ABC-def")!!
        val parcel = Parcel.obtain()
        parcel.writeParcelable(guid, 0)
        // Rewinds to the start, because writing leaves the position at the end of the data.
        parcel.setDataPosition(0)
        val read = parcel.readParcelable<Guid>(Guid::class.java.classLoader)
        parcel.recycle()
        assertEquals(guid, read)
        assertEquals("abc-def", read.toString())
    }
}
