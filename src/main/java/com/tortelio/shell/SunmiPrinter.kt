package com.tortelio.shell

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterException
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService

/**
 * Bridge to the SUNMI inner printer. Every printer call is wrapped so a
 * printer error is swallowed instead of crashing the app.
 *
 * Binding is asynchronous. bindResult gives a human-readable status:
 * "not attempted yet", "connected ✅", "disconnected", or the bind result.
 */
object SunmiPrinter {
    private var svc: SunmiPrinterService? = null
    private var appCtx: Context? = null
    var bindResult: String = "not attempted yet"
        private set

    private val cb = object : InnerPrinterCallback() {
        override fun onConnected(service: SunmiPrinterService) {
            svc = service
            bindResult = "connected ✅"
            toast("✅ SUNMI printer connected")
        }

        override fun onDisconnected() {
            svc = null
            bindResult = "disconnected"
            toast("⚠️ printer disconnected")
        }
    }

    /**
     * True only between onConnected and onDisconnected.
     */
    val ready: Boolean get() = svc != null

    fun bind(ctx: Context) {
        // The application context is kept so this singleton never holds on to an Activity.
        appCtx = ctx.applicationContext
        try {
            val ok = InnerPrinterManager.getInstance().bindService(appCtx, cb)
            // A returned true only means the request was made; svc stays null until onConnected
            // runs.
            bindResult = "bindService() returned $ok (waiting for callback)"
        } catch (e: InnerPrinterException) {
            bindResult = "InnerPrinterException: ${e.message}"
            toast("❌ printer bind failed: ${e.message}")
        } catch (e: Exception) {
            bindResult = "${e.javaClass.simpleName}: ${e.message}"
            toast("❌ printer bind error: ${e.message}")
        }
    }

    /**
     * While svc is null, before connection or after a disconnect, every printer call below does
     * nothing.
     */
    fun openDrawer() = safe { svc?.openDrawer(null) }
    fun printText(text: String) = safe { svc?.printText(text, null) }
    fun printBitmap(bmp: Bitmap) = safe { svc?.printBitmap(bmp, null) }

    /** Paper width in dots: 384 when the SDK reports paper type 1, otherwise 576. */
    fun paperWidthDots(): Int = try {
        // Falls back to 576 when no service is bound.
        if (svc != null && svc?.printerPaper == 1) 384 else 576
    } catch (_: Exception) {
        576
    }

    /** Sets the alignment for following output. */
    fun setAlignment(a: Int) = safe { svc?.setAlignment(a, null) }

    /** Prints data as a QR code. */
    fun printQR(data: String, moduleSize: Int = 6) =
        safe { svc?.printQRCode(data, moduleSize, 3, null) }

    /** Feeds [n] lines of paper. */
    fun feed(n: Int = 3) = safe { svc?.lineWrap(n, null) }

    /** Cuts the paper. */
    fun cut() = safe { svc?.cutPaper(null) }

    /** Prints text at the given font size. */
    fun printBig(text: String, size: Float) =
        safe { svc?.printTextWithFont(text, null, size, null) }

    /** Turns bold on or off by sending ESC E (0x1B 0x45) with 1 or 0. */
    fun bold(on: Boolean) = safe {
        val b = byteArrayOf(0x1B, 0x45, if (on) 0x01 else 0x00)
        svc?.sendRAWData(b, null)
    }

    /**
     * Prints one row of columns with per-column width and alignment.
     *
     * @param texts  column strings, one per column
     * @param widths column widths
     * @param aligns per-column alignment
     */
    fun printColumns(texts: Array<String>, widths: IntArray, aligns: IntArray) =
        safe { svc?.printColumnsText(texts, widths, aligns, null) }

    private fun toast(msg: String) {
        // Messages are dropped silently until bind() has stored a context.
        val c = appCtx ?: return
        // Toasts must be shown on a Looper thread, and the printer callbacks may arrive on another
        // thread, so the toast is posted to the main looper.
        Handler(Looper.getMainLooper()).post { Toast.makeText(c, msg, Toast.LENGTH_LONG).show() }
    }

    private fun safe(block: () -> Unit) {
        // Only Exception is swallowed; Errors still propagate to the caller.
        try { block() } catch (_: Exception) {}
    }
}
