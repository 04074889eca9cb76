package coldfusion.excel;

import coldfusion.util.CaseInsensitiveMap;

import java.util.ArrayList;
import java.util.Map;

import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * A spreadsheet value of CFML: the workbook with its active sheet, row count, document summary
 * and drawing, and the columns that automatic resizing leaves alone.
 */
public class ExcelInfo {

    private Workbook workbook;
    private String excelSheetName;
    private int excelSheetNumber;
    /**
     * Kept as the caller sets it; nothing here derives it from the workbook.
     */
    private int excelRowCount;
    private CaseInsensitiveMap summaryInfo;
    private Drawing drawing;
    /**
     * Holds Integer column indexes; duplicates are kept.
     */
    private ArrayList ignoreColumnsForAutoResize = new ArrayList();

    public ExcelInfo(Workbook workbook) {
        this.workbook = workbook;
    }

    public Workbook getWorkbook() {
        return workbook;
    }

    public void setWorkbook(Workbook workbook) {
        this.workbook = workbook;
    }

    public String getExcelSheetName() {
        return excelSheetName;
    }

    public void setExcelSheetName(String excelSheetName) {
        this.excelSheetName = excelSheetName;
    }

    public int getExcelSheetNumber() {
        return excelSheetNumber;
    }

    public void setExcelSheetNumber(int excelSheetNumber) {
        this.excelSheetNumber = excelSheetNumber;
    }

    public int getExcelRowCount() {
        return excelRowCount;
    }

    public void setExcelRowCount(int excelRowCount) {
        this.excelRowCount = excelRowCount;
    }

    /**
     * Null until setSummaryInfo.
     */
    public CaseInsensitiveMap getSummaryInfo() {
        return summaryInfo;
    }

    /**
     * Callers pass either the Struct that Excel.info builds or a CaseInsensitiveMap; both are kept
     * as a case-insensitive copy.
     */
    public void setSummaryInfo(Map summaryInfo) {
        CaseInsensitiveMap copy = new CaseInsensitiveMap();
        // A copy, so later changes to the caller's map do not show here.
        copy.putAll(summaryInfo);
        this.summaryInfo = copy;
    }

    public Drawing getDrawing() {
        return drawing;
    }

    public void setDrawing(Drawing drawing) {
        this.drawing = drawing;
    }

    /**
     * The live list, not a copy; changes by the caller affect this object.
     */
    public ArrayList getIgnoreColumnsForAutoResize() {
        return ignoreColumnsForAutoResize;
    }

    public void addIgnoreColumnsForAutoResize(int column) {
        ignoreColumnsForAutoResize.add(column);
    }
}
