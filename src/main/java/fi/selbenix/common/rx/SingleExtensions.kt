/*
 * Helpers that bridge RxJava Singles with callbacks and coroutines. success, error and always each
 * subscribe at once and return the same Single, so chained calls make separate subscriptions.
 * valueOrThrow and valueResult suspend until the Single settles, and dispose the subscription if
 * the coroutine is cancelled. coroutineSingle goes the other way and runs a suspend block for each
 * subscription.
 */
package fi.selbenix.common.rx

import io.reactivex.Single
import io.reactivex.SingleEmitter
import io.reactivex.subjects.SingleSubject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

fun <T : Any> Single<T>.success(body: (T) -> Unit): Single<T> {
    // The callback receives exactly one non-null argument, so body runs only on success.
    this.subscribe { value: T?, _ ->
        if (value != null) {
            body(value)
        }
    }
    return this
}

fun <T : Any> Single<T>.error(body: (throwable: Throwable) -> Unit): Single<T> {
    this.subscribe { _, throwable: Throwable? ->
        if (throwable != null) {
            body(throwable)
        }
    }
    return this
}

fun <T : Any> Single<T>.always(body: (value: T?, throwable: Throwable?) -> Unit): Single<T> {
    this.subscribe { value: T?, throwable: Throwable? ->
        body(value, throwable)
    }
    return this
}

/**
 * True once the subject has settled with either a value or an error.
 */
fun <T : Any> SingleSubject<T>.isCompleted(): Boolean = this.hasValue() || this.hasThrowable()

fun <T : Any> SingleEmitter<T>.onSuccessIfNotDisposed(value: T) {
    if (!isDisposed) onSuccess(value)
}

/**
 * Skips onError after disposal; otherwise RxJava would pass the error to its global error handler.
 */
fun <T> SingleEmitter<T>.onErrorIfNotDisposed(error: Throwable) {
    if (!isDisposed) onError(error)
}

suspend fun <T : Any> Single<T>.valueOrThrow(): T = suspendCancellableCoroutine { continuation ->
    val disposable = this.subscribe(
            { value ->
                continuation.resume(value)
            },
            { error ->
                continuation.resumeWithException(error)
            }
    )

    continuation.invokeOnCancellation {
        disposable.dispose()
    }
}

/**
 * Like valueOrThrow, but an error resumes the caller with Result.failure instead of throwing.
 */
suspend fun <T : Any> Single<T>.valueResult(): Result<T> = suspendCancellableCoroutine { continuation ->
    val disposable = this.subscribe(
            { value ->
                continuation.resume(Result.success(value))
            },
            { error ->
                continuation.resume(Result.failure(error))
            }
    )

    continuation.invokeOnCancellation {
        disposable.dispose()
    }
}

@Suppress("SpellCheckingInspection")
inline fun <T : Any> coroutineSingle(
        scope: CoroutineScope,
        noinline block: suspend CoroutineScope.() -> T
): Single<T> {
    // Each subscription gets its own job, so disposing cancels only the coroutine launched for it.
    return Single.defer {
        // The job is created inside defer, so every subscriber has its own job variable.
        var job: Job? = null

        Single.create<T> { emitter ->
            job = scope.launch {
                try {
                    emitter.onSuccessIfNotDisposed(block())
                } catch (e: Throwable) {
                    // Any Throwable from block, cancellation included, becomes the Single's error
                    // unless the subscriber has already disposed.
                    emitter.onErrorIfNotDisposed(e)
                }
            }
        }
                .doOnDispose { job?.cancel() }
                .doFinally { job = null }
    }
}
