package fi.selbenix.editions.internal.provider

import fi.selbenix.editions.Page
import fi.selbenix.editions.Paginator

/** The paginator of a catalog that is not open: one empty, final page. */
internal class EmptyPaginator : Paginator {
    override fun next(callback: (Result<Page>) -> Unit) {
        callback(Result.success(Page(hasMore = false, editions = emptyList())))
    }
}
