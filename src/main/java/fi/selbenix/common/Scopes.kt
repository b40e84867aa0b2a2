package fi.selbenix.common

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object Scopes {
    /** Runs on the main thread; one failing job does not cancel the others. */
    val main: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
}
