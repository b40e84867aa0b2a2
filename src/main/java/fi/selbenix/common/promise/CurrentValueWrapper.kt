/*
 * Gives callback, suspend and nullable access to the latest value of a CurrentValueObservable,
 * waiting for the first emission when none is held yet.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import fi.selbenix.common.rx.subscribeBy
import io.reactivex.Single
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

interface CurrentValueWrapper<T> {
    val observable: CurrentValueObservable<T>

    /**
     * Runs block at once with a held value, otherwise once on the first emission through single.
     */
    fun last(block: (T) -> Unit) {
        observable.value?.let {
            block(it)
        } ?: single.subscribeBy(onSuccess = block)
    }

    /**
     * Resumes with whatever last delivers.
     */
    suspend fun value(): T = suspendCoroutine { continuation ->
        last {
            continuation.resume(it)
        }
    }

    fun getValue(): T? {
        return observable.value
    }

    val single: Single<T>
        get() = observable.take(1).singleOrError()
}
