/*
 * An effect that never sends an action; when invoked it only writes the action and the resulting
 * value to the debug log.
 */
package fi.selbenix.common.reducerstore

import fi.selbenix.common.Log

internal class ReducerLoggingEffect<Action>(private val action: Action?, private val newValue: Any?) : ((Action) -> Unit) -> Unit {
    override fun invoke(send: (Action) -> Unit) {
        Log.debug("""Reducer run:
                    |Action: $action
                    |Value: $newValue
                    |------------------------------------------
                """.trimMargin())
    }
}
