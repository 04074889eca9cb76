package coldfusion.print;

import coldfusion.runtime.Struct;

import java.lang.reflect.Array;
import java.util.ArrayList;

import javax.print.PrintService;
import javax.print.attribute.Attribute;
import javax.servlet.jsp.PageContext;

/**
 * The printers this server can reach and their settings, for GetPrinterList and GetPrinterInfo.
 */
public class PrinterInfo {

    /**
     * The settings of the named printer, or of the default printer when the name is null: for each
     * attribute the printer supports (by its cfprint name), the values it takes, comma-separated.
     */
    public static Struct getInfo(PageContext pageContext, String printerName) {
        // The values below are asked for with this "pdf" flavor.
        PrintBase base = new PrintBase(pageContext, "pdf");
        base.setPrinter(printerName);
        PrintService service = base.getPrintService();
        Struct info = new Struct();
        info.put("printer", service.getName());
        Class[] categories = service.getSupportedAttributeCategories();
        for (int i = 0; i < categories.length; i++) {
            Object values = service.getSupportedAttributeValues(categories[i], base.getDocFlavor(), null);
            Object dflt = service.getDefaultAttributeValue(categories[i]);
            // The name comes from the default value when it is an Attribute, otherwise from the
            // first supported value. Categories where neither gives a name, or with no supported
            // values, are skipped.
            String name = dflt instanceof Attribute ? ((Attribute) dflt).getName()
                    : values != null && values.getClass().isArray() && Array.getLength(values) > 0
                    ? ((Attribute) Array.get(values, 0)).getName() : null;
            if (name == null || values == null) {
                continue;
            }
            // A non-array result is shown on its own. A Boolean shows the default value instead,
            // and any other value shows its text.
            StringBuilder list = new StringBuilder(values.getClass().isArray() ? "" : String.valueOf(values instanceof Boolean ? dflt : values));
            for (int j = 0; values.getClass().isArray() && j < Array.getLength(values); j++) {
                list.append(j == 0 ? "" : ",").append(Array.get(values, j));
            }
            ArrayList names = new ArrayList();
            names.add(name);
            // The key is the cfprint name, so "media" is stored as "paper".
            info.put(PrintUtil.toCFAttributeNames(names), list.toString());
        }
        return info;
    }

    /** The names of the printers, as Strings. */
    public static Object[] getPrinters() {
        return new PrintBase("pdf").getAllPrinters().toArray();
    }
}
