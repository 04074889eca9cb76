package coldfusion.tagext.lang;

import coldfusion.excel.Excel;
import coldfusion.excel.ExcelInfo;
import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.CFPage;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.CFMLTagLibrary;
import coldfusion.tagext.validation.IllegalAttributeValueException;
import coldfusion.util.Utils;

import java.security.Permission;

import javax.servlet.jsp.JspException;

/**
 * The cfspreadsheet tag: read (the sheet, by number or sheetname, of the file src into the
 * variable name), write (the spreadsheet object name, or the variable it names, to filename,
 * with overwrite and password) and update (the object's sheet added to the file filename, as
 * sheetname). Like SpreadsheetRead and SpreadsheetWrite, each action needs the licence's
 * spreadsheet feature.
 */
public class SpreadSheetTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfspreadsheet");

    private String action;
    private String src;
    private String filename;
    private Object name;
    private String sheet;
    private String sheetname;
    private String password;
    private boolean overwrite;

    protected Permission getPermission() {
        return tp;
    }

    public void setAction(String s) { action = s; }
    public void setSrc(String s) { src = s; }
    public void setFilename(String s) { filename = s; }
    public void setName(Object o) { name = o; }
    public void setSheet(String s) { sheet = s; }
    public void setSheetname(String s) { sheetname = s; }
    public void setPassword(String s) { password = s; }
    public void setOverwrite(boolean b) { overwrite = b; }

    public int doStartTag() throws JspException {
        String a = action.toLowerCase();
        // The licence is checked before the action is looked at, so an unknown action also needs
        // the spreadsheet feature.
        FeatureRouter.getInstance().allowFeature(EFRConstants.spreadsheet_support.intValue(), "cfSpreadSheet", null);
        CFPage page = (CFPage) pageContext.getPage();
        if (a.equals("read")) {
            ExcelInfo info = page.SpreadSheetRead(Utils.getFileFullPath(required("src", src), pageContext),
                    sheetname != null ? sheetname : sheet != null ? sheet : "1");
            pageContext.setAttribute(required("name", name), info);
        } else if (a.equals("write") || a.equals("update")) {
            // A string name is the name of a variable holding the spreadsheet, looked up in every
            // scope. Any other value is taken as the spreadsheet itself and must be an ExcelInfo.
            Object o = name instanceof String ? pageContext.findAttribute((String) name) : name;
            if (!(o instanceof ExcelInfo)) {
                throw new IllegalAttributeValueException("cfspreadsheet", "name", String.valueOf(name));
            }
            ExcelInfo info = (ExcelInfo) o;
            String path = Utils.getFileFullPath(required("filename", filename), pageContext);
            if (a.equals("write")) {
                page.SpreadSheetWrite(info, path, password, overwrite);
            } else {
                // update ignores overwrite. Without sheetname, the sheet keeps the object's own
                // sheet name.
                Excel.writeExcel(path, info, sheetname != null ? sheetname : info.getExcelSheetName(), password, true, Boolean.TRUE);
            }
        } else {
            throw new IllegalAttributeValueException("cfspreadsheet", "action", action);
        }
        return SKIP_BODY;
    }

    /** The attribute's value; a missing one is the tag's attribute error. */
    private static String required(String attribute, Object value) {
        if (value == null) {
            throw new CFMLTagLibrary.MissingAttributeException("cfspreadsheet", attribute);
        }
        // A non-string value is turned into text with String.valueOf.
        return String.valueOf(value);
    }

    public void release() {
        // Everything is reset, so a reused instance starts with no attributes and overwrite off.
        action = src = filename = sheet = sheetname = password = null;
        name = null;
        overwrite = false;
        super.release();
    }

    /** The file to write exists and overwrite is not set. */
    public static class FileAlreadyExistsException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        /**
         * The file that already exists.
         */
        public String path;

        public FileAlreadyExistsException(String path) {
            this.path = path;
        }
    }
}
