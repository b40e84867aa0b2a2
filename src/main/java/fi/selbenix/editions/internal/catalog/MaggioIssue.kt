package fi.selbenix.editions.internal.catalog

import java.util.Date
import java.util.UUID

/** A catalog issue with its on-disk state, which IssueCatalog refreshes on each read. */
internal class MaggioIssue(
    val uuid: UUID,
    val productTag: String,
    val publicationDate: Date,
    var onDisk: Boolean = false,
    var readyToBePreparedForPresentation: Boolean = false,
    var downloadDate: Date? = null,
)
