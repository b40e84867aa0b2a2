/*
 * Drives the shared process lifecycle registry by hand and records which ApplicationLifecycle
 * callbacks fire. The first test shows that foreground fires once per trip, that a pause alone
 * does not count as background while the stop does, and that nothing fires after listening stops.
 * The second shows that a tracker created while the process is already resumed reports foreground
 * at once.
 */
package fi.selbenix.common

import androidx.lifecycle.Lifecycle.Event
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApplicationLifecycleTest {
    private val calls = mutableListOf<String>()
    private val callbacks = object : ApplicationLifecycle.Callbacks {
        override fun onAppToForeground() { calls += "foreground" }
        override fun onAppToBackground() { calls += "background" }
    }
    /**
     * Robolectric's process lifecycle is a LifecycleRegistry, so events can be pushed into it
     * directly.
     */
    private val process = ProcessLifecycleOwner.get().lifecycle as LifecycleRegistry

    @Test
    fun eachTransitionFiresOnceAndBackgroundWaitsForStop() {
        process.handleLifecycleEvent(Event.ON_CREATE)
        val lifecycle = ApplicationLifecycle(callbacks)
        // Created after ON_CREATE only, so it starts in the background and fires nothing.
        assertTrue(lifecycle.appInBackground)
        // Resuming again after a pause does not fire foreground a second time.
        listOf(Event.ON_START, Event.ON_RESUME, Event.ON_PAUSE, Event.ON_RESUME).forEach(process::handleLifecycleEvent)
        assertEquals(listOf("foreground"), calls)
        process.handleLifecycleEvent(Event.ON_PAUSE)
        assertFalse(lifecycle.appInBackground)
        process.handleLifecycleEvent(Event.ON_STOP)
        assertEquals(listOf("foreground", "background"), calls)

        lifecycle.stopListeningForApplicationLifecycleCallbacks()
        process.handleLifecycleEvent(Event.ON_START)
        process.handleLifecycleEvent(Event.ON_RESUME)
        assertEquals(2, calls.size)
        // No longer listening, so the flag keeps the background value from the last ON_STOP.
        assertTrue(lifecycle.appInBackground)
    }

    @Test
    fun startingWhileResumedCountsAsForegroundOnce() {
        listOf(Event.ON_CREATE, Event.ON_START, Event.ON_RESUME).forEach(process::handleLifecycleEvent)
        val lifecycle = ApplicationLifecycle(callbacks)
        assertFalse(lifecycle.appInBackground)
        // Construction during the resumed state fires foreground exactly once.
        assertEquals(listOf("foreground"), calls)
    }
}
