/*
 * Delivers each value to the wrapped callback by scheduling the call on the given scheduler.
 */
package fi.selbenix.common.reducerstore

import io.reactivex.Scheduler

internal class ReceiveOnCallback<T>(private val scheduler: Scheduler, private val callback: (T) -> Unit) : (T) -> Unit {
    override fun invoke(p1: T) {
        scheduler.scheduleDirect { callback(p1) }
    }
}
