/*
 * Holds a value that always exists, because the constructor pushes it into a BehaviorSubject;
 * update replaces it and re-emits to observers.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

class ProviderCurrentNotNullValueWrapper<T : Any>(value: T) : CurrentValueWrapper<T> {

    private val subject: BehaviorSubject<T> = BehaviorSubject.create()

    init {
        update(value)
    }

    override val observable: CurrentValueObservable<T>
        get() = CurrentValueObservable(subject)

    /**
     * Non-null because init stores a value before any call.
     */
    override fun getValue(): T {
        return subject.value!!
    }

    fun update(value: T) {
        subject.onNext(value)
    }
}
