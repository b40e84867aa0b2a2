/*
 * Tracks whether the whole process is in the foreground or background by observing the
 * process-wide lifecycle, and reports only real transitions to the Callbacks. Construction
 * registers the observer at once and seeds appInBackground from the current state. ON_RESUME and
 * ON_STOP flip the flag, and each callback fires only when the flag actually changes, so repeated
 * events cause no duplicate calls. Call stopListeningForApplicationLifecycleCallbacks to detach
 * the observer.
 */
package fi.selbenix.common

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

/**
 * Listens the application lifecycle and sends callbacks whenever the status changes between foreground and background.
 */
class ApplicationLifecycle(private val callbacks: Callbacks) : LifecycleEventObserver {

    private val processLifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get()
    var appInBackground: Boolean = true
        private set

    init {
        this.processLifecycleOwner.lifecycle.addObserver(this)
        // Only RESUMED counts as foreground, so a process that is STARTED but not yet resumed
        // begins as background.
        this.appInBackground = when (this.processLifecycleOwner.lifecycle.currentState) {
            Lifecycle.State.INITIALIZED, Lifecycle.State.CREATED, Lifecycle.State.STARTED, Lifecycle.State.DESTROYED -> true
            Lifecycle.State.RESUMED -> false
        }
    }

    fun stopListeningForApplicationLifecycleCallbacks() {
        this.processLifecycleOwner.lifecycle.removeObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_RESUME -> {
                if (this.appInBackground) {
                    this.appInBackground = false
                    callbacks.onAppToForeground()
                }
            }
            // ON_PAUSE is ignored, so background is reported only once the process is stopped, not
            // while it is merely paused.
            Lifecycle.Event.ON_STOP -> {
                if (!this.appInBackground) {
                    this.appInBackground = true
                    callbacks.onAppToBackground()
                }
            }
            else -> { }
        }
    }

    interface Callbacks {
        fun onAppToForeground()
        fun onAppToBackground()
    }
}
