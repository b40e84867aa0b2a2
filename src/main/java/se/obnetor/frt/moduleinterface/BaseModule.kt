package se.obnetor.frt.moduleinterface

import androidx.fragment.app.Fragment
import com.google.gson.Gson

/**
 * A screen of the host app. The host hands each module its identity and its own config (a JSON
 * object) as fragment arguments, see [arguments].
 */
abstract class BaseModule : Fragment() {
    companion object {
        const val ARG_ID = "moduleIdentifier"
        const val ARG_NAME = "moduleName"
        const val ARG_TITLE = "moduleTitle"
        const val ARG_CONFIG = "moduleConfig"
    }

    val moduleIdentifier: String?
        get() = arguments?.getString(ARG_ID)

    val moduleName: String?
        get() = arguments?.getString(ARG_NAME)

    val moduleTitle: String?
        get() = arguments?.getString(ARG_TITLE)

    /** Parses the module's config JSON into [clazz]. */
    fun <T> getModuleConfig(clazz: Class<T>): T {
        return Gson().fromJson(requireArguments().getString(ARG_CONFIG), clazz)
    }

    abstract fun onAppBarPressed()

    abstract fun onBackPressed(): Boolean

    abstract fun shouldDisplayToolbar(): Boolean
}
