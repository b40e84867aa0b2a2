package fi.selbenix.common.reducerstore

/**
 * Turns a value and an action into the next value and the effects to run after it is stored.
 * An effect gets a send function through which it may dispatch further actions.
 */
interface Reducer<Value, Action> {
    fun run(value: Value, action: Action): Pair<Value, List<((Action) -> Unit) -> Unit>>
}

/** Runs an effect with the store's send function (plain invocation, named as the store calls it). */
internal fun <Action> (((Action) -> Unit) -> Unit).run(send: (Action) -> Unit) = this(send)
