/*
 * Immutable holder for a provider's download limit and its app identifier string.
 */
package se.obnetor.frt.config

data class RichieEditionsProvider(val downloadLimit: Int, val appId: String)
