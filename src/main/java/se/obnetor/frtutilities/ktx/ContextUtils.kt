/*
 * Runs a piece of work once, deferred until the app creates its next activity, by adding a
 * lifecycle listener to the Application that removes itself the first time it fires.
 */
package se.obnetor.frtutilities.ktx

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle

object ContextUtils {
    /**
     * Runs [block] once, on the main thread, when the app next creates an activity.
     */
    fun doOnActivityCreated(context: Context, block: () -> Unit) {
        // The listener goes on the Application so that an activity created anywhere in the process
        // triggers it. The cast throws ClassCastException if the application context is not an
        // Application.
        val application = context.applicationContext as Application
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // The listener is removed before block runs, so it fires only once, even if block
                // throws or opens another activity. Without this, block would run again on every
                // later activity creation.
                application.unregisterActivityLifecycleCallbacks(this)
                block()
            }

            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }
}
