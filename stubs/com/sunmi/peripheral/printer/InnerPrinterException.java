// Stand-in for the printer SDK (not served by any registry): a failed bind.
package com.sunmi.peripheral.printer;

public class InnerPrinterException extends Exception {
    public InnerPrinterException(String message) {
        super(message);
    }
}
