package coldfusion.print;

/**
 * The PDF-specific cfprint settings. The page subset ("all", "even" or "odd") decides whether
 * only even or only odd pages are printed.
 */
public class PrintPDFAttributes {

    private boolean autoRotateAndCenter;
    private int pageScaling;
    private int pageMode;
    private boolean usePdfPageSize;
    private String pageSubset;

    public boolean isAutoRotateAndCenter() {
        return autoRotateAndCenter;
    }

    public void setAutoRotateAndCenter(boolean autoRotateAndCenter) {
        this.autoRotateAndCenter = autoRotateAndCenter;
    }

    public int getPageScaling() {
        return pageScaling;
    }

    public void setPageScaling(int pageScaling) {
        this.pageScaling = pageScaling;
    }

    public int getPageMode() {
        return pageMode;
    }

    public void setPageMode(int pageMode) {
        this.pageMode = pageMode;
    }

    public boolean isUsePdfPageSize() {
        return usePdfPageSize;
    }

    public void setUsePdfPageSize(boolean usePdfPageSize) {
        this.usePdfPageSize = usePdfPageSize;
    }

    public String getPageSubset() {
        return pageSubset;
    }

    public void setPageSubset(String pageSubset) {
        this.pageSubset = pageSubset;
    }

    public boolean isEvenPagesOnly() {
        // The match ignores case. With null, "all" or any other text, both tests are false, so
        // neither the even-only nor the odd-only subset applies.
        return "even".equalsIgnoreCase(pageSubset);
    }

    public boolean isOddPagesOnly() {
        return "odd".equalsIgnoreCase(pageSubset);
    }
}
