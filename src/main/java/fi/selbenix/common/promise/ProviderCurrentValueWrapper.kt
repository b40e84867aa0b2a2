/*
 * Same BehaviorSubject holder but starting empty, so getValue returns null and last waits until
 * update is first called.
 */
package fi.selbenix.common.promise

import fi.selbenix.common.rx.CurrentValueObservable
import io.reactivex.subjects.BehaviorSubject

class ProviderCurrentValueWrapper<T : Any> : CurrentValueWrapper<T> {

    private val subject: BehaviorSubject<T> = BehaviorSubject.create()

    override val observable: CurrentValueObservable<T>
        get() = CurrentValueObservable(subject)

    fun update(value: T) {
        subject.onNext(value)
    }
}
