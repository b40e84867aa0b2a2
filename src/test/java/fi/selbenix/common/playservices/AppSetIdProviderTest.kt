/*
 * Checks that AppSetIdProvider emits AppSetInfo.empty() in a Robolectric environment without Play
 * services.
 */
package fi.selbenix.common.playservices

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppSetIdProviderTest {
    @Test
    fun withoutPlayServicesTheInfoIsEmpty() {
        var info: AppSetInfo? = null
        AppSetIdProvider.appSetIdentifier(RuntimeEnvironment.getApplication()).subscribe { it -> info = it }
        val end = System.currentTimeMillis() + 5000
        // Pumps the main looper until the value arrives or five seconds pass, since the value may
        // be delivered through main-thread work.
        while (info == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(AppSetInfo.empty(), info)
    }
}
