package coldfusion.excel;

/**
 * Formats a numeric cell value with the cell's own format string when POI's formatter gives
 * nothing.
 */
public class ExcelDataFormatter {

    private String format;

    public ExcelDataFormatter(String format) {
        this.format = format;
    }

    public String format(double value) {
        throw new UnsupportedOperationException("not written yet");
    }
}
