/*
 * Nests the editions settings under a single richieEditions property of an enclosing object.
 */
package se.obnetor.frt.config

data class RichieEditionsConfigWrapper(val richieEditions: RichieEditionsConfig)
