package fi.selbenix.editions

import fi.selbenix.common.IntSize
import java.net.URL
import java.util.Date
import java.util.UUID

/** One edition of the catalog; productTag is the catalog's product tag, without its organization. */
public data class Edition(
    val id: UUID,
    val productTag: String,
    val date: Date,
    val title: String?,
    val coverUrl: URL?,
    val coverSize: IntSize?,
    val isFree: Boolean,
)
