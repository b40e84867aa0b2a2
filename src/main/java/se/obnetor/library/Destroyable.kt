package se.obnetor.library

/** A view holding resources (e.g. an ad) that must be released when it is no longer shown. */
interface Destroyable {
    fun destroy()
}
