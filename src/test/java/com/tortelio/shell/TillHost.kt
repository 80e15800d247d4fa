package com.tortelio.shell

import android.content.Intent
import android.os.Looper
import android.view.Display
import android.view.ViewGroup
import android.view.Window
import android.webkit.WebView
import android.widget.Toast
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Plays the till's Android for the tests and the launcher: starts the app and runs its work. */
object TillHost {
    /** Launches MainActivity as Android would, with the shop's server at [server], and focuses it. */
    fun launch(server: String): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .putExtra("server", server)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        controller.windowFocusChanged(true)
        // The staff page has loaded: it is the first entry of the WebView's history.
        shadowOf(web(controller)).run { pushEntryToHistory(lastLoadedUrl) }
        settle()
        return controller
    }

    /** Lets the app's background threads finish their work and runs the main looper. */
    fun settle() = repeat(20) {
        Thread.sleep(15)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page follows a link to [url]; as in WebView, the app's WebViewClient may refuse it. */
    @Suppress("DEPRECATION")
    fun navigate(controller: ActivityController<MainActivity>, url: String) = web(controller).run {
        if (!webViewClient.shouldOverrideUrlLoading(this, url)) { loadUrl(url); shadowOf(this).pushEntryToHistory(url) }
    }

    fun web(controller: ActivityController<MainActivity>): WebView = contentOf(controller.get().window)

    private fun contentOf(window: Window) =
        window.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView

    /** Connects a second display, in the presentation category or not, and gives its id. */
    fun connectDisplay(presentation: Boolean): Int = if (presentation) {
        ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL)
    } else ShadowDisplayManager.addDisplay("w480dp-h320dp")

    /** The object the page sees as window.Android. */
    fun android(controller: ActivityController<MainActivity>): Bridge =
        shadowOf(web(controller)).getJavascriptInterface("Android") as Bridge

    fun toasts(): List<String> = shadowOf(RuntimeEnvironment.getApplication()).shownToasts.map {
        ReflectionHelpers.getField<String>(Shadow.extract<ShadowToast>(it as Toast), "text")
    }

    /** The customer presentation now showing, if any. */
    fun customerScreen(): CustomerPresentation? =
        ShadowDialog.getShownDialogs().filterIsInstance<CustomerPresentation>().lastOrNull { it.isShowing }

    fun customerUrl(p: CustomerPresentation): String? =
        shadowOf(contentOf(p.window!!)).lastLoadedUrl

    /** What the printer stand-in printed while [block] ran. */
    fun printed(block: () -> Unit): String {
        val paper = ByteArrayOutputStream()
        val out = System.out
        System.setOut(PrintStream(paper, true, "UTF-8"))
        try { block() } finally { System.setOut(out) }
        return paper.toString("UTF-8")
    }
}
