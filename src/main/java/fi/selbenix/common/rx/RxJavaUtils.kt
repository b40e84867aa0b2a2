package fi.selbenix.common.rx

import fi.selbenix.common.Log
import io.reactivex.exceptions.UndeliverableException
import io.reactivex.plugins.RxJavaPlugins

object RxJavaUtils {
    /**
     * Errors that arrive after their subscriber is gone (e.g. a download failing after the
     * screen closed) are only logged; any other error reaching the handler is a bug and is
     * thrown to the thread's uncaught-exception handler.
     */
    fun setUndeliverableExceptionHandler() {
        RxJavaPlugins.setErrorHandler { error ->
            if (error is UndeliverableException) {
                Log.warn(error.cause)
            } else {
                val thread = Thread.currentThread()
                thread.uncaughtExceptionHandler?.uncaughtException(thread, error)
            }
        }
    }
}
