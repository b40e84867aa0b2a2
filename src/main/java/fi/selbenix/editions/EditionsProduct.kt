/*
 * A catalog product, identified by its tag, with a name.
 */
package fi.selbenix.editions

public data class EditionsProduct(val tag: String, val name: String)
