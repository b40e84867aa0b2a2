/*
 * Id and download date of an edition whose download finished.
 */
package fi.selbenix.editions

import java.util.Date
import java.util.UUID

public data class DownloadedEdition(
    val id: UUID,
    val downloadDate: Date,
)
