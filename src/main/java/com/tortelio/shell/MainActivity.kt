package com.tortelio.shell

import android.annotation.SuppressLint
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Bundle
import android.view.Display
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import java.net.URL

/**
 * The activity hosts the staff WebView and keeps one customer presentation on a secondary display,
 * chosen by a mode fetched from the server.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var web: WebView
    private lateinit var displayManager: DisplayManager
    private var presentation: CustomerPresentation? = null

    // The shop's server: the launch intent's "server" extra, or the default.
    private val server by lazy { intent.getStringExtra("server") ?: "https://cafe.example" }
    private val staffUrl by lazy {
        "$server/order?staff=1&key=STAFF_KEY_PLACEHOLDER" }
    private val customerUrl by lazy { "$server/customer" }
    private val displayModeUrl by lazy { "$server/api/display-mode" }

    // "standard" (customer screen is a presentation display) or
    // "sunmi" (customer screen is any non-default display)
    private var displayMode = "standard"

    /**
     * Listener callbacks arrive on the main looper because registration passes a null handler from
     * onCreate.
     */
    private val displayListener = object : DisplayManager.DisplayListener {
        override fun onDisplayAdded(displayId: Int) { showCustomerScreen() }
        // Change events can fire often; showCustomerScreen returns early when the same display is
        // already showing.
        override fun onDisplayChanged(displayId: Int) { showCustomerScreen() }
        override fun onDisplayRemoved(displayId: Int) {
            if (presentation?.display?.displayId != displayId) return
            presentation?.dismiss()
            presentation = null
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()

        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        // Lets the page play audio without a tap.
        web.settings.mediaPlaybackRequiresUserGesture = false
        // Pages can call the bridge, so only the shop server's own pages open here; links and
        // redirects to any other site are refused. The String form is the one called below API 24
        // and, through the newer form's default, above it.
        web.webViewClient = object : WebViewClient() {
            @Suppress("OVERRIDE_DEPRECATION")
            override fun shouldOverrideUrlLoading(view: WebView, url: String) = origin(url) != origin(server)
        }
        web.webChromeClient = WebChromeClient()
        SunmiPrinter.bind(this)
        // Exposed to page JavaScript as window.Android.
        web.addJavascriptInterface(Bridge(this), "Android")
        setContentView(web)
        web.loadUrl(staffUrl)

        displayManager = getSystemService(DISPLAY_SERVICE) as DisplayManager
        displayManager.registerDisplayListener(displayListener, null)
        refreshModeThenShow()

        // Back navigates WebView history; with no history left, the activity closes.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (web.canGoBack()) web.goBack()
                else finish()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a server-side mode change applies when the app returns to the
        // foreground.
        refreshModeThenShow()
    }

    /** Ask the server which display mode to use, then show. */
    private fun refreshModeThenShow() {
        Thread {
            val m = try {
                URL(displayModeUrl).readText()
            } catch (e: Exception) {
                ""
            }
            // Any response containing "sunmi" selects sunmi; a failed or empty fetch falls back to
            // standard. The mode is assigned before the UI-thread post, so showCustomerScreen sees
            // it.
            displayMode = if (m.contains("sunmi")) "sunmi" else "standard"
            runOnUiThread {
                // The activity may have been closed while the request was pending.
                if (isDestroyed) return@runOnUiThread
                val n = displayManager.displays.size
                Toast.makeText(this, "Customer screen: $displayMode · $n display(s)", Toast.LENGTH_LONG).show()
                showCustomerScreen()
            }
        }.start()
    }

    /** Show the customer WebView on the chosen secondary display. */
    private fun showCustomerScreen() {
        val d = pickSecondDisplay() ?: return
        // already presenting on this display? leave it
        val current = presentation
        // Keeps the existing presentation so the customer page is not reloaded on repeated display
        // events.
        if (current != null && current.display?.displayId == d.displayId && current.isShowing) return
        presentation?.dismiss()

        val pres = CustomerPresentation(this, d, customerUrl)
        try {
            // show() can throw if the display goes away; presentation then stays null and the next
            // display event retries.
            pres.show()
            presentation = pres
        } catch (e: Exception) {
            presentation = null
        }
    }

    private fun origin(url: String) = Uri.parse(url).let { "${it.scheme}://${it.authority}" }

    /** Pick the customer display based on the configured mode. */
    private fun pickSecondDisplay(): Display? {
        return if (displayMode == "sunmi") {
            // first display that is not the default one
            displayManager.displays.firstOrNull { it.displayId != Display.DEFAULT_DISPLAY }
        } else {
            // only displays in the presentation category
            displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        try { displayManager.unregisterDisplayListener(displayListener) } catch (e: Exception) {}
        presentation?.dismiss()
        presentation = null
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Reapplied on each focus gain because the flags can be cleared while system bars are
            // shown.
            window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
        }
    }
}
