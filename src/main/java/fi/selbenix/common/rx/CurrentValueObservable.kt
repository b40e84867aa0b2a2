package fi.selbenix.common.rx

import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.subjects.BehaviorSubject

/** An Observable of a subject that also tells its current value (null before the first one). */
class CurrentValueObservable<T>(private val subject: BehaviorSubject<T>) : Observable<T>() {

    val value: T?
        get() = subject.value

    override fun subscribeActual(observer: Observer<in T>) {
        subject.subscribe(observer)
    }
}
