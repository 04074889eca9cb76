package coldfusion.print;

import coldfusion.runtime.Struct;

import javax.servlet.jsp.PageContext;

/**
 * The printers this server can reach and their settings, for GetPrinterList and GetPrinterInfo.
 */
public class PrinterInfo {

    /** The settings of the named printer, or of the default printer when the name is null. */
    public static Struct getInfo(PageContext pageContext, String printerName) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The names of the printers, as Strings. */
    public static Object[] getPrinters() {
        throw new UnsupportedOperationException("not written yet");
    }
}
