package fi.selbenix.editions

/** The catalog's products; nothing in this module reads them yet. */
public interface EditionProductsProvider
