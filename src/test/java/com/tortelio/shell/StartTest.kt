/*
 * Checks what launching MainActivity sets up: the staff page with its bridge and settings, the
 * printer binding, back handling, refusal of other sites' pages and the immersive system UI flags.
 * TillHost.launch builds and focuses the activity, records the page as the first history entry and
 * settles, so the bind callback posted to the main looper has run before any assertion.
 */
package com.tortelio.shell

import android.view.View
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shopserver.ShopServer

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = ShopServer("standard")

    @After fun stop() = server.close()

    @Test fun startOpensTheStaffPageWithTheBridgeAndBindsThePrinter() {
        val app = TillHost.launch(server.url())
        val web = TillHost.web(app)
        assertEquals("${server.url()}/order?staff=1&key=STAFF_KEY_PLACEHOLDER", shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertFalse(web.settings.mediaPlaybackRequiresUserGesture)
        assertTrue(TillHost.android(app) is Bridge)
        // ready is set by the bind callback that InnerPrinterManager posts to the main looper, so
        // it holds only after launch's settle.
        assertTrue(SunmiPrinter.ready)
        assertEquals("connected ✅", SunmiPrinter.bindResult)
        assertTrue("✅ SUNMI printer connected" in TillHost.toasts())
    }

    @Test fun backGoesBackInThePageThenClosesTheActivity() {
        val app = TillHost.launch(server.url())
        TillHost.navigate(app, "${server.url()}/order/2")
        // History now holds two entries, so the first back goes back in the WebView and the
        // activity stays open.
        app.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(TillHost.web(app)).goBackInvocations)
        assertFalse(app.get().isFinishing)
        // With one entry left the WebView cannot go back, so this back finishes the activity.
        app.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(app.get().isFinishing)
    }

    @Test fun pagesOfOtherSitesDoNotOpenInTheStaffPage() {
        val app = TillHost.launch(server.url())
        val staffPage = shadowOf(TillHost.web(app)).lastLoadedUrl
        // The app's WebViewClient refuses the other host, so navigate neither loads it nor adds it
        // to history.
        TillHost.navigate(app, "https://elsewhere.example/order?staff=1")
        assertEquals(staffPage, shadowOf(TillHost.web(app)).lastLoadedUrl)
    }

    @Test fun immersiveFlagsAreSetAgainOnFocus() {
        val app = TillHost.launch(server.url())
        val decor = app.get().window.decorView
        val immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        assertEquals(immersive, decor.systemUiVisibility)
        // Flags cleared by hand; losing then regaining focus must set all four again.
        decor.systemUiVisibility = 0
        app.windowFocusChanged(false).windowFocusChanged(true)
        assertEquals(immersive, decor.systemUiVisibility)
    }
}
