/*
 * Checks which display gets the CustomerPresentation, decided by the mode the app reads from
 * ShopServer's /api/display-mode. Tests connect a plain or presentation-category display through
 * TillHost and launch MainActivity; the customer screen is the last showing CustomerPresentation
 * dialog, and the mode toast is the last toast starting "Customer screen". By these assertions
 * "sunmi" uses a plain second display, "standard" only a presentation one, and an empty answer or
 * an unreachable server is treated as standard.
 */
package com.tortelio.shell

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDisplayManager
import shopserver.ShopServer

@RunWith(RobolectricTestRunner::class)
class CustomerScreenTest {
    /**
     * last throws NoSuchElementException if no mode toast was shown yet.
     */
    private fun modeToast() = TillHost.toasts().last { it.startsWith("Customer screen") }
    private fun plainDisplay() = TillHost.connectDisplay(presentation = false)
    private fun presentationDisplay() = TillHost.connectDisplay(presentation = true)

    @Test fun customerPageShowsOnThePresentationDisplay() = ShopServer("standard").use { server ->
        val id = presentationDisplay()
        TillHost.launch(server.url())
        val screen = TillHost.customerScreen()!!
        assertEquals(id, screen.display.displayId)
        assertEquals("${server.url()}/customer", TillHost.customerUrl(screen))
        // Two displays: the default one plus the connected presentation display.
        assertEquals("Customer screen: standard · 2 display(s)", modeToast())
    }

    @Test fun modeDecidesWhichDisplayIsTheCustomerScreen() {
        val id = plainDisplay()
        ShopServer("sunmi").use { TillHost.launch(it.url()) }
        assertEquals(id, TillHost.customerScreen()!!.display.displayId)
        // Dismissed so the next customerScreen() does not find this earlier presentation still
        // showing.
        TillHost.customerScreen()!!.dismiss()
        ShopServer("standard").use { TillHost.launch(it.url()) }
        assertNull(TillHost.customerScreen())
        // An empty mode makes ShopServer answer with no body (length -1).
        ShopServer("").use { TillHost.launch(it.url()) }
        assertEquals("Customer screen: standard · 2 display(s)", modeToast())
        // The server is closed as soon as url() returns, so the launch reaches a port with nothing
        // listening.
        val down = ShopServer("sunmi").use { it.url() }
        TillHost.launch(down)
        assertEquals("Customer screen: standard · 2 display(s)", modeToast())
        assertNull(TillHost.customerScreen())
    }

    /**
     * The display arrives after launch, so the activity must follow DisplayManager events to show
     * the page.
     */
    @Test fun displaysAddedChangedAndRemovedAreFollowed() = ShopServer("standard").use { server ->
        TillHost.launch(server.url())
        val id = presentationDisplay()
        TillHost.settle()
        val screen = TillHost.customerScreen()!!
        assertEquals(id, screen.display.displayId)
        ShadowDisplayManager.changeDisplay(id, "w640dp-h480dp")
        TillHost.settle()
        // assertSame: a configuration change keeps the same presentation object instead of making
        // a new one.
        assertSame(screen, TillHost.customerScreen())
        ShadowDisplayManager.removeDisplay(id)
        TillHost.settle()
        assertNull(TillHost.customerScreen())
    }

    @Test fun modeIsAskedAgainOnResume() {
        val id = plainDisplay()
        val server = ShopServer("sunmi")
        val app = TillHost.launch(server.url())
        TillHost.customerScreen()!!.dismiss()
        server.close()
        // Resuming asks the now closed server again; the failed request counts as standard, which
        // ignores the plain display.
        app.pause().resume()
        TillHost.settle()
        assertEquals("Customer screen: standard · 2 display(s)", modeToast())
        assertNull(TillHost.customerScreen())
    }
}
