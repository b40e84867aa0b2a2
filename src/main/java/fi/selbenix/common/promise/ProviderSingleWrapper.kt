/*
 * One-shot holder for a non-null value: set completes a SingleSubject, get(block) calls back now
 * or once set happens, and get() returns null until then.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.ignoreDisposable
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject

class ProviderSingleWrapper<T : Any> {

    private val singleSubject: SingleSubject<T> = SingleSubject.create()
    val single: Single<T> = singleSubject

    fun isSet(): Boolean {
        return singleSubject.hasValue()
    }

    fun set(value: T) {
        singleSubject.onSuccess(value)
    }

    fun get(block: (T) -> Unit) {
        singleSubject.subscribe { value ->
            block(value)
        }.ignoreDisposable()
    }

    fun get(): T? {
        // The hasValue check keeps blockingGet from blocking the caller.
        return if (singleSubject.hasValue()) singleSubject.blockingGet() else null
    }
}
