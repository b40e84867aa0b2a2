package fi.selbenix.common

import android.os.Looper

/** Checks of the calling thread; a wrong thread is a programming error. */
object Assertions {
    fun assertMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw AssertionError("Expected the main thread, was ${Thread.currentThread().name}")
        }
    }

    fun assertNotMainThread() {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw AssertionError("Expected a background thread, was the main thread")
        }
    }
}
