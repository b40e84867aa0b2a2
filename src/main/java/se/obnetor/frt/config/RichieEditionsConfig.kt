/*
 * Immutable holder for an editions type and its latest and full product lists.
 */
package se.obnetor.frt.config

data class RichieEditionsConfig(val type: String, val latestProducts: List<String>, val products: List<String>)
