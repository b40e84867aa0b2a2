/*
 * Checks ReducerStore's ordering on the main looper. A reduced value is stored and published
 * before its effects run, and actions sent by those effects are reduced from the new value. A send
 * from another thread is refused.
 */
package fi.selbenix.common.reducerstore

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReducerStoreTest {
    private val seen = mutableListOf<String>()
    private lateinit var store: ReducerStore<Int, String>

    /** "add" adds one and then, as an effect, sends "double"; "double" doubles. */
    private val reducer = object : Reducer<Int, String> {
        // Each action yields a new value plus a list of effects, and each effect is handed a send
        // function for follow-up actions.
        override fun run(value: Int, action: String): Pair<Int, List<((String) -> Unit) -> Unit>> = when (action) {
            "add" -> Pair(value + 1, listOf({ send: (String) -> Unit ->
                seen += "effect sees ${store.getCurrentValue()}"
                send("double")
            }, ReducerLoggingEffect(action, value + 1)))
            else -> Pair(value * 2, emptyList())
        }
    }

    @Test
    fun valueIsStoredAndPublishedBeforeEffectsRunAndTheirActionsReduceFromIt() {
        store = ReducerStore(1, reducer, Looper.getMainLooper())
        store.getValueObservable().subscribe { seen += "${it.old} -> ${it.new}" }
        store.send("add")
        // Trace: 1 with add becomes 2 and is published, the effect then reads 2 and sends double,
        // which gives 4.
        assertEquals(listOf("1 -> 2", "effect sees 2", "2 -> 4"), seen)
        assertEquals(4, store.getCurrentValue())
    }

    @Test
    fun sendingFromAnotherLooperIsRefused() {
        store = ReducerStore(1, reducer, Looper.getMainLooper())
        var error: Throwable? = null
        val thread = Thread { error = runCatching { store.send("add") }.exceptionOrNull() }
        thread.start()
        thread.join()
        assertTrue(error is AssertionError)
        // The refused send left the value at its seed of 1.
        assertEquals(1, store.getCurrentValue())
    }
}
