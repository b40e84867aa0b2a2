/*
 * The failure Paginator.next delivers once the catalog behind it was reloaded.
 */
package fi.selbenix.editions

public class InvalidPaginatorException : Exception("Paginator is no longer valid")
