/*
 * Sends the SDK's messages to the platform log at debug, info, warn and error levels; the lambda
 * forms call the lambda right away and log its result like the string forms.
 */
package fi.selbenix.common

/** The SDK's logger: writes to the platform log under one tag. */
object Log {
    private const val TAG = "Editions"

    fun debug(message: String) {
        android.util.Log.d(TAG, message)
    }

    fun debug(message: () -> String) {
        debug(message())
    }

    fun info(message: String) {
        android.util.Log.i(TAG, message)
    }

    fun warn(message: String) {
        android.util.Log.w(TAG, message)
    }

    fun warn(message: () -> String) {
        warn(message())
    }

    fun warn(throwable: Throwable?) {
        android.util.Log.w(TAG, throwable)
    }

    fun error(message: String) {
        android.util.Log.e(TAG, message)
    }

    fun error(throwable: Throwable) {
        // Uses the throwable's message as the log text, or its class name when the message is
        // null, and passes the stack trace along.
        android.util.Log.e(TAG, throwable.message ?: throwable.javaClass.name, throwable)
    }
}
