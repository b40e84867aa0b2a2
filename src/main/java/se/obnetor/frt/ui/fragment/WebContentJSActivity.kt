package se.obnetor.frt.ui.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A plain web screen: a WebView with JavaScript enabled that loads the url given by [WebContentJS].
 */
class WebContentJSActivity : Activity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = intent.getStringExtra(WebContentJS.EXTRA_TITLE)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links stay inside this screen.
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        intent.getStringExtra(WebContentJS.EXTRA_URL)?.let { webView.loadUrl(it) }
    }
}
