package com.zalvetix.mobile.epaper.richie

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonObject
import se.obnetor.frt.moduleinterface.BaseModule
import se.obnetor.frt.statistics.StatisticsManager
import se.obnetor.frt.statistics.TuloService
import se.obnetor.frt.ui.fragment.RichieEditionsFragment
import se.obnetor.frtutilities.ConfigManager

/**
 * The host's launcher: shows the e-paper module named by the [EXTRA_MODULE] extra (a module id of
 * the bundled "modules" config), or the first module.
 */
class EpaperActivity : FragmentActivity() {
    companion object {
        const val EXTRA_MODULE = "module"
    }

    class Module(val id: String, val name: String, val title: String, val config: JsonObject)

    class Modules(val modules: List<Module>)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The statistics services of the core config (registering again replaces the service).
        val core = ConfigManager.getInstance(this).getConfig("core", Map::class.java)
        @Suppress("UNCHECKED_CAST")
        StatisticsManager.getInstance().registerService(TuloService(), this, core["statistics"] as Map<String, Any>)
        if (savedInstanceState != null) return
        val modules = ConfigManager.getInstance(this).getConfig("modules", Modules::class.java).modules
        val module = modules.find { it.id == intent.getStringExtra(EXTRA_MODULE) } ?: modules.first()
        title = module.title
        val fragment = RichieEditionsFragment()
        fragment.arguments = Bundle().apply {
            putString(BaseModule.ARG_ID, module.id)
            putString(BaseModule.ARG_NAME, module.name)
            putString(BaseModule.ARG_TITLE, module.title)
            putString(BaseModule.ARG_CONFIG, module.config.toString())
        }
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commit()
    }
}
