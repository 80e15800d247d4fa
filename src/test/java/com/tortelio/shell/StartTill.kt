/*
 * Runs as a test but plays a scripted session: it starts ShopServer in the -Dmode mode, standard
 * by default, launches the app and reads the -Dpage file one non-blank line at a time. The first
 * word picks a host action (display, undisplay, goto, back, resume) or else a bridge method called
 * by reflection. Each step runs inside TillHost.printed with a settle, then report prints the
 * paper, the new toasts, the customer screen and whether the activity is finishing.
 */
package com.tortelio.shell

import android.webkit.JavascriptInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDisplayManager
import shopserver.ShopServer
import java.io.File

/**
 * The app's start here, not one of the tests: Robolectric plays the till, the page and the staff.
 * mvn test -Dtest=StartTill -Dpage=<file> [-Dmode=<display mode>]
 */
@RunWith(RobolectricTestRunner::class)
class StartTill {
    /**
     * How many toasts were already printed, so each report shows only new ones.
     */
    private var toastsSeen = 0

    @Test fun run() = ShopServer(System.getProperty("mode") ?: "standard").use { server ->
        val app = TillHost.launch(server.url())
        println("loaded: ${shadowOf(TillHost.web(app)).lastLoadedUrl}")
        println("system UI flags: 0x%x".format(app.get().window.decorView.systemUiVisibility))
        report(app, "")
        // Id of the last connected display, which undisplay removes; 0 before any display line.
        var display = 0
        for (line in File(System.getProperty("page")).readLines().filter { it.isNotBlank() }) {
            println("\n> $line")
            val word = line.substringBefore(" ")
            // Empty when the line has a single word, such as "back".
            val rest = line.substringAfter(" ", "")
            // Unit means no value to show, so a method returning null still prints "returned:
            // null".
            var result: Any? = Unit
            val paper = TillHost.printed {
                when (word) {
                    "display" -> display = TillHost.connectDisplay(presentation = rest == "presentation")
                    "undisplay" -> ShadowDisplayManager.removeDisplay(display)
                    "goto" -> TillHost.navigate(app, if (rest.startsWith("/")) server.url() + rest else rest)
                    "back" -> app.get().onBackPressedDispatcher.onBackPressed()
                    "resume" -> app.pause().stop().restart().start().resume()
                    else -> result = call(TillHost.android(app), word, rest)
                }
                // Settling inside printed captures printing done by posted or background work of
                // this step.
                TillHost.settle()
            }
            if (result != Unit) println("returned: $result")
            report(app, paper)
        }
    }

    /** Calls a bridge method as the page does: the last argument takes the rest of the line. */
    private fun call(android: Bridge, name: String, rest: String): Any? {
        // first throws NoSuchElementException when no annotated method has that name; with
        // overloads, whichever getMethods lists first is used.
        val method = android.javaClass.methods.first {
            it.name == name && it.isAnnotationPresent(JavascriptInterface::class.java)
        }
        // The split limit keeps spaces in the last argument: "playAlert chime 80" gives "chime"
        // and "80", and a one-parameter method gets the whole JSON line.
        val args = if (method.parameterCount == 0) emptyList() else rest.split(" ", limit = method.parameterCount)
        // Only Int parameters are converted; a word that is not a number throws
        // NumberFormatException.
        val typed = args.zip(method.parameterTypes) { a, type -> if (type == Int::class.java) a.toInt() else a }
        val result = method.invoke(android, *typed.toTypedArray())
        // void methods map to Unit, so run prints no "returned" line for them.
        return if (method.returnType == Void.TYPE) Unit else result
    }

    private fun report(app: ActivityController<MainActivity>, paper: String) {
        val toasts = TillHost.toasts()
        toasts.drop(toastsSeen).forEach { println("toast: $it") }
        toastsSeen = toasts.size
        // print, not println: each printed line already ends with a newline.
        if (paper.isNotEmpty()) print("printer:\n$paper")
        val customer = TillHost.customerScreen()
        println("customer screen: " + (customer?.let { "display ${it.display.displayId}, ${TillHost.customerUrl(it)}" } ?: "none"))
        println("finishing: ${app.get().isFinishing}")
    }
}
