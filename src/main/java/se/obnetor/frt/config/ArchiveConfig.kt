/*
 * Holds archive display settings read from serialized keys named by the SerializedName
 * annotations, each stored as a nullable private field with a public getter that falls back to a
 * fixed default when the value is null, such as 20 issues to download or a cell width of 180. The
 * publication date formatter is built on first request from the output pattern and the context's
 * locale, then cached in the instance.
 */
package se.obnetor.frt.config

import android.content.Context
import androidx.core.os.ConfigurationCompat
import com.google.gson.annotations.SerializedName
import java.text.DateFormat
import java.text.SimpleDateFormat

data class ArchiveConfig(
    @SerializedName("issueDownloadAmount") private val _issueDownloadAmount: Int? = null,
    @SerializedName("cellWidth") private val _cellWidth: Int? = null,
    @SerializedName("largeFirstIssue") private val _largeFirstIssue: Boolean? = null,
    @SerializedName("coverImageWidth") private val _coverImageWidth: Int? = null,
    @SerializedName("coverImageHeight") private val _coverImageHeight: Int? = null,
    @SerializedName("coverImageDominantColor") private val _coverImageDominantColor: String? = null,
    @SerializedName("publicationDateOutputFormat") private val _publicationDateOutputPattern: String? = null
) {
    /**
     * Declared in the class body rather than the constructor, so it is left out of equals,
     * hashCode and copy, and a copy starts with no cached format.
     */
    private var publicationDateDateFormat: DateFormat? = null

    val issueDownloadAmount: Int
        get() = _issueDownloadAmount ?: 20

    val cellWidth: Int
        get() = _cellWidth ?: 180

    val largeFirstIssue: Boolean
            get() = _largeFirstIssue ?: true

    val coverImageWidth: Int
        get() = _coverImageWidth ?: 768

    val coverImageHeight: Int
        get() = _coverImageHeight ?: 1100

    val coverImageDominantColor: String
        get() = _coverImageDominantColor ?: "#ffffff"


    val publicationDateOutputPattern: String
        get() = _publicationDateOutputPattern ?: "EEEE d MMMM"

    /**
     * Builds the formatter once, from the pattern and the first locale of the given context's
     * configuration, and returns that same instance afterwards, so a later locale change is not
     * picked up.
     */
    fun getPublicationDateDateFormat(context: Context): DateFormat {
        if (publicationDateDateFormat == null) {
            val locale = ConfigurationCompat.getLocales(context.resources.configuration)[0]
            publicationDateDateFormat = SimpleDateFormat(publicationDateOutputPattern, locale)
        }

        return publicationDateDateFormat!!
    }
}
