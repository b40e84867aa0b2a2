/*
 * Wraps a string identifier that can only be created through newGuid. newGuid rejects empty or
 * overlong input, then lowercases and NFKD-normalizes the text. Equality and hashing compare that
 * stored string, so "ABC" and "abc" give equal Guids. uuid parses the string again on every access
 * and yields null, after logging, when the text is not in UUID form.
 */
package fi.selbenix.common

import android.os.Parcelable
import java.text.Normalizer
import java.util.UUID
import kotlinx.parcelize.Parcelize

/**
 * Guid is a value type wrapping a string.
 */
@Parcelize
class Guid private constructor(private val string: String) : Parcelable {

    val uuid: UUID?
        get() = runCatching { UUID.fromString(string) }.onFailure { Log.warn(it) }.getOrNull()

    override fun toString() = string

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Guid) return false
        if (string != other.string) return false
        return true
    }

    override fun hashCode(): Int {
        return string.hashCode()
    }

    companion object {

        @JvmStatic
        fun newGuid(string: String): Guid? {
            if (!isValidGuidString(string)) return null
            return Guid(normalizedString(string))
        }

        private fun isValidGuidString(string: String): Boolean {
            if (string.isEmpty()) return false
            // Lengths 1 through 999 pass, and a 1000-character string is rejected.
            return string.length < 1000
        }

        private fun normalizedString(string: String): String {
            // Lowercased and NFKD-normalized so that equivalent Guid strings compare equal.
            return Normalizer.normalize(string.lowercase(), Normalizer.Form.NFKD)
        }
    }
}
