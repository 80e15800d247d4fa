// Stand-in for the printer SDK's service and the printer behind it (not served by any registry).
// It prints to standard output as readable paper: each printed line is 32 characters wide between
// bars, laid out with the current alignment, followed by the bold and font-size marks it was
// printed with. The callback parameters stand for the SDK's result callbacks; the app passes null.
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;

public class SunmiPrinterService {
    private static final int WIDTH = 32;
    private final StringBuilder pending = new StringBuilder();
    private String marks = "";
    private int alignment;
    private boolean bold;

    /** 1 is 58 mm paper (384 dots). */
    public int getPrinterPaper() {
        return 1;
    }

    public void setAlignment(int alignment, Object callback) {
        this.alignment = alignment;
    }

    /** ESC E n: bold on when n is 1, off when 0. */
    public void sendRAWData(byte[] data, Object callback) {
        for (int i = 0; i + 2 < data.length; i++) {
            if (data[i] == 0x1B && data[i + 1] == 0x45) bold = data[i + 2] == 1;
        }
    }

    public void printText(String text, Object callback) {
        printTextWithFont(text, null, 0f, callback);
    }

    public void printTextWithFont(String text, String typeface, float size, Object callback) {
        if (bold && !marks.contains("bold")) marks += " bold";
        if (size > 0) marks += " size " + Math.round(size);
        for (char c : text.toCharArray()) {
            if (c == '\n') flush();
            else pending.append(c);
        }
    }

    public void printColumnsText(String[] texts, int[] widths, int[] aligns, Object callback) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < texts.length; i++) row.append(align(texts[i], widths[i], aligns[i]));
        printText(row + "\n", callback);
    }

    public void printQRCode(String data, int moduleSize, int errorLevel, Object callback) {
        line("[QR " + data + " · module size " + moduleSize + "]");
    }

    public void printBitmap(Bitmap bitmap, Object callback) {
        line("[image " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
    }

    public void lineWrap(int lines, Object callback) {
        if (pending.length() > 0) flush();
        for (int i = 0; i < lines; i++) flush();
    }

    public void cutPaper(Object callback) {
        line("~".repeat(WIDTH + 2) + " cut");
    }

    public void openDrawer(Object callback) {
        line("[cash drawer opened]");
    }

    /** A line of its own, not text: what is pending is printed first. */
    private void line(String what) {
        if (pending.length() > 0) flush();
        System.out.println(what);
    }

    private void flush() {
        System.out.println("|" + align(pending.toString(), WIDTH, alignment) + "|" + marks);
        pending.setLength(0);
        marks = "";
    }

    private static String align(String text, int width, int alignment) {
        int space = Math.max(0, width - text.codePointCount(0, text.length()));
        int left = alignment == 2 ? space : alignment == 1 ? space / 2 : 0;
        return " ".repeat(left) + text + " ".repeat(space - left);
    }
}
