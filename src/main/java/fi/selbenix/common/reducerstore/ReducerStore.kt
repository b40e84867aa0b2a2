/*
 * Holds a value that changes only through send. Each send runs the reducer, publishes the old and
 * new values to subscribers, and feeds actions from the returned tasks back into send.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class ReducerStore<Value, Action>(
        private val initialValue: Value,
        private val reducer: Reducer<Value, Action>,
        private val requiredLooper: Looper? = null,
        private var value: Value = initialValue,
        private val valuePublisher: PublishSubject<StoreValueChange<Value>> = PublishSubject.create()
) {

    fun send(action: Action) {
        // The looper check applies only when a looper was given.
        if (requiredLooper != null && Looper.myLooper() != requiredLooper) {
            throw AssertionError("Wrong looper: Expected $requiredLooper, got ${Looper.myLooper()}))")
        }
        val (newValue, tasks) = reducer.run(value, action)
        // The value is stored before the tasks run, so any actions they send are reduced against
        // the new value.
        updateValue(newValue)
        tasks.forEach { task -> task.run { send(action = it) } }
    }

    private fun updateValue(value: Value) {
        // The change is published before the assignment, so subscribers notified synchronously
        // still read the old value from getCurrentValue.
        this.valuePublisher.onNext(StoreValueChange(this.value, value))
        this.value = value
    }

    fun getValueObservable(): Observable<StoreValueChange<Value>> = valuePublisher

    fun getCurrentValue(): Value = value
}
