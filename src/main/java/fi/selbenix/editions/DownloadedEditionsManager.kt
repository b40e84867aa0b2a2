package fi.selbenix.editions

import java.util.UUID

public interface DownloadedEditionsManager {
    public fun deleteAllDownloadedEditions(onDeletedEdition: (UUID) -> Unit, completion: () -> Unit)

    /** completion runs on the main thread once the edition's files are gone. */
    public fun deleteEdition(editionId: UUID, completion: () -> Unit)
}
