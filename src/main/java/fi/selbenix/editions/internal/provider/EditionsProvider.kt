package fi.selbenix.editions.internal.provider

import io.reactivex.Single

internal interface EditionsProvider {
    /** Emits true when the stored catalog changed, false when it is current. */
    fun update(): Single<Boolean>
}
