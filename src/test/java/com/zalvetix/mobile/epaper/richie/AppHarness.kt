package com.zalvetix.mobile.epaper.richie

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import backend.EditionsBackend
import com.zalvetix.mobile.ad.smartdisplay.SmartDisplayAdSetup
import com.zalvetix.mobile.consent.gravito.InitGravito
import com.zalvetix.mobile.extension.hilla.Setup
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File

/**
 * Starts the program as a device would under Robolectric: the backend stand-in, the setting that
 * points the app at it, a core config whose service URLs point at it, the start-up content
 * providers, then the launcher activity.
 */
class AppHarness {
    val backend: EditionsBackend = EditionsBackend.start()
    val context: Context = RuntimeEnvironment.getApplication()

    init {
        // The device is online: its active network reaches the internet.
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        context.getSharedPreferences("editions_backend", Context.MODE_PRIVATE).edit()
            .putString("url", backend.baseUrl()).commit()
        val core = context.assets.open("config/core.json").bufferedReader().readText()
            .replace("https://tulo.invalid", backend.baseUrl() + "/tulo")
            .replace("https://consent.invalid/form", backend.baseUrl() + "/consent")
        File(context.filesDir, "config").apply { mkdirs() }.resolve("core.json").writeText(core)
    }

    fun startProviders() {
        Robolectric.setupContentProvider(Setup::class.java)
        Robolectric.setupContentProvider(InitGravito::class.java)
        Robolectric.setupContentProvider(SmartDisplayAdSetup::class.java)
    }

    fun launch(module: String? = null): Activity {
        startProviders()
        val intent = Intent(context, EpaperActivity::class.java)
        module?.let { intent.putExtra(EpaperActivity.EXTRA_MODULE, it) }
        return Robolectric.buildActivity(EpaperActivity::class.java, intent).setup().get()
    }

    fun stop() = backend.stop()

    companion object {
        /** The texts a person sees: every shown TextView (buttons included), in layout order. */
        fun visibleTexts(view: View): List<String> = when {
            !view.isShown -> emptyList()
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
            else -> emptyList()
        }

        fun screenshot(activity: Activity, file: File) {
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.parentFile?.mkdirs()
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}

/** Runs the main looper until [done] holds; background work runs on its own threads. */
fun idleUntil(timeoutMs: Long = 60000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return true
        Thread.sleep(20)
    }
    return false
}
