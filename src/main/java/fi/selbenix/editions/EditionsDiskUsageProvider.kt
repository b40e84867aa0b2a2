package fi.selbenix.editions

import java.util.UUID

public interface EditionsDiskUsageProvider {
    /** Bytes the downloaded edition takes on disk (0 when it is not on disk), on the main thread. */
    public fun diskUsageByDownloadedEdition(editionId: UUID, completion: (Long) -> Unit)
}
