/*
 * Nests the provider settings under a single richieEditionsProvider property of an enclosing
 * object.
 */
package se.obnetor.frt.config

data class RichieEditionsProviderWrapper(val richieEditionsProvider: RichieEditionsProvider)
