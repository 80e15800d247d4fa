/*
 * Exposes methods to the page running in a WebView through @JavascriptInterface: alert sounds via
 * Sounds, opening the cash drawer, a plain-text diagnostic report, and receipt, image and QR
 * printing via SunmiPrinter. Each print method makes an ordered sequence of SunmiPrinter calls
 * (alignment, bold, text, columns, feed, cut), so the order of the calls decides the slip layout.
 * Receipt and image printing parse their string argument first and catch any exception, reporting
 * it in a toast. Toasts are posted to the main looper because JavaScript-interface calls arrive on
 * a background thread.
 */
package com.tortelio.shell

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.JavascriptInterface
import android.widget.Toast
import org.json.JSONObject

/**
 * Holds only the Context, which is used for toasts, package queries and system services; the class
 * keeps no other state.
 */
class Bridge(private val ctx: Context) {

    /**
     * A new Handler on the main looper is created on each call, so the caller never has to be on
     * the UI thread.
     */
    private fun toast(m: String) {
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, m, Toast.LENGTH_LONG).show()
        }
    }

    @JavascriptInterface
    fun appVersion(): String = try {
        // longVersionCode exists only from API 28; older releases fall back to the deprecated int
        // versionCode, widened to Long so both branches share a type, giving text such as "1.2
        // (code 12)". Any failure, such as a missing package, yields "unknown".
        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val code = if (Build.VERSION.SDK_INT >= 28) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
        "${pi.versionName} (code $code)"
    } catch (_: Exception) { "unknown" }
    // ---- Audio: alert sounds ----
    @JavascriptInterface
    fun playAlert(id: String, volume: Int) = Sounds.play(id, volume.coerceIn(0, 100) / 100.0)

    /**
     * The ids are joined with commas into one string, because the bridge hands plain strings back
     * to JavaScript.
     */
    @JavascriptInterface
    fun alertSounds(): String = Sounds.ids().joinToString(",")

    // ---- Cash drawer: opened through the printer ----
    @JavascriptInterface
    fun openDrawer() {
        // The ready flag is only reported; openDrawer is called whether or not the printer reports
        // ready.
        toast("💵 drawer requested · printer ready=${SunmiPrinter.ready}")
        SunmiPrinter.openDrawer()
    }

    // ---- Diagnostics: device, printer, display and package report ----
    @JavascriptInterface
    fun systemReport(): String {
        // Each section header begins with a newline, so sections are separated by a blank line.
        val sb = StringBuilder()
        sb.appendLine("=== APP BUILD ===")
        sb.appendLine("version: ${appVersion()}")
        sb.appendLine("\n=== DEVICE ===")
        sb.appendLine("model: ${Build.MODEL}")
        sb.appendLine("manufacturer: ${Build.MANUFACTURER}")
        sb.appendLine("device/product: ${Build.DEVICE} / ${Build.PRODUCT}")
        sb.appendLine("Android: ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        sb.appendLine("sunmi os: ${prop("ro.sunmi.os.version")}")
        sb.appendLine("rom: ${prop("ro.build.display.id")}")
        // The two serial properties are concatenated with no separator; prop returns "" on any
        // failure, so an unset property adds nothing.
        sb.appendLine("serial: ${prop("ro.sunmi.serialno") + prop("ro.serialno")}")

        sb.appendLine("\n=== PRINTER ===")
        sb.appendLine("SUNMI SDK connected: ${SunmiPrinter.ready}")
        sb.appendLine("bind result: ${SunmiPrinter.bindResult}")

        sb.appendLine("\n=== DISPLAYS ===")
        // A failure here writes an err line and the report continues with the next section.
        try {
            val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            dm.displays.forEach { d -> sb.appendLine("[${d.displayId}] ${d.name}") }
        } catch (e: Exception) { sb.appendLine("err: ${e.message}") }

        // All installed packages that look printer-related
        sb.appendLine("\n=== ANY PRINTER-RELATED PACKAGES + SERVICES ===")
        val pm = ctx.packageManager
        try {
            // GET_SERVICES fills PackageInfo.services. On newer Android releases package
            // visibility rules limit this list, so the total shows how many packages this app can
            // see.
            val pkgs = pm.getInstalledPackages(PackageManager.GET_SERVICES)
            sb.appendLine("(total packages visible: ${pkgs.size})")
            pkgs.forEach { p ->
                val name = p.packageName
                // List printer-ish OR sunmi-ish packages
                val svcNames = p.services?.map { it.name } ?: emptyList()
                // A package is listed when its name contains sunmi, woyou or print
                // (case-sensitive), or when any of its service names contains print, aidl or
                // woyou, ignoring case.
                val printerish = name.contains("sunmi") || name.contains("woyou") ||
                    name.contains("print") ||
                    svcNames.any { it.contains("print", true) || it.contains("Printer", true) ||
                        it.contains("aidl", true) || it.contains("woyou", true) }
                if (printerish) {
                    sb.appendLine("• $name  (${p.versionName})")
                    svcNames.forEach { s ->
                        val mark = if (s.contains("print", true) || s.contains("aidl", true) || s.contains("woyou", true)) "  <-- printer?" else ""
                        sb.appendLine("    svc: $s$mark")
                    }
                }
            }
        } catch (e: Exception) { sb.appendLine("err: ${e.message}") }

        // Try every known printer service intent.
        sb.appendLine("\n=== PRINTER SERVICE ACTIONS (resolvable?) ===")
        for (action in listOf(
            "woyou.aidlservice.jiuiv5.IWoyouService",
            "com.sunmi.extprinterservice.ExtPrinterService",
            "com.sunmi.peripheral.printer.PrinterBinderPool",
            "com.sunmi.printerservice.PrinterService"
        )) {
            // Each action is resolved separately, so one failure does not stop the rest. A count
            // of 0 means no installed service answers that action.
            try {
                val list = pm.queryIntentServices(Intent(action), 0)
                sb.appendLine("$action -> ${list.size}")
                list.forEach { sb.appendLine("    ${it.serviceInfo.packageName}/${it.serviceInfo.name}") }
            } catch (e: Exception) { sb.appendLine("$action -> err ${e.message}") }
        }

        // Whether the known printer packages are installed
        sb.appendLine("\n=== PRINTER PACKAGE PRESENCE ===")
        for (p in listOf(
            "woyou.aidlservice.jiuiv5",
            "com.sunmi.extprinterservice",
            "com.sunmi.peripheral.printer",
            "com.sunmi.printerservice"
        )) {
            // getPackageInfo throws when the package is absent, so any exception is reported as
            // not found.
            val present = try { pm.getPackageInfo(p, 0); true } catch (e: Exception) { false }
            sb.appendLine("$p -> ${if (present) "INSTALLED" else "not found"}")
        }
        return sb.toString()
    }

    /**
     * SystemProperties is a hidden class, so its static get(String) is reached by reflection and
     * invoked with a null receiver. A missing class, a failed call or a non-String result all give
     * "".
     */
    private fun prop(key: String): String = try {
        val c = Class.forName("android.os.SystemProperties")
        (c.getMethod("get", String::class.java).invoke(null, key) as? String) ?: ""
    } catch (_: Exception) { "" }

    /**
     * Print a thermal receipt from an order JSON: shop header, line items,
     * totals, LINE QR and thank-you.
     */
    @JavascriptInterface
    fun printReceipt(json: String) {
        toast("🧾 print requested · printer ready=${SunmiPrinter.ready}")
        // Bad JSON or a failure partway through stops the slip and shows a message. Lines already
        // sent stay printed.
        try {
            val root = JSONObject(json)
            // Accepts either {"order": {...}} or the order object itself as the root.
            val order = root.optJSONObject("order") ?: root
            // "extra" style: larger title and QR, "=" divider — same slip content
            val extra = root.optString("style") == "extra"
            // items may be absent (null), in which case no item lines print; total defaults to 0.
            val items = order.optJSONArray("items")
            val total = order.optInt("total")
            val line = if (extra) "================================" else "--------------------------------"

            // Alignment 1 is used for the header block and 0 for the item list; each setting stays
            // in effect until the next setAlignment call.
            SunmiPrinter.setAlignment(1)
            SunmiPrinter.bold(true)
            SunmiPrinter.printBig("SAMPLE SHOP\n", if (extra) 46f else 40f)
            SunmiPrinter.bold(false)
            SunmiPrinter.printText("ตะเคียนเตี้ย · Takhian Tia\n")
            SunmiPrinter.printText("000-000-0000\n")
            SunmiPrinter.printText(line + "\n")
            SunmiPrinter.setAlignment(0)

            if (items != null) for (i in 0 until items.length()) {
                val it = items.getJSONObject(i)
                // qty defaults to 1 and price to 0. For qty 2 and price 45 the row is "2x name"
                // and "฿90", printed in columns 24 and 8 wide with alignments 0 and 2.
                val qty = it.optInt("qty", 1)
                val name = "${qty}x ${it.optString("name")}"
                val price = "฿${it.optInt("price") * qty}"
                SunmiPrinter.printColumns(arrayOf(name, price), intArrayOf(24, 8), intArrayOf(0, 2))
                // The detail line, indented three spaces, prints only when the item has a
                // non-empty detail.
                val detail = it.optString("detail", "")
                if (detail.isNotEmpty()) SunmiPrinter.printText("   $detail\n")
            }

            SunmiPrinter.printText(line + "\n")
            SunmiPrinter.bold(true)
            // The total comes from the order's total field and is not summed from the items.
            SunmiPrinter.printColumns(arrayOf("รวม / TOTAL", "฿$total"), intArrayOf(24, 8), intArrayOf(0, 2))
            SunmiPrinter.bold(false)
            if (order.optBoolean("paid", false)) {
                // paidAmount is used when the key exists; otherwise the total is used. For
                // example, total 150 with no paidAmount prints ฿150.
                val paidAmt = if (order.has("paidAmount")) order.optInt("paidAmount") else total
                SunmiPrinter.printText("ชำระแล้ว / PAID  ฿${paidAmt}\n")
            }
            SunmiPrinter.printText(line + "\n")

            SunmiPrinter.setAlignment(1)
            SunmiPrinter.bold(true)
            SunmiPrinter.printText("แอดเราเป็นเพื่อนบน LINE\n")
            SunmiPrinter.printText("Friend us for Delivery & Pickup\n")
            SunmiPrinter.bold(false)
            SunmiPrinter.printText("\n")
            // The QR size argument is 8 in the extra style and 6 otherwise.
            SunmiPrinter.printQR("https://line.me/R/ti/p/@example", if (extra) 8 else 6)
            SunmiPrinter.printText("\n@example\n")
            SunmiPrinter.printText("ขอบคุณค่ะ / Thank you!\n")
            // Three lines are fed before the cut.
            SunmiPrinter.feed(3)
            SunmiPrinter.cut()
        } catch (e: Exception) { toast("print failed: ${e.message}") }
    }

    /**
     * Print an image sent as a base64 data URL (or bare base64), scaled to the
     * paper width, then cut.
     */
    @JavascriptInterface
    fun printImage(dataUrl: String) {
        toast("🧾 print image · ready=${SunmiPrinter.ready}")
        try {
            // For "data:image/png;base64,AAAA" only the text after the first comma is decoded;
            // input with no comma is decoded whole.
            val b64 = if (dataUrl.contains(",")) dataUrl.substringAfter(",") else dataUrl
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // If the bytes do not decode to an image, the method returns without printing and
            // without a toast.
            var bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
            // Fit to paper width
            val pw = SunmiPrinter.paperWidthDots()
            if (bmp.width != pw) {
                // Integer math keeps the aspect ratio, and multiplying first limits truncation: a
                // 1000×500 image with pw 384 gives h = 500*384/1000 = 192.
                val h = bmp.height * pw / bmp.width
                bmp = Bitmap.createScaledBitmap(bmp, pw, h, true)
            }
            SunmiPrinter.setAlignment(1)
            SunmiPrinter.printBitmap(bmp)
            SunmiPrinter.feed(3)
            SunmiPrinter.cut()
        } catch (e: Exception) { toast("print image failed: ${e.message}") }
    }

    @JavascriptInterface
    fun printQR() {
        // Unlike the other print methods, this one has no try/catch and shows no toast, and it
        // leaves out the size argument that printReceipt passes.
        SunmiPrinter.setAlignment(1)
        SunmiPrinter.printQR("https://line.me/R/ti/p/@example")
        SunmiPrinter.feed(3)
        SunmiPrinter.cut()
    }
}
