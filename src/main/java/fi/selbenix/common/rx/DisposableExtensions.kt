package fi.selbenix.common.rx

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

/** Adds the subscription to the bag, which disposes it with the others. */
fun Disposable.disposeIn(compositeDisposable: CompositeDisposable) {
    compositeDisposable.add(this)
}

/** Marks a subscription that is meant to live until its source ends; it is kept nowhere. */
@Suppress("unused")
fun Disposable.ignoreDisposable() = Unit
