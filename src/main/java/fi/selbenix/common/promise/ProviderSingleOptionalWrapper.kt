/*
 * One-shot holder for a possibly null value: set completes a SingleSubject with an Optional, and
 * every current or later subscriber gets that same value.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.Optional
import fi.selbenix.common.rx.ignoreDisposable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class ProviderSingleOptionalWrapper<T : Any> {

    private var singleSubject: SingleSubject<Optional<T>> = SingleSubject.create()
    val single: Single<Optional<T>> = singleSubject

    fun isSet(): Boolean {
        return singleSubject.hasValue()
    }

    fun set(value: T?) {
        // A later call has no effect, since a SingleSubject keeps only its first success.
        singleSubject.onSuccess(Optional(value))
    }

    fun get(block: (T?) -> Unit) {
        singleSubject.subscribe { optional ->
            block(optional.value)
        }.ignoreDisposable()
    }

    fun get(): T? {
        return if (singleSubject.hasValue()) singleSubject.blockingGet().value else null
    }
}
