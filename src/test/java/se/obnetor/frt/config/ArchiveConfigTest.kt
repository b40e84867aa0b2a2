/*
 * Checks two things about ArchiveConfig. Fields left unset read as fixed defaults. The publication
 * date format follows the locale in force when it is first built, and the same format is returned
 * after the default locale changes.
 */
package se.obnetor.frt.config

import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ArchiveConfigTest {
    @Test
    fun absentValuesReadAsDefaults() {
        // Only cellWidth is given. Every other value checked below comes from the defaults.
        val config = ArchiveConfig(_cellWidth = 240)
        assertEquals(240, config.cellWidth)
        assertEquals(listOf(20, 768, 1100), listOf(config.issueDownloadAmount, config.coverImageWidth, config.coverImageHeight))
        assertEquals(true, config.largeFirstIssue)
        assertEquals("#ffffff", config.coverImageDominantColor)
    }

    @Test
    @Config(qualifiers = "en")
    fun dateFormatUsesThePatternInTheFirstLocaleAndIsKept() {
        val config = ArchiveConfig()
        val context = RuntimeEnvironment.getApplication()
        // Only the date is set. The time of day stays at the current time, which the tested format
        // does not show.
        val date = Calendar.getInstance().apply { set(2024, Calendar.JUNE, 3) }.time
        val format = config.getPublicationDateDateFormat(context)
        // The "en" qualifier makes the pattern render a weekday, the day and the month name, with
        // no year.
        assertEquals("Monday 3 June", format.format(date))
        Locale.setDefault(Locale.GERMAN)
        // The second call, made after the default locale has switched to German, returns a format
        // equal to the first. The format is therefore not rebuilt from the new locale.
        assertEquals(format, config.getPublicationDateDateFormat(context))
    }
}
