/*
 * Answers whether the device is online by asking AndroidVersionUtils on every read, so the answer
 * is never cached.
 */
package fi.selbenix.common.networking

import android.content.Context
import android.net.ConnectivityManager
import fi.selbenix.common.utils.AndroidVersionUtils

/** Tells whether the device is online right now. */
class NetworkStateProvider(context: Context) {
    /**
     * Taken from the application context, so the provider keeps no activity alive.
     */
    private val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    val isInternetConnectionAvailable: Boolean
        get() = AndroidVersionUtils.isInternetConnectionAvailable(connectivityManager)
}
