package fi.selbenix.editions

import java.util.Date
import java.util.UUID

public interface EditionProvider {
    /**
     * Editions newest first. productTags take the bare or "org/tag" form; startDate is inclusive,
     * endDate exclusive; a page size of null or 0 gives everything in one page.
     */
    public fun editions(
        productTags: List<String>? = null,
        startDate: Date? = null,
        endDate: Date? = null,
        pageSize: Int? = null,
    ): Paginator

    /** Calls completion on the main thread, with null when the catalog has no such edition. */
    public fun edition(id: UUID, completion: (Edition?) -> Unit)
}
