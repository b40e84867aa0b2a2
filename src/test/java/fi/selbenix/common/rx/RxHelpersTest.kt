/*
 * Covers two Rx helpers. ReceiveOnCallback on UiScheduler hands values to the main thread later
 * rather than inline. coroutineSingle ties a coroutine to its subscription, so disposing one
 * subscription cancels its coroutine without stopping other subscribers.
 */
package fi.selbenix.common.rx

import android.os.Looper
import fi.selbenix.common.reducerstore.ReceiveOnCallback
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.awaitCancellation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RxHelpersTest {
    @Test
    fun uiSchedulerDeliversLaterOnTheMainThread() {
        val got = mutableListOf<String>()
        val callback = ReceiveOnCallback<String>(UiScheduler.scheduler) {
            assertEquals(Looper.getMainLooper(), Looper.myLooper())
            got += it
        }
        // The call only schedules the work; the callback runs when the main looper is idled.
        callback("a")
        assertTrue(got.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a"), got)
    }

    @Test
    fun disposingACoroutineSingleCancelsItsCoroutine() {
        // CompletableDeferred serves as a thread-safe flag that the coroutine sets and the test
        // thread polls.
        val started = CompletableDeferred<Boolean>()
        val cancelled = CompletableDeferred<Boolean>()
        @Suppress("OPT_IN_USAGE")
        val disposable = coroutineSingle(GlobalScope) {
            try {
                started.complete(true)
                awaitCancellation()
            } finally {
                cancelled.complete(true)
            }
        }.subscribe({}, {})
        // A coroutine cancelled before it starts never runs its body, so it is disposed once running.
        val end = System.currentTimeMillis() + 2000
        while (!started.isCompleted && System.currentTimeMillis() < end) Thread.sleep(10)
        // Disposing after the body has started must run its finally block, which completes
        // cancelled; both waits share one two-second deadline.
        disposable.dispose()
        while (!cancelled.isCompleted && System.currentTimeMillis() < end) Thread.sleep(10)
        assertTrue(cancelled.isCompleted)
    }

    @Test
    fun disposingOneSubscriptionLeavesTheOtherRunning() {
        val gate = CompletableDeferred<Unit>()
        @Suppress("OPT_IN_USAGE")
        val single = coroutineSingle(GlobalScope) {
            gate.await()
            "done"
        }
        val first = single.subscribe({}, {})
        // test() subscribes a second time; after the first subscription is disposed and the gate
        // opens, this one must still emit "done".
        val second = single.test()
        first.dispose()
        gate.complete(Unit)
        second.awaitDone(2, TimeUnit.SECONDS).assertValue("done")
    }
}
