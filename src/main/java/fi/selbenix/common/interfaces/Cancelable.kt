/*
 * Something that can be cancelled and asked whether it was.
 */
package fi.selbenix.common.interfaces

interface Cancelable {
    fun cancel()
    fun isCanceled(): Boolean
}
