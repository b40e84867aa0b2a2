// Stand-in for the provisioning SDK's sign-in (se.obnetor.iap.provisioning: ProvisioningManagerProvider and
// LoginManager; the sign-in service is not rebuilt here): nobody is logged in until a caller calls logIn().
package se.obnetor.iap.provisioning

import android.content.Context

/** Whether the app's user is logged in. */
class LoginManager {
    @Volatile
    private var loggedIn = false

    fun isUserLoggedIn(): Boolean = loggedIn

    fun logIn() {
        loggedIn = true
    }

    fun logOut() {
        loggedIn = false
    }
}

interface ProvisioningManager {
    fun loginManager(): LoginManager?
}

object ProvisioningManagerProvider {
    private val loginManager = LoginManager()
    private val manager = object : ProvisioningManager {
        override fun loginManager(): LoginManager = loginManager
    }

    fun provide(context: Context): ProvisioningManager = manager
}
