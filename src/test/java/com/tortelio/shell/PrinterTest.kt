/*
 * Drives Bridge's print methods and reads the paper that SunmiPrinterService writes to standard
 * output, captured by TillHost.printed. Each text line is 32 characters between bars, followed by
 * its bold and size marks, so expected strings spell out alignment and padding exactly; QR codes,
 * images, the drawer and cuts print as lines of their own. Toast checks read the last toast once
 * print has settled.
 */
package com.tortelio.shell

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shopserver.ShopServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class PrinterTest {
    private val server = ShopServer("standard")
    /**
     * Initialised per test instance, so each test has its own launched activity and bound printer.
     */
    private val android = TillHost.android(TillHost.launch(server.url()))

    @After fun stop() = server.close()

    /**
     * Only output made while the block runs is captured; settle afterwards lets remaining work,
     * such as toasts, finish.
     */
    private fun print(block: Bridge.() -> Unit): String = TillHost.printed { android.block() }.also { TillHost.settle() }

    @Test fun openDrawerOpensItThroughThePrinter() {
        assertEquals("[cash drawer opened]\n", print { openDrawer() })
        assertEquals("💵 drawer requested · printer ready=true", TillHost.toasts().last())
    }

    @Test fun receiptPrintsTheWholeSlip() {
        val slip = print {
            // The item line shows qty × price, 3 × 45 = ฿135, and the detail follows on its own
            // indented line.
            printReceipt("""{"order":{"items":[{"name":"Latte","price":45,"qty":3,"detail":"oat milk"}],"total":135}}""")
        }
        val expected = listOf(
            "|          SAMPLE SHOP           | bold size 40",
            "|--------------------------------|",
            "|3x Latte                    ฿135|",
            "|   oat milk                     |",
            "|รวม / TOTAL                 ฿135| bold",
            "[QR https://line.me/R/ti/p/@example · module size 6]",
            "~".repeat(34) + " cut")
        // Each line is searched from the previous match, so the loop checks order as well as
        // presence; a missing line fails with that line as message.
        var at = 0
        for (line in expected) at = slip.indexOf(line, at).also { assertTrue(line, it >= 0) }
        // No "paid" field means no PAID line.
        assertFalse("PAID" in slip)
        assertEquals("🧾 print requested · printer ready=true", TillHost.toasts().last())
    }

    @Test fun receiptBranches() {
        // Fields may sit at the top level without "order"; style "extra" gives the 46 heading, an
        // "=" rule and module size 8, and a missing qty prints as 1.
        val extra = print { printReceipt("""{"style":"extra","items":[{"name":"Tea","price":30}],"total":30,"paid":true}""") }
        assertTrue("| bold size 46" in extra && "|${"=".repeat(32)}|" in extra && "module size 8]" in extra)
        assertTrue("|1x Tea                       ฿30|" in extra)
        assertTrue("PAID  ฿30 " in extra)
        // A paidAmount of 0 prints as ฿0, not as the total.
        val paidNothing = print { printReceipt("""{"order":{"total":30,"paid":true,"paidAmount":0}}""") }
        assertTrue("PAID  ฿0 " in paidNothing)
        // Unparseable JSON prints nothing at all, not even a cut.
        assertEquals("", print { printReceipt("{not json") })
    }

    @Test fun imageIsScaledToThePaperWidthPrintedAndCut() {
        // An 800×600 image on 384-dot paper scales by 0.48, giving 384×288.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", it) }
        val b64 = Base64.getEncoder().encodeToString(png.toByteArray())
        val expected = "[image 384x288]\n" + "|${" ".repeat(32)}|\n".repeat(3) + "~".repeat(34) + " cut\n"
        assertEquals(expected, print { printImage("data:image/png;base64,$b64") })
        // The same image without the data-URL prefix gives the same slip.
        assertEquals(expected, print { printImage(b64) })
    }

    @Test fun qrSlipIsPrintedAndCut() {
        val expected = "[QR https://line.me/R/ti/p/@example · module size 6]\n" +
            "|${" ".repeat(32)}|\n".repeat(3) + "~".repeat(34) + " cut\n"
        assertEquals(expected, print { printQR() })
    }
}
