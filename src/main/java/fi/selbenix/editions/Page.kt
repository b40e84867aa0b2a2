/*
 * One Paginator page; hasMore tells whether another next call yields more.
 */
package fi.selbenix.editions

public data class Page(val hasMore: Boolean, val editions: List<Edition>)
