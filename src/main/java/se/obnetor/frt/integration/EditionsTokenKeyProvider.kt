/*
 * Declares getters for a public key and a private key as strings.
 */
package se.obnetor.frt.integration

interface EditionsTokenKeyProvider {
    fun getPublicKey(): String
    fun getPrivateKey(): String
}
