package fi.selbenix.common

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatProvider {
    private const val PATTERN_WITHOUT_TIME_ZONE = "yyyy-MM-dd'T'HH:mm:ss"

    /** Parses a local date-time without zone (in the device's zone); null when it doesn't parse. */
    fun parseWithoutTimeZone(string: String): Date? {
        return try {
            SimpleDateFormat(PATTERN_WITHOUT_TIME_ZONE, Locale.ROOT).apply { isLenient = false }.parse(string)
        } catch (e: ParseException) {
            Log.warn(e)
            null
        }
    }
}
