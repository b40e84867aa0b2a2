package fi.selbenix.editions

public interface Paginator {
    /**
     * Delivers the next page on the main thread; a paginator whose catalog was reloaded fails with
     * InvalidPaginatorException.
     */
    public fun next(callback: (Result<Page>) -> Unit)
}
