/*
 * Gives Single and Observable subscriptions named callbacks; an omitted callback does nothing,
 * except onError, which reports to the global RxJava handler.
 */
package fi.selbenix.common.rx

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.exceptions.OnErrorNotImplementedException
import io.reactivex.plugins.RxJavaPlugins

/** An error nobody handles goes to the RxJava error handler, as with a plain subscribe. */
private val onErrorStub: (Throwable) -> Unit = { RxJavaPlugins.onError(OnErrorNotImplementedException(it)) }

fun <T> Single<T>.subscribeBy(onError: (Throwable) -> Unit = onErrorStub, onSuccess: (T) -> Unit = {}): Disposable =
    subscribe({ onSuccess(it) }, { onError(it) })

/**
 * The JVM name keeps this top-level function apart from the extension above, whose compiled
 * signature would otherwise be the same.
 */
@JvmName("subscribeSingleBy")
fun <T> subscribeBy(single: Single<T>, onError: (Throwable) -> Unit = onErrorStub, onSuccess: (T) -> Unit = {}): Disposable =
    single.subscribeBy(onError, onSuccess)

fun <T> Observable<T>.subscribeBy(
    onError: (Throwable) -> Unit = onErrorStub,
    onComplete: () -> Unit = {},
    onNext: (T) -> Unit = {}
): Disposable = subscribe({ onNext(it) }, { onError(it) }, { onComplete() })
