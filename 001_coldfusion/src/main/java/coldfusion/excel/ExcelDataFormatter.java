package coldfusion.excel;

import coldfusion.runtime.Cast;

import java.text.DecimalFormat;

/**
 * Formats a numeric cell value with the cell's own format string when POI's formatter gives
 * nothing.
 */
public class ExcelDataFormatter {

    private String format;

    public ExcelDataFormatter(String format) {
        this.format = format;
    }

    /**
     * The format's first section (Excel's 0 # . , % match DecimalFormat's) without colours and
     * conditions; a format that leaves no number pattern (such as ";;;", which hides the value)
     * gives the plain number.
     */
    public String format(double value) {
        // The -1 keeps empty sections: ";;;" gives "" rather than an empty array.
        // "#,##0.00;[Red]-#,##0.00" gives "#,##0.00".
        String pattern = format == null ? "" : format.split(";", -1)[0].replaceAll("\\[[^\\]]*\\]", "");
        if (pattern.indexOf('0') < 0 && pattern.indexOf('#') < 0) {
            return Cast._String(Double.valueOf(value));
        }
        try {
            return new DecimalFormat(pattern).format(value);
        } catch (IllegalArgumentException e) {
            return Cast._String(Double.valueOf(value));
        }
    }
}
