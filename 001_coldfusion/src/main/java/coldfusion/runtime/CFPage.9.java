package coldfusion.runtime;
import coldfusion.excel.Excel;
import coldfusion.excel.ExcelInfo;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.pdf.PDFDocException;
import coldfusion.pdf.PDFDocHandler;
import coldfusion.pdf.PDFDocOperation;
import coldfusion.pdf.PDFDocWrapper;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.tagext.lang.SpreadSheetTag;
import coldfusion.util.Utils;
import coldfusion.vfs.VFSFileFactory;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Sheet;

public abstract class CFPage extends CfJspPage {



    /**
     * Thrown when a spreadsheet file cannot be opened or parsed; name holds the requested
     * filename.
     */
    public static class SpreadSheetReadException extends ApplicationException {

        private static final long serialVersionUID = 1L;

        public String name;

        SpreadSheetReadException(String name, Throwable ex) {
            super(ex);
            this.name = name;
        }

    }

    /*SERIALIZING JSON*/
    public final String SerializeJSON(Object o) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat,
            boolean secure) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat, secure);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    public final String SerializeJSON(Object o, Object queryFormat,
            boolean secure, boolean useCustomSerializer) {
        RequestMonitorEventProcessor.onFunctionStart("SerializeJSON");
        String s = JSONUtils.serializeJSON(o, queryFormat, secure,
                useCustomSerializer);
        RequestMonitorEventProcessor.onFunctionEnd("SerializeJSON");
        return s;
    }

    /*DESERIALIZING JSON*/
    public final Object DeserializeJSON(Object s) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        // Without an explicit flag, strict typing is on.
        Object o = JSONUtils.deserializeJSON(s, true);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public final Object DeserializeJSON(Object s, boolean strictTypes) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        Object o = JSONUtils.deserializeJSON(s, strictTypes);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public Object DeserializeJSON(String stringToBeDeserialized,
            boolean strictTypes, boolean useCustomSerializer) {
        RequestMonitorEventProcessor.onFunctionStart("DeserializeJSON");
        Object o = JSONUtils.deserializeJSON(stringToBeDeserialized,
                strictTypes, useCustomSerializer);
        RequestMonitorEventProcessor.onFunctionEnd("DeserializeJSON");
        return o;
    }

    public final boolean IsJSON(Object s) {
        RequestMonitorEventProcessor.onFunctionStart("IsJSON");
        boolean isJson = JSONUtils.isJSON(s);
        RequestMonitorEventProcessor.onFunctionEnd("IsJSON");
        return isJson;
    }



    public final boolean IsPDFObject(Object obj) {
        return obj instanceof PDFDocWrapper;
    }

    public final boolean IsPDFFile(Object obj) {
        // Non-string arguments are never PDF files; the path is resolved against the page context
        // before reading.
        if (obj instanceof String) {
            String fname = Utils.getFileFullPath((String) obj, pageContext,
                    true);
            return PDFDocHandler.readFile(fname);
        }
        return false;
    }

    public final boolean IsDDX(Object obj) {
        boolean valid = false;
        if (obj instanceof String) {
            // A DDX validation failure yields false rather than an exception; non-strings are
            // always false.
            try {
                PDFDocOperation.validateDDX((String) obj, pageContext);
                valid = true;
            } catch (PDFDocException pex) {
                valid = false;
            }
        }
        return valid;
    }

    public final String getAssemblerFontSet() {
        return ServiceFactory.getDocumentService().getAssemblerFontSet()
                .toString();
    }

    public void Sleep(long duration) throws InterruptedException {
        RequestMonitorEventProcessor.onFunctionStart("Sleep");
        // If the sleep is interrupted the exception propagates and no end event is recorded.
        Thread.sleep(duration);
        RequestMonitorEventProcessor.onFunctionEnd("Sleep");
    }

    public final ExcelInfo SpreadSheetNew() {
        // With no arguments, a binary HSSF workbook is created.
        return SpreadSheetNew(Boolean.valueOf(false));
    }

    private final ExcelInfo SpreadSheetNew(Boolean xmlformat) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetNew");
        // True selects the XML-based XSSF format, false the binary HSSF format.
        boolean isXSSF = (xmlformat).booleanValue();
        Excel excel = null;


        if (isXSSF) {
            excel = new Excel("XSSF");
        } else {
            excel = new Excel("HSSF");
        }

        ExcelInfo info = excel.getExcelInfo();
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetNew");
        return info;
    }

    public final ExcelInfo SpreadSheetNew(String sheetname, Object xmlformat) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetNew");
        Excel excel = null;
        // IsBoolean is checked first, so a boolean-like string takes this branch before the
        // format-name branch below.
        if (IsBoolean(xmlformat)) {
            boolean isXSSF = Cast._boolean(xmlformat);
            if (isXSSF) {
                excel = new Excel(sheetname, "XSSF");
            } else {
                excel = new Excel(sheetname, "HSSF");
            }
        } else if (xmlformat instanceof String) {
            // Format names match case-insensitively; anything other than XSSF or HSSF throws.
            if (((String) xmlformat).equalsIgnoreCase("XSSF")) {
                excel = new Excel(sheetname, "XSSF");
            } else if (((String) xmlformat).equalsIgnoreCase("HSSF")) {
                excel = new Excel(sheetname, "HSSF");
            } else {
                throw new Excel.InvalidExcelFormatException();
            }
        } else {
            throw new Excel.InvalidExcelFormatException();
        }
        ExcelInfo info = excel.getExcelInfo();
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetNew");
        return info;
    }

    public final ExcelInfo SpreadSheetNew(Object value) {
        // A boolean-like value picks the format for an unnamed workbook; any other value is taken
        // as a sheet name for an HSSF workbook.
        if (CFPage.IsBoolean(value)) {
            return SpreadSheetNew(Boolean.valueOf(Cast._boolean((String) value)));
        } else {
            return SpreadSheetNew((String) value, Boolean.valueOf(false));
        }
    }

    public final ExcelInfo SpreadSheetRead(String filename, Object sheet) {
        int sheetnumber = 0;
        // The feature check runs outside the try, so a refusal is not turned into a sheet or read
        // error.
        FeatureRouter.getInstance().allowFeature(
                EFRConstants.spreadsheet_support.intValue(), "cfSpreadSheet",
                null);
        try {
            RequestMonitorEventProcessor.onFunctionStart("SpreadSheetRead");
            InputStream inp = null;

            // VFS paths are opened through the VFS layer; all others as local files.
            if (VFSFileFactory.checkIfVFile(filename))
                inp = VFSFileFactory.getInputStream(filename);
            else
                inp = new FileInputStream(filename);

            Excel excel = new Excel(inp);
            if (CFPage.IsNumeric(sheet)) {
                // Sheet numbers arrive 1-based and are stored 0-based, so "1" selects index 0 and
                // "0" becomes -1, which the next check rejects like an unknown sheet name.
                sheetnumber = Integer.parseInt((String) sheet);
                sheetnumber--;
            } else {
                sheetnumber = excel.getSheetIndex((String) sheet);
            }
            if (sheetnumber == -1) {
                throw new Excel.ExcelInvalidSheetNameException((String) sheet);
            }

            // The end event is recorded before the sheet info is built, so failures after this
            // point still show a completed call.
            RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetRead");
            ExcelInfo info = excel.getExcelInfo(sheetnumber);
            // The returned info can still carry sheet number -1, which is reported as an invalid
            // sheet rather than returned.
            if (info.getExcelSheetNumber() == -1) {
                throw new Excel.ExcelInvalidSheetException(info.getExcelSheetNumber());
            } else {
                return info;
            }

        } catch (IOException e) {
            // The filename is kept on the exception so the failing path can be reported.
            throw new SpreadSheetReadException(filename, e);
        } catch (IndexOutOfBoundsException ex) {
            throw new Excel.ExcelInvalidSheetException(sheetnumber + 1);
        } catch (IllegalArgumentException ex) {
            throw new Excel.ExcelInvalidSheetException(sheetnumber + 1);
        }
    }

    public final ExcelInfo SpreadSheetRead(String filename) {
        // With no sheet given, the first sheet is read.
        return SpreadSheetRead(filename, "1");
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename) {
        SpreadSheetWrite(info, filename, (String) null, false);
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename,
                                       Object value) {
        // A boolean-like third argument is the overwrite flag; any other value is the password,
        // with overwrite off.
        if (CFPage.IsBoolean(value)) {
            SpreadSheetWrite(info, filename, (String) null,
                    Cast._boolean((String) value));
        } else {
            SpreadSheetWrite(info, filename, (String) value, false);
        }
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename,
                                       String password, boolean overWrite) {
        // Autosize defaults to true.
        SpreadSheetWrite(info, filename, password, overWrite, Boolean.valueOf(true));
    }

    public final void SpreadSheetWrite(ExcelInfo info, String filename,
                                       String password, boolean overWrite, Object autosize) {
        FeatureRouter.getInstance().allowFeature(
                EFRConstants.spreadsheet_support.intValue(), "cfSpreadSheet",
                null);
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetWrite");
        File destFile = VFSFileFactory.getFileObject(filename);
        // An existing file is refused unless overWrite is set; the check goes through
        // VFSFileFactory so VFS paths are covered too.
        if (destFile.exists() && !overWrite) {
            throw new SpreadSheetTag.FileAlreadyExistsException(destFile.getAbsolutePath());
        }
        Excel.writeExcel(filename, info, password, false, autosize);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetWrite");
    }

    public final void SpreadSheetCreateSheet(ExcelInfo info, String sheetname) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetCreateSheet");
        Excel.createSheet(info, sheetname);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetCreateSheet");
    }

    public final void SpreadSheetCreateSheet(ExcelInfo info) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetCreateSheet");
        Excel.createSheet(info);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetCreateSheet");
    }

    public final void SpreadSheetRemoveSheet(ExcelInfo info, String sheetname) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetRemoveSheet");
        Excel.removeSheet(info, sheetname);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetRemoveSheet");
    }

    public final void SpreadSheetSetActiveSheet(ExcelInfo info, String sheet) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetActiveSheet");
        Excel.setActiveSheet(info, sheet);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetActiveSheet");
    }

    public final void SpreadSheetSetActiveSheetNumber(ExcelInfo info,
            int sheetnumber) {
        // This records under the SpreadSheetSetActiveSheet name, shared with the by-name overload.
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetSetActiveSheet");
        Excel.setActiveSheet(info, sheetnumber);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetSetActiveSheet");
    }

    public final boolean IsSpreadSheetObject(Object obj) {
        return obj instanceof ExcelInfo;
    }

    public final boolean IsSpreadSheetFile(String filename) {
        RequestMonitorEventProcessor.onFunctionStart("isSpreadSheetFile");
        boolean bSpreadSheet = false;
        // Only local paths are opened here, not VFS paths; the stream is closed on every exit.
        try (InputStream inp = new FileInputStream(filename)) {
            new Excel(inp);
            bSpreadSheet =  true;
        } catch (Exception e) {
        }
        RequestMonitorEventProcessor.onFunctionEnd("isSpreadSheetFile");
        return bSpreadSheet;
    }

    public final void SpreadSheetAddInfo(ExcelInfo info, Struct s) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddInfo");
        Excel.addInfo(info, s);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddInfo");
    }

    public final void SpreadSheetAddAutofilter(ExcelInfo info,
            String autofilter) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddAutofilter");
        // The autofilter goes on the sheet named by info's current sheet name, not on any other
        // sheet of the workbook.
        Excel.applyAutofilter(autofilter, info.getWorkbook().getSheet(
                info.getExcelSheetName()));
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddAutofilter");
    }

    public final void SpreadSheetAddPagebreaks(ExcelInfo info,
            String rowbreaks, String colbreaks) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddPagebreaks");
        Sheet sheet = info.getWorkbook().getSheet(info.getExcelSheetName());

        // Row breaks are applied before column breaks, both on info's current sheet.
        Excel.applyRowbreaks(rowbreaks, sheet);

        Excel.applyColumnbreaks(colbreaks, sheet);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddPagebreaks");
    }

    public final Struct SpreadSheetInfo(ExcelInfo infoobj) {
        return Excel.info(infoobj);
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value,
            int row, int column, boolean insert, String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRow");
        Excel.addRow(excelvar, value, row, column, insert, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRow");
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value,
            int row, int column) {
        SpreadSheetAddRow(excelvar, value, row, column, true);
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value,
            int row, int column, boolean insert) {
        SpreadSheetAddRow(excelvar, value, row, column, insert, null);
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value,
            boolean insert) {
        // The delegated overload records its own start and end too, so one call yields nested
        // SpreadSheetAddRow events.
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRow");
        SpreadSheetAddRow(excelvar, value, -1, 0, insert);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRow");
    }

    public final void SpreadSheetAddRow(ExcelInfo excelvar, String value) {
        SpreadSheetAddRow(excelvar, value, true);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object o,
            boolean insert) {
        // The delegated overload records its own events, so SpreadSheetAddRows events nest here.
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRows");
        SpreadSheetAddRows(excelvar, o,-1, 0, insert);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRows");
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q) {
        SpreadSheetAddRows(excelvar, q, -1, 0, true);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q,
            int startrow, int startcolumn, boolean insert) {
        SpreadSheetAddRows(excelvar, q, startrow, startcolumn, insert, null);
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q,
            int startrow, int startcolumn, boolean insert, Object datatypes) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddRows");
        String[] ds = null;
        Array d = null;

        // Datatypes are optional but, when given, must be an Array; any other type throws before
        // anything is written.
        if (null != datatypes) {
            if (datatypes instanceof Array) {
                d = (Array) datatypes;
            } else {
                throw new Excel.ExcelInvalidDatatypeTypeException();
            }
        }


        if (q instanceof QueryTable) {
            if (d != null) {
                ds = (String[]) d.toArray(new String[((QueryTable) q).getRowCount()]);
            }
            Excel
                    .addRows(excelvar, (QueryTable) q, startrow, startcolumn,
                            insert, ds);
        } else if (q instanceof Array) {
            Array a = (Array) q;
            Object first = a.firstElement();
            if (first instanceof Array) {
                int start = startrow;
                Iterator iter = a.iterator();
                // without datatypes the rows are added with no datatype per row
                Iterator dtiter = d != null ? d.iterator() : null;
                while (iter.hasNext()) {
                    // Fewer datatype entries than rows is an error; extra entries past the last
                    // row are ignored because the loop ends with the rows.
                    if (dtiter != null && !dtiter.hasNext()) {
                        throw new Excel.ExcelInvalidDatatypeTypeException();
                    }

                    Object o = iter.next();
                    // The datatype entry is drawn before the instanceof check, so a non-array
                    // element still uses up one entry and adds no row.
                    Object dto = dtiter != null ? dtiter.next() : null;
                    if (o instanceof Array) {
                        Array oArr = (Array) o;
                        String s[] = (String[]) oArr.toArray(new String[oArr.size()]);
                        String dts[] = null;
                        if (dtiter != null) {
                            Array dtArr = (Array) dto;
                            dts = (String[]) dtArr.toArray(new String[dtArr.size()]);
                            // Each row needs exactly one datatype per value; a 3-value row with 2
                            // types throws.
                            if (s.length != dts.length) {
                                throw new Excel.ExcelInvalidDatatypeTypeException();
                            }
                        }
                        Excel
                                .addRows(excelvar, s, start, startcolumn,
                                        insert, dts);
                        // The start row moves by the row's value count, not by one: a 3-value row
                        // at start 5 makes the next call use 8.
                        start += s.length;
                    }
                }

            } else {
                if (d != null) {
                    ds = (String[]) d.toArray(new String[a.size()]);
                }
                String s[] = (String[]) a.toArray(new String[a.size()]);
                Excel.addRows(excelvar, s, startrow, startcolumn, insert, ds);
            }
        }
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddRows");
    }

    public final void SpreadSheetAddRows(ExcelInfo excelvar, Object q,
            int startrow, int startcolumn) {
        this.SpreadSheetAddRows(excelvar, q, startrow, startcolumn, true);
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s,
            int startrow, int startcol, boolean insert) {
        SpreadSheetAddColumn(excelvar, s, startrow, startcol, insert, null);
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s,
            int startrow, int startcol, boolean insert, String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddColumn");
        Excel.addColumn(excelvar, s, startrow, startcol, insert, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddColumn");
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s) {
        SpreadSheetAddColumn(excelvar, s, (String) null);
    }

    public final void SpreadSheetAddColumn(ExcelInfo excelvar, String s,
            String datatype) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddColumn");
        Excel.addColumn(excelvar, s, datatype);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddColumn");
    }

    public final void SpreadSheetShiftRows(ExcelInfo excelvar, int from,
            int unit) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
        Excel.shiftRows(excelvar, from, unit);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
    }

    public final void SpreadSheetShiftRows(ExcelInfo excelvar, int from) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
        // Without a unit, rows shift by one.
        Excel.shiftRows(excelvar, from, 1);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
    }

    public final void SpreadSheetShiftRows(ExcelInfo excelvar, int from, int to,
            int unit) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftRows");
        Excel.shiftRows(excelvar, from, to, unit);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftRows");
    }

    public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int start) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
        // Without a unit, columns shift by one.
        Excel.shiftColumns(excelvar, start, 1);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
    }

    public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int start,
            int unit) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
        Excel.shiftColumns(excelvar, start, unit);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
    }

    public final void SpreadSheetShiftColumns(ExcelInfo excelvar, int start,
            int end, int unit) {
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetShiftColumns");
        Excel.shiftColumns(excelvar, start, end, unit);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetShiftColumns");
    }

    public final void SpreadSheetAddSplitPane(ExcelInfo info, int col, int row,
            int leftcol, int toprow) {
        // The default pane position is "upper_left".
        SpreadSheetAddSplitPane(info, col, row, leftcol, toprow, "upper_left");
    }

    public final void SpreadSheetAddSplitPane(ExcelInfo info, int col, int row,
            int leftcol, int toprow, String position) {
        // Events for split panes are recorded under the SpreadSheetAddFreezePane name.
        RequestMonitorEventProcessor.onFunctionStart("SpreadSheetAddFreezePane");
        Excel.addSplitPane(info, col, row, leftcol, toprow, position);
        RequestMonitorEventProcessor.onFunctionEnd("SpreadSheetAddFreezePane");
    }
}
