package coldfusion.excel;

import coldfusion.log.CFLogs;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Array;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.Cast;
import coldfusion.runtime.Struct;
import coldfusion.sql.QueryTable;
import coldfusion.sql.QueryTableMetaData;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.DateUtils;
import coldfusion.util.RB;
import coldfusion.vfs.VFSFileFactory;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFComment;
import org.apache.poi.hssf.usermodel.HSSFOptimiser;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.PaneInformation;
import org.apache.poi.openxml4j.opc.internal.PackagePropertiesPart;
import org.apache.poi.poifs.filesystem.DirectoryEntry;
import org.apache.poi.poifs.filesystem.DocumentEntry;
import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Footer;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Header;
import org.apache.poi.ss.usermodel.Hyperlink;
import org.apache.poi.ss.usermodel.RichTextString;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.CTProperties;

public class Excel implements Serializable {
  private static final int MAX_WIDTH = 65280;

  public static final String XSSF_FORMAT = "XSSF";
  public static final String HSSF_FORMAT="HSSF";
  public static final String SXSSF_FORMAT = "SXSSF";

  private Workbook workbook;
  private Drawing drawing = null;
  private static FormulaEvaluator evaluator = null;
  private static short defaultformat = 0;

  private static int DATETYPE=1,NULL=2,NUMERIC=3,STRING=4;

  private static Map<Integer,Integer> DATATYPEMAPPER;
  private static Map<String, Integer> DATATYPESTRINGMAPPER;
  private static  String STRINGDATATYPE,DATEDATATYPE,NUMERICDATATYPE;

  static {
      DATATYPEMAPPER = new HashMap<Integer, Integer>();
      DATATYPEMAPPER.put(Types.INTEGER,NUMERIC);
      DATATYPEMAPPER.put(Types.SMALLINT,NUMERIC);
      DATATYPEMAPPER.put(Types.BIGINT,NUMERIC);
      DATATYPEMAPPER.put(Types.DECIMAL,NUMERIC);
      DATATYPEMAPPER.put(Types.DOUBLE,NUMERIC);
      DATATYPEMAPPER.put(Types.FLOAT,NUMERIC);
      DATATYPEMAPPER.put(Types.TINYINT,NUMERIC);
      DATATYPEMAPPER.put(Types.REAL,NUMERIC);
      DATATYPEMAPPER.put(Types.NUMERIC,NUMERIC);
      DATATYPEMAPPER.put(Types.NULL,NULL);
      DATATYPEMAPPER.put(Types.BOOLEAN,STRING);
      DATATYPEMAPPER.put(Types.TIME,DATETYPE);
      DATATYPEMAPPER.put(Types.DATE,DATETYPE);
      DATATYPEMAPPER.put(Types.TIMESTAMP,DATETYPE);

      DATATYPESTRINGMAPPER = new CaseInsensitiveMap();
      STRINGDATATYPE = "STRING";
      DATEDATATYPE = "DATE";
      NUMERICDATATYPE = "NUMERIC";

      DATATYPESTRINGMAPPER.put(NUMERICDATATYPE, Types.NUMERIC);
      DATATYPESTRINGMAPPER.put(STRINGDATATYPE, Types.LONGVARCHAR);
      DATATYPESTRINGMAPPER.put(DATEDATATYPE, Types.DATE);

  }

  private String autofilter;

  private static Map<Workbook, Map<Short,CellStyle>> CELLSTYLESMAP = new WeakHashMap<Workbook, Map<Short, CellStyle>>();

  private static Map<Workbook, Map<Object,CellStyle>> CELLSTYLESALLMAP = new WeakHashMap<Workbook, Map<Object, CellStyle>>();

  public Excel() {
    this(HSSF_FORMAT);
  }

  public Excel(String xmlformat) {
    workbook = null;
    createNewWorkbook("Sheet1", xmlformat, 0);
  }

  public Excel(String sheetname, String xmlformat){
    this(sheetname, xmlformat, 0);
  }

  public Excel(String sheetname, String xmlformat, int rows) {
    workbook = null;
    createNewWorkbook(sheetname, xmlformat, rows);
  }

  public Excel(InputStream inp) {
    workbook = null;
    createNewWorkbook(inp);
  }

  private void createNewWorkbook(String sheetname){
    createNewWorkbook(sheetname, HSSF_FORMAT, 0);
  }

  private void createNewWorkbook(String sheetname, String xmlformat, int rows){
    if(xmlformat.equalsIgnoreCase(XSSF_FORMAT)) {
      workbook = new XSSFWorkbook();
    } else {
      workbook = new HSSFWorkbook();
    }
    Sheet sheet = workbook.createSheet();

    drawing  = sheet.createDrawingPatriarch();

    workbook.setSheetName(0, sheetname);
  }

  public static void applyRowbreaks(String rowbreaks, Sheet sheet){
    int rows = getRowCount(sheet);
    if(isNotNull(rowbreaks)){
      String parts[] = rowbreaks.split(",");
      for(String row: parts){
        try{
          int rownum = Integer.valueOf(row.trim());
          if (rownum < 1 || rownum > rows){
            throw new ExcelInvalidBreaksException(row);
          }
          sheet.setRowBreak(rownum-1);
        }catch (NumberFormatException e){
            throw new ExcelInvalidBreaksException(row);
        }
      }
    }
  }

  public static void applyColumnbreaks(String breaks, Sheet sheet){
    int cols = getColumnCount(sheet);
    if(isNotNull(breaks)){
      String parts[] = breaks.split(",");
      for(String col: parts){
        try{
          int colnum = Integer.valueOf(col.trim());
          if (colnum < 1 || colnum > cols){
            throw new ExcelInvalidBreaksException(col);
          }
          sheet.setColumnBreak(colnum-1);
        }catch (NumberFormatException e){
            throw new ExcelInvalidBreaksException(col);
        }
      }
    }
  }

  public static void applyAutofilter(String autofilter, Sheet sheet){
    if(isNotNull(autofilter)){
      sheet.setAutoFilter(CellRangeAddress.valueOf(autofilter.trim()));
    }
  }

  private static boolean isNotNull(String s){
    return null != s && s.trim().length()!=0;
  }

  private void createNewWorkbook(InputStream inp) {
    try {
      workbook = WorkbookFactory.create(inp);
    } catch (IOException e) {
        throw new ExcelReadException(e);
    } catch (Exception e) {
        throw new ExcelReadException(e);
    }
  }

  public static void createSheet(ExcelInfo excelinfo, String sheetname){
    Workbook book = excelinfo.getWorkbook();
    book.createSheet(sheetname);
  }

  public static void createSheet(ExcelInfo excelinfo){
    Workbook book = excelinfo.getWorkbook();
    book.createSheet();
  }

  public static void removeSheet(ExcelInfo excelinfo, String sheetname){
    Workbook book = excelinfo.getWorkbook();
    if (book.getNumberOfSheets() <= 1){
      throw new SpreadSheetLastSheetException();
    }
    int sheetnumber = book.getSheetIndex(sheetname);
    if (sheetnumber > -1){
      book.removeSheetAt(sheetnumber);
      if (excelinfo.getExcelSheetName().equalsIgnoreCase(sheetname)){
        sheetnumber = book.getActiveSheetIndex();
        if( (book instanceof XSSFWorkbook) && sheetnumber >= book.getNumberOfSheets()){ // XSSFWorkbook workaround
          sheetnumber --;
          book.setActiveSheet(sheetnumber);
        }
        String newSheet = book.getSheetName(sheetnumber);
        excelinfo.setExcelSheetName(newSheet);
        excelinfo.setExcelSheetNumber(sheetnumber);
      }else{
          int newSheetNumber = book.getSheetIndex(excelinfo.getExcelSheetName());
          excelinfo.setExcelSheetNumber(newSheetNumber);
      }
    }
    else{
      throw new SpreadSheetInvalidSheetNameException(sheetname);
    }
  }

  public static void setActiveSheet(ExcelInfo excelinfo, String sheetname){
    int index = 0;
    try {
        Workbook book = excelinfo.getWorkbook();
        index = book.getSheetIndex(sheetname);
        book.setActiveSheet(index);

        excelinfo.setExcelSheetNumber(index);
        excelinfo.setExcelSheetName(sheetname);
        Sheet s = book.getSheetAt(index);
        excelinfo.setDrawing(s.createDrawingPatriarch());

    } catch (IllegalArgumentException e) {
        throw new ExcelInvalidSheetNameException(sheetname);
    }
  }

  public static void setActiveSheet(ExcelInfo excelinfo, int sheetnumber){
    try {
        Workbook book = excelinfo.getWorkbook();
        sheetnumber--;
        String sheetname = book.getSheetName(sheetnumber);
        book.setActiveSheet(sheetnumber);

        excelinfo.setExcelSheetName(sheetname);
        excelinfo.setExcelSheetNumber(sheetnumber);
        Sheet s = book.getSheetAt(sheetnumber);
        excelinfo.setDrawing(s.createDrawingPatriarch());
    } catch (IllegalArgumentException e) {
        throw new ExcelInvalidSheetException(sheetnumber);
    }
  }

  public ExcelInfo getExcelInfo() {
    ExcelInfo excelinfo = new ExcelInfo(workbook);
    excelinfo.setExcelRowCount(0);
    String sheetname = workbook.getSheetName(0);
    int sheetindex = workbook.getSheetIndex(sheetname);
    excelinfo.setExcelSheetName(sheetname);
    excelinfo.setExcelSheetNumber(sheetindex);
    Struct infoStruct = info(excelinfo);
    if(infoStruct!=null) excelinfo.setSummaryInfo(infoStruct);
    if(drawing!=null) excelinfo.setDrawing(drawing);
    return excelinfo;
  }

  public static void addInfo(ExcelInfo excel, Struct summary) {
    CaseInsensitiveMap summaryInfo = new CaseInsensitiveMap();
    Set<String> s = summary.keySet();
    if(s.isEmpty()) return;
    String[] values = {"title", "author", "category", "subject", "comments", "keywords", "manager", "company"};
    for (String key : s) {
        for (String value : values) {
          if (key.equalsIgnoreCase(value)) summaryInfo.put(value.toUpperCase(), summary.get(key));
        }
    }
    if(!summaryInfo.isEmpty()) excel.setSummaryInfo(summaryInfo);
  }

  public static void writeXMLSummary(File file, ExcelInfo info) {
    InputStream is = null;
    OutputStream os = null;
    try {
        is = VFSFileFactory.getInputStream(file);
        XSSFWorkbook book = (XSSFWorkbook)WorkbookFactory.create(is);
        POIXMLProperties prop = book.getProperties();

        PackagePropertiesPart part = (PackagePropertiesPart) prop.getCoreProperties().getUnderlyingProperties();
        CTProperties extProp = prop.getExtendedProperties().getUnderlyingProperties();

        if(null!=info) {
            CaseInsensitiveMap summary = info.getSummaryInfo();
            Set<String> set = summary.keySet();
            for (String s : set) {
                if (s.equalsIgnoreCase("author"))
                  part.setCreatorProperty((String)summary.get(s));
                else if (s.equalsIgnoreCase("comments"))
                  part.setDescriptionProperty((String)summary.get(s));
                else if (s.equalsIgnoreCase("company"))
                  extProp.setCompany((String)summary.get(s));
                else if (s.equalsIgnoreCase("manager"))
                  extProp.setManager((String)summary.get(s));
                else if (s.equalsIgnoreCase("category"))
                  part.setCategoryProperty((String)summary.get(s));
                else if (s.equalsIgnoreCase("keywords"))
                  part.setKeywordsProperty((String)summary.get(s));
                else if (s.equalsIgnoreCase("subject"))
                  part.setSubjectProperty((String)summary.get(s));
                else if (s.equalsIgnoreCase("title"))
                  part.setTitleProperty((String)summary.get(s));
            }
        }
        os = VFSFileFactory.getOutputStream(file);
        book.write(os);
    } catch (Exception e) {
        CFLogs.APPLICATION_LOG.warn(RB.getString(new Excel(), "SpreadSheet.DocumentProperties", file));
    } finally {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
    }
  }

  public static void writeOLE2Summary(File file, ExcelInfo info) {
    InputStream is = null;
    OutputStream os = null;
    try {
        is = VFSFileFactory.getInputStream(file);
        POIFSFileSystem poifs = new POIFSFileSystem(is);
        is.close();
        DirectoryEntry dir = poifs.getRoot();

        SummaryInformation si = null;
        try {
            DocumentEntry siEntry = (DocumentEntry) dir.getEntry("\u0005SummaryInformation");
            DocumentInputStream dis = new DocumentInputStream(siEntry);
            PropertySet ps = new PropertySet(dis);
            dis.close();
            si = new SummaryInformation(ps);
        } catch (FileNotFoundException ex) {
            si = PropertySetFactory.newSummaryInformation();
        }

        DocumentSummaryInformation dsi = null;
        try {
            DocumentEntry dsiEntry = (DocumentEntry) dir.getEntry("\u0005DocumentSummaryInformation");
            DocumentInputStream dis = new DocumentInputStream(dsiEntry);
            PropertySet ps = new PropertySet(dis);
            dis.close();
            dsi = new DocumentSummaryInformation(ps);
        } catch (FileNotFoundException ex) {
            dsi = PropertySetFactory.newDocumentSummaryInformation();
        }


        if(null!=info) {
            CaseInsensitiveMap summary = info.getSummaryInfo();
            Set<String> set = summary.keySet();
            for (String s : set) {
                if (s.equalsIgnoreCase("author"))
                  si.setAuthor((String)summary.get(s));
                else if (s.equalsIgnoreCase("title"))
                  si.setTitle((String)summary.get(s));
                else if (s.equalsIgnoreCase("comments"))
                  si.setComments((String)summary.get(s));
                else if (s.equalsIgnoreCase("subject"))
                  si.setSubject((String)summary.get(s));
                else if (s.equalsIgnoreCase("keywords"))
                  si.setKeywords((String)summary.get(s));
                else if (s.equalsIgnoreCase("category"))
                  dsi.setCategory((String)summary.get(s));
                else if (s.equalsIgnoreCase("manager"))
                  dsi.setManager((String)summary.get(s));
                else if (s.equalsIgnoreCase("company"))
                  dsi.setCompany((String)summary.get(s));
            }
        }
        si.setEditTime(Calendar.getInstance().getTime().getTime());
        si.write(dir, "\u0005SummaryInformation");
        dsi.write(dir, "\u0005DocumentSummaryInformation");

        os = VFSFileFactory.getOutputStream(file);
        poifs.writeFilesystem(os);

    } catch (Exception e) {
        CFLogs.APPLICATION_LOG.warn(RB.getString(new Excel(), "SpreadSheet.DocumentProperties", file));
    } finally {
        if (is != null) {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
        if (os != null) {
            try {
                os.close();
            } catch (Exception e) {
            }
        }
    }
  }

  public static Struct info(ExcelInfo excel) {
    Struct infostruct = new Struct();
    Workbook workbook = excel.getWorkbook();
    SummaryInformation summary = null;
    String value;
    long editTime;
    Date d;
    if (workbook instanceof HSSFWorkbook) {
        HSSFWorkbook hssfworkbook = (HSSFWorkbook)workbook;
        try {
          summary = hssfworkbook.getSummaryInformation();
        } catch (Exception e) {}
        DocumentSummaryInformation summary2 = null;
        try {
            summary2 = hssfworkbook.getDocumentSummaryInformation();
        } catch (Exception e) {}
        if (summary != null) {
            infostruct.put("SPREADSHEETTYPE", "Excel");
            value = summary.getAuthor();
            infostruct.put("AUTHOR", (value!=null?value:""));
            if ((d = summary.getCreateDateTime()) != null) {
                infostruct.put("CREATIONDATE", d.toString());
            } else {
                infostruct.put("CREATIONDATE", "");
            }
            editTime = summary.getEditTime();
            if (editTime != 0) {
                value = new Date(editTime).toString();
            } else {
                value = "";
            }
            infostruct.put("LASTEDITED", value!=null?value:"");
            if ((d = summary.getLastSaveDateTime()) != null) {
                infostruct.put("LASTSAVED", d.toString());
            } else {
                infostruct.put("LASTSAVED", "");
            }
            value = summary.getLastAuthor();
            infostruct.put("LASTAUTHOR", (value!=null?value:""));
            value = summary.getTitle();
            infostruct.put("TITLE", (value!=null?value:""));
            value = summary.getSubject();
            infostruct.put("SUBJECT", (value!=null?value:""));
            value = summary.getKeywords();
            infostruct.put("KEYWORDS", (value!=null?value:""));
            value = summary.getComments();
            infostruct.put("COMMENTS", (value!=null?value:""));
        }
        if (summary2 != null) {
            value = summary2.getCategory();
            infostruct.put("CATEGORY", (value!=null?value:""));
            value = summary2.getCompany();
            infostruct.put("COMPANY", (value!=null?value:""));
            value = summary2.getManager();
            infostruct.put("MANAGER", (value!=null?value:""));
        }
        int sheets = workbook.getNumberOfSheets();
        infostruct.put("SHEETS", sheets);
        if (sheets > 0) {
            String sheetname = workbook.getSheetName(0);
            for (int i = 1; i < sheets; i++) {
                sheetname = sheetname + "," + workbook.getSheetName(i);
            }
            infostruct.put("SHEETNAMES", sheetname);
        }
    } else if(workbook instanceof XSSFWorkbook) {
        XSSFWorkbook xssfworkbook = (XSSFWorkbook)workbook;
        try {
            POIXMLProperties props = xssfworkbook.getProperties();
            PackagePropertiesPart partprops = (PackagePropertiesPart) props.getCoreProperties().getUnderlyingProperties();
            CTProperties extprops = props.getExtendedProperties().getUnderlyingProperties();

            value = (String)partprops.getTitleProperty().getValue();
            infostruct.put("TITLE", (value!=null?value:""));
            value = (String)partprops.getSubjectProperty().getValue();
            infostruct.put("SUBJECT", (value!=null?value:""));
            value = (String)partprops.getCategoryProperty().getValue();
            infostruct.put("CATEGORY", (value!=null?value:""));
            value = partprops.getCreatedPropertyString();
            infostruct.put("CREATIONDATE", (value!=null?value:""));
            value = (String)partprops.getCreatorProperty().getValue();
            infostruct.put("AUTHOR", (value!=null?value:""));
            value = partprops.getModifiedPropertyString();
            infostruct.put("LASTEDITED", (value!=null?value:""));
            value = (String)partprops.getKeywordsProperty().getValue();
            infostruct.put("KEYWORDS", (value!=null?value:""));
            value = (String)partprops.getLastModifiedByProperty().getValue();
            infostruct.put("LASTAUTHOR", (value!=null?value:""));
            value = (String)partprops.getDescriptionProperty().getValue();
            infostruct.put("COMMENTS", (value!=null?value:""));

            value = extprops.getCompany();
            infostruct.put("COMPANY", (value!=null?value:""));
            value = extprops.getManager();
            infostruct.put("MANAGER", (value!=null?value:""));

        } catch (Exception e){}
        infostruct.put("SPREADSHEETTYPE", "Excel (2007)");
        int sheets = xssfworkbook.getNumberOfSheets();
        infostruct.put("SHEETS", sheets);
        if(sheets > 0) {
            String sheetname = xssfworkbook.getSheetName(0);
            for (int i=1;i<sheets;i++) {
                sheetname = sheetname + "," + xssfworkbook.getSheetName(i);
            }
            infostruct.put("SHEETNAMES", sheetname);
        }
    }
    return infostruct;
  }

  public static byte[] readBinary(ExcelInfo excel) {
    Workbook workbook = excel.getWorkbook();
    cleanStyles(workbook);
    ByteArrayOutputStream out = null;
    try {
        out = new ByteArrayOutputStream();
        workbook.write(out);
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("readBinary", e);
    } finally {
        if (out != null) {
            try {
                out.close();
            } catch (Exception ex) {}
        }
    }
    return out.toByteArray();
  }

  public ExcelInfo getExcelInfo(String name){
    ExcelInfo excelinfo = new ExcelInfo(workbook);
    Sheet sheet = workbook.getSheet(name);
    excelinfo.setExcelRowCount(getRowCount(sheet));
    excelinfo.setExcelSheetName(name);
    excelinfo.setExcelSheetNumber(workbook.getSheetIndex(name));
    Struct infoStruct = info(excelinfo);
    if(infoStruct!=null) excelinfo.setSummaryInfo(infoStruct);
    return excelinfo;
  }

  public ExcelInfo getExcelInfo(int sheetno) {
    int sheets = workbook.getNumberOfSheets();
    Sheet sheet = null;
    if (sheetno >= sheets) {
        return getExcelInfo((sheetno + 1) + "");
    }
    sheet = workbook.getSheetAt(sheetno);
    if (null == sheet) {
        throw new ExcelInvalidSheetException(sheetno);
    } else {
        ExcelInfo excelinfo = new ExcelInfo(workbook);
        excelinfo.setExcelRowCount(getRowCount(sheet));
        excelinfo.setExcelSheetName(workbook.getSheetName(sheetno));
        excelinfo.setExcelSheetNumber(sheetno);
        Struct infoStruct = info(excelinfo);
        if(infoStruct!=null) excelinfo.setSummaryInfo(infoStruct);
        return excelinfo;
    }
  }

  public Workbook getWorkbook() {
    return workbook;
  }

  private Row getRowAt(Sheet sheet, int rownum) {
    return sheet.getRow(rownum);
  }

  private static Cell getCellAt(Row row, int cellnum) {
    return row.getCell(cellnum);
  }

  private static int getRowCount(Sheet sheet) {
    if (sheet != null) {
        return sheet.getPhysicalNumberOfRows();
    } else {
        return 0;
    }
  }

  public int getMaxColumnCount(int sheetnumber) {
    int count = 0;
    if(workbook!=null) {
      Sheet sheet = workbook.getSheetAt(sheetnumber);
      count = getColumnCount(sheet);
    }
    return count;
  }

  public static int getColumnCount(Sheet sheet) {
    Iterator iter = sheet.iterator();
    int max = 0;
    while (iter.hasNext()) {
        Row hssfrow = (Row)iter.next();
        int cells = hssfrow.getLastCellNum();
        if (max < cells) max = cells;
    }
    return max;
  }

  public static Struct getCommentAt(Row hssfRow, int column) {
    Cell hssfCell = getCellAt(hssfRow, column);
    Struct c = null;
    if (hssfCell != null) {
        Comment comment = hssfCell.getCellComment();
        if (comment != null) {
            c = new Struct();
            String value;
            if ((value = comment.getAuthor()) != null) {
                c.put("AUTHOR", value);
            } else {
                c.put("AUTHOR", "");
            }
            c.put("COLUMN", comment.getColumn() + 1);
            c.put("ROW", comment.getRow() + 1);
            RichTextString rt;
            if ((rt = comment.getString()) != null) {
                c.put("COMMENT", rt.getString());
            } else {
                c.put("COMMENT", "");
            }
        }
    }
    return c;
  }

  public String getFormulaAt(Row hssfRow, int column) {
    Cell hssfCell = getCellAt(hssfRow, column);
    String formula = "";
    try {
        if (hssfCell != null) formula = hssfCell.getCellFormula();
        return formula;
    } catch (Exception es) {
        return "";
    }
  }

  public static boolean isValidExcelDate(double value) {
    return value > - Double.MIN_VALUE;
  }

  public static String getCellDateFormat(Cell cell) {
      CellStyle style = cell.getCellStyle();
      int i = style.getDataFormat();
      String dt;
      switch(i) {

        case 18: dt = "hh:mm aa";
                 break;

        case 20: dt = "hh:mm";
                 break;

        case 14: dt = "MM/dd/yyyy";
                 break;

        case 15: dt = "dd-MMM";
                 break;

        case 16: dt = "dd-MMM-yy";
                 break;

        case 17: dt = "MMMM-yy";
                 break;

        case 19: dt = "hh:mm:ss aa";
                 break;

        case 21: dt = "hh:mm:ss";
                 break;

        case 22: dt = "MM/dd/yyyy hh:mm";
                 break;

        case 45: dt = "mm:ss";
                 break;

        case 46: dt = "hh:mm:ss";
                 break;

        case 47: dt = "mm:ss.SSSS";
                 break;

        default: dt = "dd-MMM-yy";
                 break;
      }
      return dt;
  }


  public static String getValueAt(Row hssfRow, int column) {
    if(hssfRow!=null) {
        Cell hssfCell = getCellAt(hssfRow, column);
        String content = "";
        DataFormatter formatter = new DataFormatter();
        if (hssfCell != null) {
            if (Cell.CELL_TYPE_FORMULA != hssfCell.getCellType()) {
                try {
                    content = formatter.formatCellValue(hssfCell);
                    if(content.equalsIgnoreCase("")) {
                        if (Cell.CELL_TYPE_NUMERIC == hssfCell.getCellType()) {
                            String format = hssfCell.getCellStyle().getDataFormatString();
                            double d = hssfCell.getNumericCellValue();
                            ExcelDataFormatter formatter2 = new ExcelDataFormatter(format);
                            content = formatter2.format(d);
                        } else if (Cell.CELL_TYPE_STRING == hssfCell.getCellType()) {
                            RichTextString text = hssfCell.getRichStringCellValue();
                            content = text.getString();
                        }
                    }
                }catch(Exception e){
                    content = handleFormulaException(hssfCell);
                }
            } else if (evaluator != null) {
                try {
                    content = formatter.formatCellValue(hssfCell, hssfCell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator());
                    if(content.equalsIgnoreCase("")){
                        // an empty evaluated result falls back to the formula text
                        content = hssfCell.getCellFormula();
                    }
                } catch(Exception e) {
                    try {
                        content = hssfCell.getNumericCellValue() + "";
                    } catch(Exception ee) {
                        try {
                            content = hssfCell.getStringCellValue() + "";
                        } catch(Exception eee) {
                            content = hssfCell.getCellFormula();
                        }
                    }
                }
            } else {
                content = hssfCell.getCellFormula();
            }
        }
        return content.trim();
    }
    return "";
  }

    /*
     * Gives the appropriate Excel error string.
     * If the cell is not an error cell, returns an empty string.
     */
    private static String handleFormulaException(Cell hssfCell) {
        if(hssfCell.getCellType() == Cell.CELL_TYPE_ERROR){
            byte errorValue = hssfCell.getErrorCellValue();
            switch (errorValue) {
                case 7:
                    return "#DIV/0!"; // division by 0 error
                case 42:
                    return "#N/A"; // Not available
                case 29:
                    return "#NAME?"; // Name is invalid
                case 0:
                    return "#NULL!"; // Null value is being intersected
                case 36:
                    return "#NUM!"; // Incorrect value used
                case 23:
                    return "#REF!"; // Invalid cell reference
                case 15:
                    return "#VALUE!"; // Incorrect value type (String vs Numeric)
                default:
                    return "Unknown error value: " + errorValue + "!";
            }
        }
        return "";
    }

  public void mergeCells(ExcelInfo excelinfo, int rowfrom, int rowto, int colfrom, int colto) {
    //ZERO BASED INDICES IN MERGE REGION HENCE -1
    if(colto < colfrom) { throw new MergeCellsInvalidValueException(colfrom, colto); }
    else if(rowto < rowfrom) { throw new MergeCellsInvalidValueException(rowfrom, rowto); }
    else {
        Workbook b = excelinfo.getWorkbook();
        Sheet s = b.getSheet(excelinfo.getExcelSheetName());
        CellRangeAddress region = new CellRangeAddress(rowfrom - 1, rowto - 1, colfrom - 1, colto - 1);
        s.addMergedRegion(region);
        excelinfo.setExcelRowCount(getRowCount(s));
        excelinfo.setWorkbook(b);
    }
  }

  public static void setFooter(ExcelInfo excelinfo, String lfooter,
      String cfooter, String rfooter) {
    Workbook b = excelinfo.getWorkbook();
    Sheet s = b.getSheet(excelinfo.getExcelSheetName());
    Footer f = s.getFooter();
    f.setCenter(cfooter);
    f.setLeft(lfooter);
    f.setRight(rfooter);
  }

  public static void setHeader( ExcelInfo excelinfo, String lheader,
      String cheader, String rheader) {
    Workbook b = excelinfo.getWorkbook();
    Sheet s = b.getSheet( excelinfo.getExcelSheetName());
    Header h = s.getHeader();
    h.setCenter(cheader);
    h.setLeft(lheader);
    h.setRight(rheader);
  }

  public String[] getValuesAt(Sheet sheet, int row) {
    Row hssfrow = getRowAt(sheet, row);
    if (hssfrow != null) {
        int lastcell = hssfrow.getLastCellNum();
        if(lastcell < 0) return null;
        String[] values = new String[lastcell];
        int index = 0;
        for (int cellindex = 0; cellindex < lastcell; cellindex++) {
            values[index++] = getValueAt(hssfrow, cellindex);
        }
        return values;
    } else {
        return null;
    }
  }

  public String[] getValuesAt(int sheetno, int row) {
    Sheet sheet = workbook.getSheetAt(sheetno);
    CreationHelper createHelper = workbook.getCreationHelper();
    evaluator = createHelper.createFormulaEvaluator();
    Row hssfrow = getRowAt(sheet, row);
    if (hssfrow != null) {
        int firstcell = hssfrow.getFirstCellNum();
        int lastcell = hssfrow.getLastCellNum();
        String[] values = new String[(lastcell-firstcell)];
        int index = 0;
        for (int cellindex = firstcell; cellindex < lastcell; cellindex++) {
            values[index++] = getValueAt(hssfrow, cellindex);
        }
        return values;
    } else {
        return null;
    }
  }

  public String[] getValuesAt(Sheet sheet, int row, Integer[] cols) {
    Row hssfrow = getRowAt(sheet, row);
    if (hssfrow != null) {
        String[] values = new String[cols.length];
        for (int i = 0; i < cols.length; i++) {
            int colnum = cols[i];
            values[i] = getValueAt(hssfrow, colnum - 1);
        }
        return values;
    } else {
        return null;
    }
  }

  public String[] getValuesAt(Sheet sheet, int row, int startcol, int endcol) {
    Row hssfrow = getRowAt(sheet, row);
    if (hssfrow != null) {
        int lastcell = hssfrow.getLastCellNum();
        String[] values = new String[endcol - startcol];
        if (endcol > lastcell) {
            endcol = lastcell;
        }
        int index = 0;
        String value;
        for (int cellindex = startcol; cellindex < endcol; cellindex++) {
            value = getValueAt(hssfrow, cellindex);
            if(value!=null) {
                values[index++] = value;
            }
        }
        return values;
    } else {
        return null;
    }
  }

  public static void addRows(  ExcelInfo info, String[] rows, int row, int colnum, boolean insert, String[] datatypes){
      int start = row;
      // we always go the rows[] and assume datatypes also follows same index

      int dtIndex = 0; String datatype = null; 
      // datatype is per row
      String lastdatatype = null;
      for (String rowValue : rows) {
          datatype = null;
          if(null != datatypes){
              datatype = datatypes[dtIndex++];
          }
          if(null != datatype){
              lastdatatype = datatype;
          }
          addRow(info, rowValue,start > 0 ? start++ : start,colnum,insert,lastdatatype);
      }

  }

  public static void addRows(  ExcelInfo info, QueryTable q, int row, int colnum, boolean insert, String[] dt) {
    Workbook book = info.getWorkbook();
    CreationHelper createHelper = book.getCreationHelper();
    // datatype is per row
    String sheetname = info.getExcelSheetName();
    Sheet sheet = book.getSheet(sheetname);
    QueryTableMetaData metadata = q.getMeta();
    String[] cols = q.getColumnList();
    Integer[] datatypes, lastdatatype, defaultdatatype;
    int len = cols.length;
    datatypes = new Integer[len]; lastdatatype = new Integer[len]; defaultdatatype = new Integer[len];
    for(int j=0;j<cols.length;j++)
    {
        try{
            datatypes[j] = metadata.getColumnType(j+1);
        }catch(Exception e){}
    }
    int dtpos = 0;
    while(!q.isLast()) {
        coldfusion.sql.imq.Row r = q.getRow(q.getCurrentRow());
        String[] s = new String[len];
        for(int j=0;j<cols.length;j++) {
            Object colValue = r.getColumn(j);
            if(colValue!=null) {
                if(colValue instanceof char[]) {
                    s[j] = new String((char[])colValue);
                }
                else
                    s[j] = colValue.toString().trim();
            }
            else
                s[j] = "";
        }

        if(null != dt){
            datatypes = getParsedDatatypes(dt[dtpos++], cols.length);
            if(null != datatypes)
                lastdatatype = datatypes;
        }
        else{
            lastdatatype = datatypes;
        }
        String property = System.getProperty("coldfusion.spreadsheet.ignoreformat");
        if(property !=null) {
          boolean ignoreFormat = Boolean.parseBoolean(property);
          if(ignoreFormat) {
            lastdatatype = defaultdatatype;
          }
        }
        addRow(sheet, s,row,colnum, createHelper,insert,book,lastdatatype);
        if(row>0) row++;
        q.next();
    }
    q.close();
    getColumnCount(sheet);
    info.setExcelRowCount(getRowCount(sheet));
  }

  public void addRow( ExcelInfo info, String row, boolean insert) {
    addRow(info, row, -1, 0, insert, null);
  }

    public static void autoResize(ExcelInfo excelObj, Object autosize) {
        autoResize(excelObj, false, autosize);
    }

    public static void autoResize(ExcelInfo excelObj, boolean useMergedColumns, Object autosize) {
        Sheet sheet = excelObj.getWorkbook().getSheet(excelObj.getExcelSheetName());
        ArrayList ignore_columns = excelObj.getIgnoreColumnsForAutoResize();
        autoResize(sheet, useMergedColumns, ignore_columns, autosize);
    }
    
    public static void autoResize(Sheet sheet, boolean useMergedColumns, ArrayList ignore_columns, Object autosize) {
        Array cols = null;
        if (CFPage.IsBoolean(autosize)) {
            boolean isautosize = Cast._boolean(autosize);
            if (!isautosize) {
                return;
            }
        } else {
            cols = (Array)autosize;
        }
        int columns = Excel.getColumnCount(sheet);
        for (int i=0;i<columns;i++) {
            if (cols == null || cols.contains((i+1)+"")) {
                if (ignore_columns != null) {
                    if (!ignore_columns.contains((i+1))) {
                        sheet.autoSizeColumn(i, useMergedColumns);
                    }
                } else {
                    sheet.autoSizeColumn(i, useMergedColumns);
                }
            }
        }
    }

    public static void autoResize(ExcelInfo excelObj, int column) {
        autoResize(excelObj, column, false);
    }
    
    public static void autoResize(ExcelInfo excelObj, int column, boolean useMergedColumns) {
        Sheet sheet = excelObj.getWorkbook().getSheet(excelObj.getExcelSheetName());
        ArrayList ignore_columns = excelObj.getIgnoreColumnsForAutoResize();
        if (!ignore_columns.contains((column))) {
            sheet.autoSizeColumn(column-1, useMergedColumns);
        }
    }

    public static void addRow(ExcelInfo info, String row, int rownum, int colnum, boolean insert, String datatype) {
        String[] strArray = getParsedValue(row);
        Integer[] datatypeArray = getParsedDatatypes(datatype, strArray.length);
        addRow(info, strArray, rownum, colnum, insert, datatypeArray);
    }

    private static Integer[] getParsedDatatypes(String datatype, int size){
    if((null == datatype)||(("").equals(datatype.trim()))){
        return null;
    }
    Integer[] intList = new Integer[size];
    int typeIndex=0;
    String dtsplit[] = datatype.split(";");
    for (String type : dtsplit) {
        typeIndex++;
        String split[] = type.trim().split(":");
        if(split.length>2){
            throw new ExcelInvalidDatatypevalueException(datatype);
        }
        int pos=-1;
        String dt = split[0].trim();
        if(!isValidDatatype(dt)) throw new ExcelInvalidDatatypeException(dt);
        if(split.length == 1){ // only datatype specified
            if(typeIndex != dtsplit.length){
                throw new ExcelNoColumnDatatypeException(dt);
            }
            for(int i=0;i<size;i++){
                if(intList[i] == null){
                    intList[i] = DATATYPESTRINGMAPPER.get(dt);
                }
            }
        }
        else{ // colnum and datatype specified e.g. 3-4: text , 1,5:text
            for(String s:split[1].trim().split(",")){
                if(s.contains("-")){
                    String hyphensplit[] = s.split("-");

                    try{
                        int startindex = Integer.parseInt(hyphensplit[0].trim());
                        int lastindex = Integer.parseInt(hyphensplit[1].trim());
                        if((lastindex <= startindex) || (startindex < 1) || (lastindex > size))
                            throw new ExcelInvalidDatatypeRangeNumberException(s);
                        for(int k=startindex;k<=lastindex;k++){
                            intList[k-1] = DATATYPESTRINGMAPPER.get(dt);

                        }
                    }catch(NumberFormatException e){
                        throw new ExcelInvalidDatatypeRangeNumberException(s);
                    }
                }
                else{
                    try{
                        pos = Integer.parseInt(s.trim());
                        if((pos > size) || (pos < 1))
                            throw new ExcelInvalidDatatypeColNumberException(s);
                    }catch (Exception e){
                        throw new ExcelInvalidDatatypeColNumberException(s);
                    }
                    intList[pos-1] = DATATYPESTRINGMAPPER.get(dt);
                }
            }
        }
    }
    return intList;
}

    private static boolean isValidDatatype(String dt){
        for(String datatype : DATATYPESTRINGMAPPER.keySet()){
            if(datatype.equalsIgnoreCase(dt))
                return true;
        }
        return false;
    }


  public void addRow( ExcelInfo info, String[] row, boolean insert) {
        addRow(info, row, -1, 0, insert, null);
  }

  public static void addRow( Sheet sheet, String[] row, int rownum, int colnum, CreationHelper createHelper, boolean insert, Workbook book, Integer[] datatypes) {

    int last = sheet.getLastRowNum();
    Row r = sheet.getRow(last); // Startindex = 0
    if (rownum < 0) {
        if( (last==0) && ( r == null)){ // Excel has index 0,1,2,3.. for rows
             rownum = last;
        }else{
             rownum = last + 1;
        }
    } else {
        rownum = rownum - 1;
    }
    r = sheet.getRow(rownum);
    if (r != null) {
        if (insert)
            sheet.shiftRows(rownum, last, 1, true, true);
        else
            sheet.removeRow(r);
    }
    r = sheet.createRow(rownum);

    if(colnum > 0) colnum--;
    String value;
    for (int index=0;index<row.length;index++) {
        Cell c = r.createCell(colnum+index);
        value = row[index];
        try {
            boolean attemptDouble = true;
            String tmpValue = value.trim();
            Integer type = null;
            if(null != datatypes){
                type = datatypes[index];
            }
            if(null == type){
                if((tmpValue.length() > 0) && (!Character.isDigit(tmpValue.charAt(tmpValue.length()-1)))){
                    // if the last char is not digit, don't bother to try parse
                    attemptDouble = false;
                }
                if(attemptDouble){
                    double i = Double.parseDouble(value);
                    createNumericCell(c, i);
                }
                else{
                    createNonNumericCell(book, c, value, createHelper);
                }
            }
            else{
                createDatatypeAwareCell(type,c,value,createHelper,book);
            }

        } catch (NumberFormatException e) {
            //handle exception for non-numeric(text) values
            createNonNumericCell(book, c, value, createHelper);
        }
    }
  }

  private static void createNonNumericCell(Workbook book, Cell c, String value, CreationHelper createHelper){
      if(!value.equalsIgnoreCase("")){
          String lValue = value.toLowerCase();
          if((lValue.endsWith("p") || lValue.endsWith("a") || !DateUtils.isDate(value.trim())) ) {
              //If the string is not null and not a date, consider it as a string
              createStringCell(c, value, createHelper);

          } else {
              createDateCell(book, c, value, createHelper);
          }
      } else {
          //If the string is null, adding cell with empty string
          createBlankCell(c ,createHelper);
      }
  }

  private static void createNumericCell(Cell c, double value){
      c.setCellType(Cell.CELL_TYPE_NUMERIC);
      c.setCellValue(value);
  }

  private static void createDateCell(Workbook book, Cell c, String value, CreationHelper createHelper){
      c.setCellType(Cell.CELL_TYPE_NUMERIC);
      Date date = DateUtils.parseDateTime(value);

      // 30 Dec 1899 is moved forward by two days
      if (DateUtils.getYear(date) == 1899 && DateUtils.getMonth(date) == 12 && DateUtils.getDayOfMonth(date) == 30) {
          date = DateUtils.addDate("d", "2", date);
      }
      c.setCellValue(date);
      CellStyle cs = null;
      short poiformat = getDateFormat(value, date, createHelper);

      synchronized (CELLSTYLESMAP) {
      Map<Short, CellStyle> csbookmap = CELLSTYLESMAP.get(book);
      if(csbookmap != null)
        cs = csbookmap.get(poiformat);
      else
        CELLSTYLESMAP.put(book, new HashMap<Short, CellStyle>());

      if(cs == null){
            cs = book.createCellStyle();
            cs.setDataFormat(poiformat);
            CELLSTYLESMAP.get(book).put(poiformat, cs);
      }
      }
      c.setCellStyle(cs);
  }

  private static short getDateFormat(String dateValue, Date dateObj, CreationHelper createHelper) {

    Calendar cal = Calendar.getInstance();
    cal.setTime(dateObj);

    short day = (short)cal.get(Calendar.DATE);
    short month = (short)(cal.get(Calendar.MONTH) + 1);
    short year = (short)cal.get(Calendar.YEAR);
    short hour = (short)cal.get(Calendar.HOUR_OF_DAY);
    short hour2 = (short)cal.get(Calendar.HOUR);
    short minute = (short)cal.get(Calendar.MINUTE);
    short second = (short)cal.get(Calendar.SECOND);

    StringBuilder buf = new StringBuilder();
    ArrayList<String> formatArray = new ArrayList<String>();
    ArrayList<String> formatTimeArray = new ArrayList<String>();
    String formatTimeStr = "";
    String formatStr = "";
    boolean dayAdded = false, monthAdded = false, yearAdded = false, hourAdded = false, minuteAdded = false, secondAdded = false;
    dateValue = dateValue.trim();
    char ch;
    for(int i=0;i<dateValue.length();i++){
        ch = dateValue.charAt(i);
        if(!Character.isDigit(ch)){
            try{
                short value;
                try{
                    value = Short.parseShort(buf.toString());
                }catch(NumberFormatException e){
                    continue;
                }

                if((value == day)&&(!dayAdded)){
                    formatArray.add("dd");
                    dayAdded = true;
                }else if((value == month)&&(!monthAdded)){
                    formatArray.add("mm");
                    monthAdded = true;
                }else if((value == year)&&(!yearAdded)){
                    formatArray.add("yyyy");
                    yearAdded = true;
                } else if(((value == hour)||(value == hour2))&&(!hourAdded)){
                    formatTimeArray.add("h"); // Letting Excel to handle the formatting of hour
                    hourAdded = true;
                } else if((value == minute)&&(!minuteAdded)){
                    formatTimeArray.add("mm");
                    minuteAdded = true;
                } else if((value == second)&&(!secondAdded)){
                    formatTimeArray.add("ss");
                    secondAdded = true;
                }
            }catch(Exception e){
                return getDefaultFormat(createHelper);
            }
            buf = new StringBuilder();
        }
        else{
            buf.append(ch);
        }
    }

    if(buf.length()>0){
        try{
            short value = Short.parseShort(buf.toString());
            if((value == day)&&(!dayAdded)){
                formatArray.add("dd");
            }else if((value == month)&&(!monthAdded)){
                formatArray.add("mm");
            }else if((value == year)&&(!yearAdded)){
                formatArray.add("yyyy");
            } else if((value == hour)&&(!hourAdded)){
                formatTimeArray.add("h");
            } else if((value == minute)&&(!minuteAdded)){
                formatTimeArray.add("mm");
            } else if((value == second)&&(!secondAdded)){
                formatTimeArray.add("ss");
            }
        }catch(Exception e){
            return getDefaultFormat(createHelper);
        }
    }

    if((formatArray.size() < 3) && (formatTimeArray.size() < 2)){
        return getDefaultFormat(createHelper);
    }
    else{
        if(formatArray.size() >= 3){
            formatStr = formatArray.get(0) + "/" + formatArray.get(1) + "/" + formatArray.get(2);
        }
        if(formatTimeArray.size() >=2){
            if ((formatTimeArray.size() == 2) && ((hour != 0)|| (minute != 0))){
                formatTimeStr = formatTimeArray.get(0) + ":" + formatTimeArray.get(1);
            } else if ((formatTimeArray.size() == 3) && ((hour != 0)|| (minute != 0)|| (second != 0))){
                formatTimeStr = formatTimeArray.get(0) + ":" + formatTimeArray.get(1) + ":" + formatTimeArray.get(2);
            }
        }
        return createHelper.createDataFormat().getFormat(formatStr+" "+formatTimeStr);
    }
  }

  private static short getDefaultFormat(CreationHelper createHelper){
      short s = createHelper.createDataFormat().getFormat("mm/dd/yyyy");
      return s;
  }

  private static void createStringCell(Cell c, String value, CreationHelper createHelper){
      c.setCellType(Cell.CELL_TYPE_STRING);
      RichTextString richText = createHelper.createRichTextString(value);
      c.setCellValue(richText);
  }

  private static void createBlankCell(Cell c, CreationHelper createHelper){
      c.setCellType(Cell.CELL_TYPE_BLANK);
      c.setCellValue(createHelper.createRichTextString(""));
  }

  public static void addRow( ExcelInfo info, String[] row, int rownum, int colnum, boolean insert, Integer[] datatypes) {
    try {
        Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        CreationHelper createHelper = book.getCreationHelper();
        addRow(sheet, row, rownum, colnum, createHelper, insert, book, datatypes);
        info.setExcelRowCount(Excel.getRowCount(sheet));
        getColumnCount(sheet);
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("addRow", e);
    }
  }

  public static void addColumn( ExcelInfo info, String column, String datatype) {
    addColumn(info, column, -1, -1, true,datatype);
  }

  public static void addColumn( ExcelInfo info, String column, int rownum, int colnum, boolean insert, String datatype) {
    String[] strArray = getParsedValue(column);
    Integer[] dtArray = getParsedDatatypes(datatype, strArray.length);
    addColumn(info, strArray, rownum, colnum, insert, dtArray);
  }

  private static boolean canParse(String currentString,String next,int currentIndex,int totalLength,int count,boolean parsed) {
        return (currentString.startsWith("'") && currentString.endsWith("'")) ? !parsed : (!parsed && (count > 1) && (currentIndex + 1 != totalLength)
                && currentString.startsWith("'") && !next.startsWith("'"));
    }

    private static String[] getParsedValue(String value){
        ArrayList<String> s1 = new ArrayList<String>();
        String[] s = value.split(",");
        String next;
        int count = value.replaceAll("[^']", "").length();
        if(count <= 1){
            for(String temp: s){
                s1.add(temp);
            }
        }
        else {
            boolean parsed = false;
            StringBuilder temp = null;
            for(int i =0 ;i < s.length;i++){
                String tempStr = s[i];
                next = "";
                if(i+1 < s.length){
                    next = s[i+1];
                }
                if(canParse(tempStr,next,i,s.length,count,parsed)){
                    if(!tempStr.endsWith("'")){
                        parsed = true;
                        temp = new StringBuilder();
                        temp.append(tempStr.replaceFirst("'", ""));
                    }
                    else{
                        tempStr = tempStr.replaceFirst("'", "");
                        tempStr = tempStr.substring(0,tempStr.length()-1);
                    }
                }else if(parsed){
                    if(tempStr.endsWith("'")){
                        if (temp != null) {
                            temp.append("," + tempStr.substring(0, tempStr.length() - 1));
                        }
                        parsed = false;
                    }else{
                        if (temp != null) {
                            temp.append("," + tempStr);
                        }
                    }
                }

                if(!parsed || (i+1 == s.length)){
                    if(temp != null){
                        s1.add(temp.toString());
                        temp = null;
                    }else{
                        s1.add(tempStr);
                    }
                }
                count -= tempStr.replaceAll("[^']", "").length();
            }
        }
        String strArray[] = new String[s1.size()];
        s1.toArray(strArray);
        return strArray;
    }

  public static void shiftRows( ExcelInfo info, int from, int to, int unit) {
    try {
        if (unit != 0) {
            final Workbook book = info.getWorkbook();
            final String sheetname = info.getExcelSheetName();
            final Sheet sheet = book.getSheet(sheetname);

            if(to < 0) {
                to = sheet.getLastRowNum();
            } else {
                to = to - 1;
            }

            sheet.shiftRows(from - 1, to, unit);
            info.setExcelRowCount(Excel.getRowCount(sheet));
        }
    } catch (Exception e) {
        throw new ExcelInvalidArgumentRowException(e);
    }
  }

  public static void shiftRows(ExcelInfo info, int from, int unit) {
    try {
        if (unit != 0) shiftRows(info, from, -1, unit);
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("shiftRows", e);
    }
  }

  public static void shiftColumns( ExcelInfo info, int from, int unit) {
    try {
        if (unit != 0) {
            shiftColumns(info, from, -1, unit);
        }
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("shiftColumns", e);
    }
  }

  private static void copyCell(Cell fromcell, Cell tocell) {
    int celltype = fromcell.getCellType();
    Date d;
    if(celltype == Cell.CELL_TYPE_NUMERIC) {
        if((d = fromcell.getDateCellValue()) != null) {
            tocell.setCellValue(d);
        }
        else { tocell.setCellValue(fromcell.getNumericCellValue()); }
    }
    else if(celltype ==  Cell.CELL_TYPE_BOOLEAN) { tocell.setCellValue(fromcell.getBooleanCellValue()); }
    else if(celltype == Cell.CELL_TYPE_ERROR) { tocell.setCellErrorValue(fromcell.getErrorCellValue()); }
    else if(celltype == Cell.CELL_TYPE_FORMULA) { tocell.setCellFormula(fromcell.getCellFormula()); }
    else if(celltype == Cell.CELL_TYPE_STRING) { tocell.setCellValue(fromcell.getRichStringCellValue()); }

    Hyperlink hyper;
    if((hyper = fromcell.getHyperlink()) != null) {
        tocell.setHyperlink(hyper);
    }

    CellStyle style;
    if((style = fromcell.getCellStyle()) != null) {
        tocell.setCellStyle(style);
    }

    Comment comment;
    if((comment = fromcell.getCellComment()) != null) {
        tocell.setCellComment(comment);
    }
  }

  private static void moveCell(Row row, Cell cell, int column) {
    // Move a cell to a new, empty column in the same row
    if(column < 0) { throw new ExcelInvalidCellValue(); }
    Cell c1 = row.getCell(column);
    if(c1==null) {
        c1 = row.createCell(column, cell.getCellType());
        copyCell(cell, c1);
        cell.setCellValue((double)Cell.CELL_TYPE_BLANK);
        row.removeCell(cell);
    }
    else { throw new ExcelInvalidArgumentException(column); }
  }

  private static void updateNewMergedRegion(Sheet s, CellRangeAddress[] address, int fromcol, int tocol, int unit){
        CellRangeAddress r = null;
        ArrayList<Integer> mergedIndices = new ArrayList<Integer>();
        for (int i = 0; i < address.length; i++){
            r = address[i];
            if(r.getFirstColumn() >= fromcol && r.getLastColumn() <= tocol){
                mergedIndices.add(i);
            }
        }
        if(mergedIndices.size() ==0){
            return;
        }
        int orig;
        for (int m = mergedIndices.size() - 1; m >= 0; m--) {
            s.removeMergedRegion(mergedIndices.get(m));
        }
        for (Integer mergedIndex : mergedIndices) {
            r = address[mergedIndex];
            orig = r.getFirstColumn();
            r.setFirstColumn(orig + unit);
            orig = r.getLastColumn();
            r.setLastColumn(orig + unit);
            s.addMergedRegion(r);
        }
  }

  private static ArrayList<Integer> getOriginalWidth(Sheet s, int fromcol, int tocol) {
    // Fetch the widths of the columns 'fromcol' to 'tocol', both inclusive
    if(tocol<0) tocol = getColumnCount(s);
    ArrayList<Integer> widths = new ArrayList<Integer>();
    for(int i = fromcol;i<=tocol; i++) {
        widths.add(s.getColumnWidth(i));
    }
    return widths;
  }

  private static void applyWidth(Sheet s, int fromcol, int tocol, int unit, ArrayList<Integer> widths) {
    // Apply the widths of 'fromcol' to 'tocol' to the columns shifted by 'unit'
    if(tocol<0) tocol = getColumnCount(s);
    int index = 0;
    for(int i = fromcol;i<=tocol; i++) {
        s.setColumnWidth(i+unit, widths.get(index++));
    }
  }

  public static void shiftColumns( ExcelInfo info, int from, int to, int unit) {
    if (unit != 0) {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        final int startrow = sheet.getFirstRowNum();
        final int lastrow = sheet.getLastRowNum();
        int maxcol;
        int to_save;
        Row row;
        Cell c;
        from = from - 1;
        if (to > 0) to = to - 1;
        to_save = to;
        maxcol = to;

        CellRangeAddress[] mergedRegions = getMergedRegions(sheet);
        ArrayList<Integer> widths = getOriginalWidth(sheet, from, to);
        applyWidth(sheet, from, to, unit, widths);

        for (int j = startrow; j <= lastrow; j++) {
            row = sheet.getRow(j);
            to = to_save;
            if (row != null) {
                if (unit > 0) {
                    if (to < 0) to = row.getLastCellNum();
                    if (to > maxcol) maxcol = to;
                    for (int k = to; k >= from; k--) {
                        if ((c = row.getCell(k)) != null) moveCell(row, c, k+unit);
                    }
                } else {
                    if (to < 0) to = row.getLastCellNum();
                    if (to > maxcol) maxcol = to;
                    for (int k = from; k <= to; k++) {
                        if ((c = row.getCell(k)) != null) moveCell(row, c, k+unit);
                    }
                }
            }
        }
        if(mergedRegions.length > 0){
            updateNewMergedRegion(sheet, mergedRegions, from, maxcol, unit);
        }

        info.setExcelRowCount(Excel.getRowCount(sheet));
    }
  }

  public static void addColumn( ExcelInfo info, String[] column, int rownum, int colnum, boolean insert, Integer[] datatypes) {
    try {
        if (insert && (colnum>0)) {
            shiftColumns(info, colnum, 1);
        }
        insertColumn(info, column, rownum, colnum, datatypes);
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("addColumn", e);
    }
  }

  public static void insertColumn(ExcelInfo info, String[] column, int rownum, int colnum, Integer[] dt) {
    final Workbook book = info.getWorkbook();
    CreationHelper createHelper = book.getCreationHelper();
    final String sheetname = info.getExcelSheetName();
    final Sheet sheet = book.getSheet(sheetname);
    Row row;
    Cell c1;
    int startrow;
    if(rownum < 0) startrow = sheet.getFirstRowNum();
    else startrow = rownum - 1;
    int index=0;
    row = sheet.getRow(startrow);
    if (row==null) {
        row = sheet.createRow(startrow);
        row.createCell(0);
        if(colnum<0) colnum=0;
    }
    if (colnum < 0) {
        colnum = row.getLastCellNum();
    } else if (colnum != 0) {
        colnum = colnum - 1;
    }
    int last = startrow+column.length;
    for(int j=startrow;j<last;j++) {
        row = sheet.getRow(j);
        if(row==null) row = sheet.createRow(j);
        if(row.getCell(colnum)==null) {
            c1 = row.createCell(colnum);
        }
        else {
            c1 = row.getCell(colnum);
        }
        row.getCell(colnum+1);
        String value = column[index];
        Integer type=null;
        if(null != dt){
            type = dt[index];
        }
        if(null == type){
            try {
                double i = Double.parseDouble(value);
                c1.setCellValue(i);
                c1.setCellType(Cell.CELL_TYPE_NUMERIC);
            } catch (NumberFormatException e) {
                if (!value.equalsIgnoreCase("")) {
                    RichTextString richText = createHelper.createRichTextString(value);
                    c1.setCellValue(richText);
                    int colwidth = sheet.getColumnWidth(colnum);
                    short len = (short)value.length();
                    len = (short)(len * 8 / 0.05);
                    if(colwidth < len) {
                        sheet.setColumnWidth(colnum, len + 1);
                        //Autofit by width multiplier
                    }
                    c1.setCellType(Cell.CELL_TYPE_STRING);
                } else {
                    c1.setCellValue(createHelper.createRichTextString(""));
                    c1.setCellType(Cell.CELL_TYPE_BLANK);
                }
            }
        }
        else{
            try{
                createDatatypeAwareCell(type, c1, value, createHelper, book);
            }catch (NumberFormatException e){
                createNonNumericCell(book, c1, value, createHelper);
            }
        }
        index++;
    }
    sheet.autoSizeColumn(colnum, true);

    info.setExcelRowCount(getRowCount(sheet));
  }

  private static void createDatatypeAwareCell(Integer type, Cell c1, String value, CreationHelper createHelper, Workbook book){
      Integer mappedtype = DATATYPEMAPPER.get(type);
      if(null == mappedtype){
          createStringCell(c1, value, createHelper);
      }
      else if(NULL == mappedtype || (value != null && value.trim().length() == 0)){
                createBlankCell(c1 ,createHelper);
      }
      else if(NUMERIC == mappedtype){
            createNumericCell(c1, Double.parseDouble(value));
      }
      else if(DATETYPE == mappedtype){
            createDateCell(book, c1, value, createHelper);
      }
      else{
            createStringCell(c1, value, createHelper);
      }

  }

  public void deleteRows(ExcelInfo info, String range) {
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row r;
        if (sheet != null) {
            if(range.contains(",")){
                Integer[] rows = doProcessList(range);
                for(int i=0;i<rows.length;i++) {
                    int rownum = rows[i];
                    r = sheet.getRow(rownum - 1);
                    if (r != null) {
                        sheet.removeRow(r);
                    }
                }
            } else {
                int[] rows = doProcessRange(range);
                int startrow = rows[0];
                int endrow = rows[1];
                for (int i=startrow;i<=endrow;i++) {
                    r = sheet.getRow(i-1);
                    if (r != null) {
                        sheet.removeRow(r);
                    }
                }
            }
            info.setExcelRowCount(Excel.getRowCount(sheet));
        }
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("deleteRows", e);
    }
  }

  public void deleteRow(ExcelInfo info, int rownum) {
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row r = sheet.getRow(rownum-1);
        if (r != null) {
            sheet.removeRow(r);
            info.setExcelRowCount(Excel.getRowCount(sheet));
        }
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("deleteRow", e);
    }
  }

  public void deleteColumn(ExcelInfo info, int colnum) {
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row r;
        Cell c;
        int last = sheet.getLastRowNum();
        int first = sheet.getFirstRowNum();
        for (int i=first;i<=last;i++) {
            r = sheet.getRow(i);
            if (r != null) {
                c = r.getCell(colnum-1);
                if (c != null) {
                    r.removeCell(c);
                }
            }
        }
        info.setExcelRowCount(Excel.getRowCount(sheet));
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("deleteColumn", e);
    }
  }

  public void deleteColumns(ExcelInfo info, String range) {
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row r;
        Cell c;
        int last = sheet.getLastRowNum();
        int first = sheet.getFirstRowNum();
        for (int j = first; j <= last; j++) {
            r = sheet.getRow(j);
            if(range.contains(",")){
                Integer[] rows = doProcessList(range);
                for(int i=0;i<rows.length;i++) {
                    int colnum = rows[i];
                    if (r != null) {
                        c = r.getCell(colnum-1);
                        if (c != null) {
                            r.removeCell(c);
                        }
                    }
                }
            } else {
                int[] rows = doProcessRange(range);
                int startcol = rows[0];
                int endcol = rows[1];
                for (int i=startcol;i<=endcol;i++) {
                    if (r != null) {
                        c = r.getCell(i-1);
                        if (c != null) {
                            r.removeCell(c);
                        }
                    }
                }
            }
        }
        info.setExcelRowCount(Excel.getRowCount(sheet));
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("deleteColumns", e);
    }
  }

  private static short getHSSFColor(String value) {
    short index = -1;
    try {
      HSSFColor.getIndexHash();
      Class[] classes = HSSFColor.class.getClasses();
      HSSFColor o = null;
      for(int i = 0; i < classes.length; i++) {
        Class c = classes[i];
        String classname = c.getName();
        if(classname.contains("$" + value)) o = (HSSFColor) c.newInstance();
      }
      if(o != null) index = o.getIndex();
    }
    catch(Exception e){}
    return index;
  }


  public static short getBorderStyle(String style) {
    if(style.equalsIgnoreCase("NONE"))
      return 0;
    else if(style.equalsIgnoreCase("THIN"))
      return 1;
    else if(style.equalsIgnoreCase("MEDIUM"))
      return 2;
    else if(style.equalsIgnoreCase("DASHED"))
      return 3;
    else if(style.equalsIgnoreCase("HAIR"))
      return 4;
    else if(style.equalsIgnoreCase("THICK"))
      return 5;
    else if(style.equalsIgnoreCase("DOUBLE"))
      return 6;
    else if(style.equalsIgnoreCase("DOTTED"))
      return 7;
    else if(style.equalsIgnoreCase("MEDIUM_DASHED"))
      return 8;
    else if(style.equalsIgnoreCase("DASH_DOT"))
      return 9;
    else if(style.equalsIgnoreCase("MEDIUM_DASH_DOT"))
      return 10;
    else if(style.equalsIgnoreCase("DASH_DOT_DOT"))
      return 11;
    else if(style.equalsIgnoreCase("MEDIUM_DASH_DOT_DOT"))
      return 12;
    else if(style.equalsIgnoreCase("SLANTED_DASH_DOT"))
      return 13;
    else return 0;
  }

  private static void mergeFonts(Font srcFont, Font destFont) {
    if(!srcFont.equals(destFont)) {
        destFont.setBoldweight(srcFont.getBoldweight());
        destFont.setCharSet(srcFont.getCharSet());
        destFont.setColor(srcFont.getColor());
        destFont.setFontHeight(srcFont.getFontHeight());
        destFont.setFontName(srcFont.getFontName());
        destFont.setItalic(srcFont.getItalic());
        destFont.setStrikeout(srcFont.getStrikeout());
        destFont.setTypeOffset(srcFont.getTypeOffset());
        destFont.setUnderline(srcFont.getUnderline());
    }
  }

  private static void mergeCellStyles(CellStyle src, CellStyle dest)
  {
    dest.setAlignment(src.getAlignment());
    dest.setBorderBottom(src.getBorderBottom());
    dest.setBorderLeft(src.getBorderLeft());
    dest.setBorderRight(src.getBorderRight());
    dest.setBorderTop(src.getBorderTop());
    dest.setBottomBorderColor(src.getBottomBorderColor());
    dest.setDataFormat(src.getDataFormat());
    dest.setFillBackgroundColor(src.getFillBackgroundColor());
    dest.setFillForegroundColor(src.getFillForegroundColor());
    dest.setFillPattern(src.getFillPattern());
    dest.setHidden(src.getHidden());
    dest.setIndention(src.getIndention());
    dest.setLeftBorderColor(src.getLeftBorderColor());
    dest.setLocked(src.getLocked());
    dest.setRightBorderColor(src.getRightBorderColor());
    dest.setRotation(src.getRotation());
    dest.setTopBorderColor(src.getTopBorderColor());
    dest.setVerticalAlignment(src.getVerticalAlignment());
    dest.setWrapText(src.getWrapText());
  }

  private static Font findFont(Workbook book, Font f, Struct format)
  {
    short boldWeight = f.getBoldweight();
    short color = f.getColor();
    short fontHeight = f.getFontHeight();
    String name = f.getFontName();
    boolean italic = f.getItalic();
    boolean strikeout = f.getStrikeout();
    short typeOffset = f.getTypeOffset();
    byte underline = f.getUnderline();
    String value = null;

    if((value = (String) format.get("font")) != null){
      name = value;
    }
    if((value = (String) format.get("fontsize")) != null){
      value = value.trim();
      fontHeight = new Short(value);
      fontHeight *= 20;
    }
    if((value = (String) format.get("color")) != null){
        value = value.toUpperCase();
        color = getHSSFColor(value);
    }
    if((value = (String) format.get("italic")) != null) {
      if(value.equalsIgnoreCase("yes")) value = "true";
      if(value.equalsIgnoreCase("no")) value = "false";
      italic = Boolean.parseBoolean(value);
    }
    if((value = (String) format.get("strikeout")) != null) {
      if(value.equalsIgnoreCase("yes")) value = "true";
      if(value.equalsIgnoreCase("no")) value = "false";
      strikeout = Boolean.parseBoolean(value);
    }
    if((value = (String) format.get("bold")) != null) {
      if(value.equalsIgnoreCase("yes")) value = "true";
      if(value.equalsIgnoreCase("no")) value = "false";
      boldWeight = Cast._boolean(value) ? Font.BOLDWEIGHT_BOLD : Font.BOLDWEIGHT_NORMAL;
    }
    if((value = (String) format.get("underline")) != null) {
      if(value.equalsIgnoreCase("yes")) value = "true";
      if(value.equalsIgnoreCase("no")) value = "false";
      if(Boolean.parseBoolean(value)) underline = Font.U_SINGLE;
    }
    Font font = book.findFont(boldWeight, color, fontHeight, name, italic, strikeout, typeOffset, underline);
    if(font == null)
    {
      font = createFont(book);
      mergeFonts(f, font);
      return font;
    }
    else
      return font;
  }

  private static Font createFont(Workbook book)
  {
      short numfonts = (short) (book.getNumberOfFonts() - 1);
      if(numfonts > 3) numfonts++;
      Font font;
      if(numfonts == Short.MAX_VALUE)
      {
          font = book.getFontAt(numfonts);
      }
      else
          font = book.createFont();
      return font;
  }

  private static CellStyle getCellStyle(Workbook book, CellStyle origcellstyle, Struct format) {
    String value;
    CellStyle cellstyle = null;
    Object key = Arrays.asList(format, origcellstyle.getIndex());
    Map<Object,CellStyle> csbookmap = CELLSTYLESALLMAP.get(book);
      if(csbookmap!=null)
        cellstyle = csbookmap.get(key);
      else
        CELLSTYLESALLMAP.put(book, new HashMap<Object,CellStyle>());
    if(cellstyle==null)
    {
        cleanStyles(book);
        cellstyle  = book.createCellStyle();
        // none after an optimisation in cleanStyles, which left the key's style index out of date
        if (CELLSTYLESALLMAP.containsKey(book)) CELLSTYLESALLMAP.get(book).put(key, cellstyle);

        cellstyle.cloneStyleFrom(origcellstyle);

        short fontIndex = origcellstyle.getFontIndex();
        Font origfont = book.getFontAt(fontIndex);
        Font font = findFont(book,origfont,format);

        DataFormat dataformat = book.createDataFormat();
        if((value = (String) format.get("font")) != null){
          font.setFontName(value);
        }
        if((value = (String) format.get("fontsize")) != null){
          value = value.trim();
          font.setFontHeightInPoints(new Short(value));
        }
        if((value = (String) format.get("color")) != null){
            value = value.toUpperCase();
            short index = getHSSFColor(value);
            font.setColor(index);
        }
        if((value = (String) format.get("italic")) != null) {
          if(value.equalsIgnoreCase("yes")) value = "true";
          if(value.equalsIgnoreCase("no")) value = "false";
          font.setItalic(Cast._boolean(value));
        }
        if((value = (String) format.get("strikeout")) != null) {
          if(value.equalsIgnoreCase("yes")) value = "true";
          if(value.equalsIgnoreCase("no")) value = "false";
          font.setStrikeout(Cast._boolean(value));
        }
        if((value = (String) format.get("bold")) != null) {
          if(value.equalsIgnoreCase("yes")) value = "true";
          if(value.equalsIgnoreCase("no")) value = "false";
          if(Cast._boolean(value)) font.setBoldweight(Font.BOLDWEIGHT_BOLD);
          else font.setBoldweight(Font.BOLDWEIGHT_NORMAL);
        }
        if((value = (String) format.get("underline")) != null) {
          if(value.equalsIgnoreCase("yes")) value = "true";
          if(value.equalsIgnoreCase("no")) value = "false";
          if(Cast._boolean(value)) font.setUnderline(Font.U_SINGLE);
          else font.setUnderline(Font.U_NONE);
        }
        cellstyle.setFont(font);
        if((value = (String) format.get("bgcolor")) != null) {
            String bgcolor = value.toUpperCase();
            short index = getHSSFColor(bgcolor);
            cellstyle.setFillBackgroundColor(index);
            cellstyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
          }
          if((value = (String) format.get("fgcolor")) != null) {
            String fgcolor = value.toUpperCase();
            short index = getHSSFColor(fgcolor);
            cellstyle.setFillForegroundColor(index);
            cellstyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
          }
          if((value = (String) format.get("fillpattern")) != null) {
            value = value.toUpperCase();
            if(value.equalsIgnoreCase("SQUARES")) cellstyle.setFillPattern(HSSFCellStyle.SQUARES);
            else if(value.equalsIgnoreCase("NOFILL")) cellstyle.setFillPattern(HSSFCellStyle.NO_FILL);
            else if(value.equalsIgnoreCase("SOLID_FOREGROUND")) cellstyle.setFillPattern(HSSFCellStyle.SOLID_FOREGROUND);
            else if(value.equalsIgnoreCase("FINE_DOTS")) cellstyle.setFillPattern(HSSFCellStyle.FINE_DOTS);
            else if(value.equalsIgnoreCase("ALT_BARS")) cellstyle.setFillPattern(HSSFCellStyle.ALT_BARS);
            else if(value.equalsIgnoreCase("SPARSE_DOTS")) cellstyle.setFillPattern(HSSFCellStyle.SPARSE_DOTS);
            else if(value.equalsIgnoreCase("THICK_HORZ_BANDS")) cellstyle.setFillPattern(HSSFCellStyle.THICK_HORZ_BANDS);
            else if(value.equalsIgnoreCase("THICK_VERT_BANDS")) cellstyle.setFillPattern(HSSFCellStyle.THICK_VERT_BANDS);
            else if(value.equalsIgnoreCase("THICK_BACKWARD_DIAG")) cellstyle.setFillPattern(HSSFCellStyle.THICK_BACKWARD_DIAG);
            else if(value.equalsIgnoreCase("THICK_FORWARD_DIAG")) cellstyle.setFillPattern(HSSFCellStyle.THICK_FORWARD_DIAG);
            else if(value.equalsIgnoreCase("DIAMONDS")) cellstyle.setFillPattern(HSSFCellStyle.DIAMONDS);
            else if(value.equalsIgnoreCase("LESS_DOTS")) cellstyle.setFillPattern(HSSFCellStyle.LESS_DOTS);
            else if(value.equalsIgnoreCase("LEAST_DOTS")) cellstyle.setFillPattern(HSSFCellStyle.LEAST_DOTS);
            else if(value.equalsIgnoreCase("BIG_DOTS")) cellstyle.setFillPattern(HSSFCellStyle.BIG_SPOTS);
          }
          if((value = (String) format.get("leftborder")) != null) {
            value = value.toUpperCase();
            short borderval = getBorderStyle(value);
            cellstyle.setBorderLeft(borderval);
          }
          if((value = (String) format.get("rightborder")) != null) {
            short borderval = getBorderStyle(value);
            cellstyle.setBorderRight(borderval);
          }
          if((value = (String) format.get("topborder")) != null) {
            short borderval = getBorderStyle(value);
            cellstyle.setBorderTop(borderval);
          }
          if((value = (String) format.get("bottomborder")) != null) {
            short borderval = getBorderStyle(value);
            cellstyle.setBorderBottom(borderval);
          }
          if((value = (String) format.get("leftbordercolor")) != null) {
            value = value.toUpperCase();
            short index = getHSSFColor(value);
            cellstyle.setLeftBorderColor(index);
          }
          if((value = (String) format.get("rightbordercolor")) != null) {
            value = value.toUpperCase();
            short index = getHSSFColor(value);
            cellstyle.setRightBorderColor(index);
          }
          if((value = (String) format.get("topbordercolor")) != null) {
            value = value.toUpperCase();
            short index = getHSSFColor(value);
            cellstyle.setTopBorderColor(index);
          }
          if((value = (String) format.get("bottombordercolor")) != null) {
            value = value.toUpperCase();
            short index = getHSSFColor(value);
            cellstyle.setBottomBorderColor(index);
          }
          if((value = (String) format.get("rotation")) != null) {
            value = value.trim();
            try {
              cellstyle.setRotation(new Short(value));
            }catch (NumberFormatException e) {
              throw new InvalidValueException(value, "rotation");
            }
          }
          if((value = (String) format.get("dataformat")) != null) {
            value = value.trim();
            cellstyle.setDataFormat(dataformat.getFormat(value));
          }
          if((value = (String) format.get("indent")) != null) {
            value = value.trim();
            try {
              cellstyle.setIndention(new Short(value));
            } catch(NumberFormatException e) {
              throw new InvalidValueException(value, "indent");
            }
          }
          if((value = (String) format.get("hidden")) != null) {
            if(value.equalsIgnoreCase("yes")) value = "true";
            if(value.equalsIgnoreCase("no")) value = "false";
            cellstyle.setHidden(Cast._boolean(value));
          }
          if((value = (String) format.get("locked")) != null) {
            if(value.equalsIgnoreCase("yes")) value = "true";
            if(value.equalsIgnoreCase("no")) value = "false";
            cellstyle.setLocked(Cast._boolean(value));
          }
          if((value = (String) format.get("alignment")) != null) {
            value = value.toUpperCase();
            if(value.equalsIgnoreCase("LEFT")) cellstyle.setAlignment(CellStyle.ALIGN_LEFT);
            else if(value.equalsIgnoreCase("RIGHT")) cellstyle.setAlignment(CellStyle.ALIGN_RIGHT);
            else if(value.equalsIgnoreCase("CENTER")) cellstyle.setAlignment(CellStyle.ALIGN_CENTER);
            else if(value.equalsIgnoreCase("JUSTIFY")) cellstyle.setAlignment(CellStyle.ALIGN_JUSTIFY);
            else if(value.equalsIgnoreCase("GENERAL")) cellstyle.setAlignment(CellStyle.ALIGN_GENERAL);
            else if(value.equalsIgnoreCase("FILL")) cellstyle.setAlignment(CellStyle.ALIGN_FILL);
            else if(value.equalsIgnoreCase("CENTER_SELECTION")) cellstyle.setAlignment(CellStyle.ALIGN_CENTER_SELECTION);
          }
          if((value = (String) format.get("verticalalignment")) != null) {
            if(value.equalsIgnoreCase("VERTICAL_TOP")) cellstyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
            else if(value.equalsIgnoreCase("VERTICAL_BOTTOM")) cellstyle.setVerticalAlignment(CellStyle.VERTICAL_BOTTOM);
            else if(value.equalsIgnoreCase("VERTICAL_CENTER")) cellstyle.setVerticalAlignment(CellStyle.VERTICAL_CENTER);
            else if(value.equalsIgnoreCase("VERTICAL_JUSTIFY")) cellstyle.setVerticalAlignment(CellStyle.VERTICAL_JUSTIFY);
          }
          if((value = (String) format.get("textwrap")) != null) {
            if(value.equalsIgnoreCase("yes")) value = "true";
            if(value.equalsIgnoreCase("no")) value = "false";
            cellstyle.setWrapText(Cast._boolean(value));
          }

        return cellstyle;
    }
    return cellstyle;
  }

  public static void setColumnWidth(ExcelInfo info, int column, int width) {
    if(width < 0) { throw new SpreadsheetInvalidWidth(width); }
    else {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        sheet.setColumnWidth(column-1, width * 256);
    }
  }

  public static void setRowHeight(ExcelInfo info, int row, float heightInPoints) {
    if(row > 65535) {
        throw new SpreadsheetInvalidRowException(row);
    } else if(heightInPoints < 0) {
        throw new SpreadsheetInvalidHeight(heightInPoints);
    } else {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);

        Row hssfrow = sheet.getRow(row-1);
        if (hssfrow != null) {
            hssfrow.setHeightInPoints(heightInPoints);
        } else {
            hssfrow = sheet.createRow(row-1);
            hssfrow.setHeightInPoints(heightInPoints);
        }
    }
  }

  public static void formatCellRange(ExcelInfo info,Struct format,int startrow,int startcolumn,int endrow, int endcolumn) {
    format = asText(format);
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row row;
        Cell c;

        for(int i = startrow-1; i < endrow; i++) {
            row = sheet.getRow(i);
            if (row == null) row = sheet.createRow(i);

            for(int c1 = startcolumn-1; c1 < endcolumn; c1++) {
                c = row.getCell(c1);
                if (c == null) c = row.createCell(c1);
                CellStyle def = c.getCellStyle();
                CellStyle cellstyle = getCellStyle(book, def, format);
                c.setCellStyle(cellstyle);
            }
        }
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("formatCellRange", e);
    }
  }

  // A struct from a template holds Boolean and Double values; the readers here take text (YES, 12)
  private static Struct asText(Struct s) {
    Struct t = new Struct();
    for (Object o : s.entrySet()) {
      Map.Entry e = (Map.Entry) o;
      t.put(e.getKey(), e.getValue() instanceof Boolean || e.getValue() instanceof Number ? Cast._String(e.getValue()) : e.getValue());
    }
    return t;
  }

  // Optimises fonts and cell styles of an HSSF workbook that has reached the style limit; the cached
  // styles go, as the optimisation renumbers the styles
  private static void cleanStyles(Workbook book) {
    if ((book instanceof HSSFWorkbook) && (book.getNumCellStyles() >= book.getSpreadsheetVersion().getMaxCellStyles()
            || book.getNumCellStyles() < 0)) {
      try {
        HSSFOptimiser.optimiseFonts((HSSFWorkbook) book);
        HSSFOptimiser.optimiseCellStyles((HSSFWorkbook) book);
      } catch (Exception e) {}
      clearStyleMap(book);
    }
  }

  public static void formatCell(ExcelInfo info,Struct format,int row,int column) {
    format = asText(format);
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row hssfrow = sheet.getRow(row - 1);
        if (hssfrow == null)
            hssfrow = sheet.createRow(row - 1);
        Cell cell = hssfrow.getCell(column - 1);
        if (cell == null) {
            cell = hssfrow.createCell(column - 1);
        }
        CellStyle def = cell.getCellStyle();
        CellStyle cellstyle = getCellStyle(book, def, format);
        cell.setCellStyle(cellstyle);
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("formatCell", e);
    }
  }

  public static void formatRows(ExcelInfo info,Struct format,String range) {
    format = asText(format);
    String value;
    if((value = (String) format.get("size")) != null){
        value = value.trim();
    }
    if(range.contains(",")){
        Integer[] rows = doProcessList(range);
        for(int i=0;i<rows.length;i++) {
            int rownum = rows[i];
            formatRow(info, format,value,rownum);
        }
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        ArrayList<Integer> resizedColumns = new ArrayList<Integer>();
        Row row; int colnum;
        for (int i=0;i<rows.length; i++) {
            row = sheet.getRow(rows[i]-1);
            if (row != null) {
                Iterator<Cell> cellIterator = row.iterator();
                while (cellIterator.hasNext()) {
                    colnum = cellIterator.next().getColumnIndex();
                    if (!resizedColumns.contains(colnum)) {
                        sheet.autoSizeColumn(colnum, true);
                        resizedColumns.add(colnum);
                    }
                }
            }
        }
    } else {
        int[] v = doProcessRange(range);
        int start = v[0];
        int end = v[1];
        for (int i=start;i<=end;i++) {
            formatRow(info,format,value,i);
        }
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        ArrayList<Integer> resizedColumns = new ArrayList<Integer>();
        Row row; int colnum;
        for (int i=start;i<=end; i++) {
            row = sheet.getRow(i-1);
            if (row != null) {
                Iterator<Cell> cellIterator = row.iterator();
                while (cellIterator.hasNext()) {
                    colnum = cellIterator.next().getColumnIndex();
                    if (!resizedColumns.contains(colnum)) {
                        sheet.autoSizeColumn(colnum, true);
                        resizedColumns.add(colnum);
                    }
                }
            }
        }
    }
  }

  public static void formatColumns(ExcelInfo info,Struct format,String range) {
    format = asText(format);
    String value;
    if((value = (String) format.get("size")) != null){
        value = value.trim();
    }
    if(range.contains(",")){
        Integer[] columns = doProcessList(range);
        for(int i=0;i<columns.length;i++) {
            int colnum = columns[i];
            formatColumn(info,format,value,colnum);
        }
    } else {
        int[] v = doProcessRange(range);
        int start = v[0];
        int end = v[1];
        for (int i=start;i<=end;i++) {
            formatColumn(info,format,value,i);
        }
    }
  }

  public static void formatColumn(ExcelInfo info,Struct format,String size,int column) {
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row row;
        Cell cell;

        int start = sheet.getFirstRowNum();
        int last = sheet.getLastRowNum();
        CellStyle def;
        CellStyle cellstyle;
        boolean autosize = false;

        for(int i = start; i <= last; i++) {
            row = sheet.getRow(i);
            if(row != null) {
                if(size != null) row.setHeightInPoints(new Float(size) + 1);
                cell = row.getCell(column - 1);
                if(cell != null) {
                    if (!autosize) {
                        autosize = true;
                    }
                    def = cell.getCellStyle();
                    cellstyle = getCellStyle(book, def, format);
                    cell.setCellStyle(cellstyle);
                }
            }
        }
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("formatColumn", e);
    }
  }

  public static void formatColumn(ExcelInfo info,Struct format,int column) {
    format = asText(format);
    String value="";
    if((value = (String) format.get("size")) != null){
        value = value.trim();
    }
    Excel.formatColumn(info,format,value,column);
  }

  public static void formatRow(ExcelInfo info,Struct format,String size,int row) {
    CellStyle cellstyle = null;
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        CellStyle def;
        Row hssfrow = sheet.getRow(row-1);
        if (hssfrow != null) {
            if(size != null) hssfrow.setHeightInPoints(new Float(size) + 1);
            Iterator iter = hssfrow.iterator();
            while (iter.hasNext()) {
                Cell cell = (Cell)iter.next();
                def = cell.getCellStyle();
                cellstyle = getCellStyle(book, def, format);
                cell.setCellStyle(cellstyle);
            }
        }
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("formatRow", e);
    }
  }

  public static void formatRow(ExcelInfo info,Struct format,int row) {
    format = asText(format);
    String value="";
    if((value = (String) format.get("size")) != null){
        value = value.trim();
    }
    Excel.formatRow(info,format,value,row);
  }

  public static void setCellValue(ExcelInfo info, String value,int row,int column, String datatype) {
    try {
        final Workbook book = info.getWorkbook();
        CreationHelper createHelper = book.getCreationHelper();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row hssfrow = sheet.getRow(row-1);
        if (hssfrow == null)
            hssfrow = sheet.createRow(row-1);
        Cell c = hssfrow.getCell(column-1);
        CellStyle style = null;
        if(c!=null)
        {
            style = (c.getCellStyle()!=null)?c.getCellStyle():null;
            hssfrow.removeCell(c);
        }
        c = hssfrow.createCell(column-1);
        if(style!=null) c.setCellStyle(style);
        try {
           if(null== datatype){
                if(style != null && style.getDataFormatString().equalsIgnoreCase("@")) {
                    setCellStringValue(sheet, c, column, value, createHelper);
                }
                else{
                    double i = Double.parseDouble(value);
                    c.setCellType(Cell.CELL_TYPE_NUMERIC);
                    c.setCellValue(i);
                }
           }
           else{
            createDatatypeAwareCell(getParsedDatatypes(datatype, 1)[0],c,value,createHelper,book);
           }
        } catch (NumberFormatException e) {
            setCellStringValue(sheet, c, column, value, createHelper);
        }
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("setCellValue", e);
    }
  }

  private static void setCellStringValue(Sheet sheet, Cell c, int column, String value, CreationHelper createHelper){
      if (!value.equalsIgnoreCase("")) {
          c.setCellType(Cell.CELL_TYPE_STRING);
          RichTextString richText = createHelper.createRichTextString(value);
          c.setCellValue(richText);
          int colwidth = sheet.getColumnWidth(column-1);
          short len = (short)value.length();
          len = (short)(len * 8 / 0.05);
          if(colwidth < len) {
              //If string cell value is longer than column width,
              //Then expand column width accordingly
              sheet.setColumnWidth(column-1, len + 1);
          }
      } else {
          c.setCellType(Cell.CELL_TYPE_BLANK);
          c.setCellValue(createHelper.createRichTextString(""));
      }
  }

  public static String getCellValue(ExcelInfo info,int row,int column) {
    String retval = "";
    Workbook wb = info.getWorkbook();
    CreationHelper createHelper = wb.getCreationHelper();
    evaluator = createHelper.createFormulaEvaluator();
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row hssfrow = sheet.getRow(row-1);
        retval = getValueAt(hssfrow,column-1);
    } catch(Exception e) {
        throw new SpreadSheetFunctionException("getCellValue", e);
    }
    return retval;
  }

  public static void addFreezePane(ExcelInfo info, int col, int row, int leftcol, int toprow) {
    if(row < 0 || row > 65535) { throw new SpreadsheetInvalidRowException(row); }
    else if(toprow < 0 || toprow > 65535) { throw new SpreadsheetInvalidRowException(toprow); }
    else if(leftcol<col) { throw new FreezePaneInvalidColSplitParameter(leftcol, col); }
    else if(toprow<row) { throw new FreezePaneInvalidRowSplitParameter(toprow, row); }
    else {
        final Workbook wb = info.getWorkbook();
        final Sheet sheet = wb.getSheetAt(info.getExcelSheetNumber());
        sheet.createFreezePane(col, row, leftcol, toprow);
    }
  }

  public static void addSplitPane(ExcelInfo info, int col, int row, int leftcol, int toprow, String position) {
    final Workbook wb = info.getWorkbook();
    final int activepane;

    if(position.equalsIgnoreCase("upper_right")) activepane = HSSFSheet.PANE_UPPER_RIGHT;
    else if(position.equalsIgnoreCase("lower_left")) activepane = HSSFSheet.PANE_LOWER_LEFT;
    else if(position.equalsIgnoreCase("lower_right")) activepane = HSSFSheet.PANE_LOWER_RIGHT;
    else if(position.equalsIgnoreCase("upper_left")) activepane = HSSFSheet.PANE_UPPER_LEFT;
    else activepane = HSSFSheet.PANE_UPPER_LEFT;

    if(wb instanceof HSSFWorkbook) {
        final HSSFSheet sheet = (HSSFSheet) wb.getSheetAt(info.getExcelSheetNumber());
        sheet.createSplitPane(col, row, leftcol, toprow, activepane);
    } else {
        final XSSFSheet sheet = (XSSFSheet) wb.getSheetAt(info.getExcelSheetNumber());
        sheet.createSplitPane(col, row, leftcol, toprow, activepane);
    }
  }

  public static Comment createComment(Workbook wb, Drawing drawing, Struct comment) {
    comment = asText(comment);
    String value;
    if((value = (String)comment.get("comment")) != null) {
        String commentString = value;
        CreationHelper factory = wb.getCreationHelper();
        ClientAnchor anchor = factory.createClientAnchor();
        anchor.setDx1(0);
        anchor.setDx2(0);
        anchor.setDy1(0);
        anchor.setDy2(0);
        anchor.setCol1(4);
        anchor.setRow1(8);
        anchor.setCol2(6);
        anchor.setRow2(11);

        if(((value = (String) comment.get("anchor")) != null) && value.length()!=0){
            StringTokenizer stringTokenizer = new StringTokenizer(value, "\t\n,");
            int index=0,count = stringTokenizer.countTokens();
            if(count==4) {
                String[] c = new String[count];
                while (stringTokenizer.hasMoreElements()) {
                    c[index] = stringTokenizer.nextToken().trim();
                    index++;
                }
                int top = new Integer(c[0]);
                int left = new Integer(c[1]);
                int bottom = new Integer(c[2]);
                int right = new Integer(c[3]);
                anchor.setRow1(top);
                anchor.setCol1(left);
                anchor.setRow2(bottom);
                anchor.setCol2(right);
            }
        }

        Comment cellComment = drawing.createCellComment(anchor);
        if((value = (String)comment.get("author")) != null) {
            cellComment.setAuthor(value);
            commentString = value + ":\n " + commentString;
        }

        short numfonts = (short) (wb.getNumberOfFonts() - 1);
        
        if(numfonts>3) numfonts++;
        Font font;
        if(numfonts == Short.MAX_VALUE)
          font = wb.getFontAt(numfonts);
        else
          font = wb.createFont();

        if((value = (String) comment.get("font")) != null){
          font.setFontName(value);
        }
        if((value = (String) comment.get("size")) != null){
          value = value.trim();
          font.setFontHeightInPoints(new Short(value));
        }
        if((value = (String) comment.get("color")) != null){
            value = value.toUpperCase();
            short index = getHSSFColor(value);
            font.setColor(index);
        }
        if((value = (String) comment.get("italic")) != null) {
          if(value.equalsIgnoreCase("yes")) value = "true";
          if(value.equalsIgnoreCase("no")) value = "false";
          font.setItalic(Boolean.parseBoolean(value));
        }
        if((value = (String) comment.get("strikeout")) != null) {
          if(value.equalsIgnoreCase("yes")) value = "true";
          if(value.equalsIgnoreCase("no")) value = "false";
          font.setStrikeout(Boolean.parseBoolean(value));
        }
        if((value = (String) comment.get("bold")) != null) {
          if(value.equalsIgnoreCase("yes")) value = "true";
          if(value.equalsIgnoreCase("no")) value = "false";
          if(Boolean.parseBoolean(value)) font.setBoldweight(Font.BOLDWEIGHT_BOLD);
        }
        if((value = (String) comment.get("underline")) != null) {
          if(value.equalsIgnoreCase("yes")) value = "true";
          if(value.equalsIgnoreCase("no")) value = "false";
          if(Boolean.parseBoolean(value)) font.setUnderline(Font.U_SINGLE);
        }
        RichTextString richText = factory.createRichTextString(commentString);
        richText.applyFont(font);
        cellComment.setString(richText);
        if((value = (String)comment.get("visible")) != null) {
            if(value.equalsIgnoreCase("yes")) value = "true";
            if(value.equalsIgnoreCase("no")) value = "false";
            cellComment.setVisible(Boolean.parseBoolean(value));
        } else {
            cellComment.setVisible(false);
        }
        if (wb instanceof HSSFWorkbook) {
            HSSFComment hssfcomment = (HSSFComment) cellComment;
            if((value = (String)comment.get("fillcolor")) != null) {
                value = value.toUpperCase();
                try {
                    Field f = Color.class.getDeclaredField(value);
                    if(null != f) {
                        Color color = (Color)f.get(null);
                        hssfcomment.setFillColor(color.getRed(), color.getGreen(),  color.getBlue());
                    }
                } catch (Exception e) {}
            }
            if((value = (String)comment.get("horizontalalignment")) != null) {
                value = value.trim();
                value = value.toUpperCase();
                if (value.equalsIgnoreCase("LEFT")) {
                    hssfcomment.setHorizontalAlignment((short) 1);
                } else if (value.equalsIgnoreCase("CENTER")) {
                    hssfcomment.setHorizontalAlignment((short) 2);
                } else if (value.equalsIgnoreCase("RIGHT")) {
                    hssfcomment.setHorizontalAlignment((short) 3);
                } else if (value.equalsIgnoreCase("JUSTIFY")) {
                    hssfcomment.setHorizontalAlignment((short) 4);
                } else if (value.equalsIgnoreCase("DISTRIBUTED")) {
                    hssfcomment.setHorizontalAlignment((short) 7);
                }
            }
            if((value = (String)comment.get("verticalalignment")) != null) {
                value = value.trim();
                value = value.toUpperCase();
                if (value.equalsIgnoreCase("TOP")) {
                    hssfcomment.setVerticalAlignment((short) 1);
                } else if (value.equalsIgnoreCase("CENTER")) {
                    hssfcomment.setVerticalAlignment((short) 2);
                } else if (value.equalsIgnoreCase("BOTTOM")) {
                    hssfcomment.setVerticalAlignment((short) 3);
                } else if (value.equalsIgnoreCase("JUSTIFY")) {
                    hssfcomment.setVerticalAlignment((short) 4);
                } else if (value.equalsIgnoreCase("DISTRIBUTED")) {
                    hssfcomment.setVerticalAlignment((short) 7);
                }
            }
            if((value = (String)comment.get("linestyle")) != null) {
                value = value.trim();
                value = value.toUpperCase();
                if (value.equalsIgnoreCase("SOLID")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_SOLID);
                } else if (value.equalsIgnoreCase("DASHSYS")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_DASHSYS);
                } else if (value.equalsIgnoreCase("DOTSYS")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_DOTSYS);
                } else if (value.equalsIgnoreCase("DASHDOTSYS")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_DASHDOTSYS);
                } else if (value.equalsIgnoreCase("DASHDOTDOTSYS")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_DASHDOTDOTSYS);
                } else if (value.equalsIgnoreCase("DOTGEL")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_DOTGEL);
                } else if (value.equalsIgnoreCase("DASHGEL")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_DASHGEL);
                } else if (value.equalsIgnoreCase("LONGDASHGEL")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_LONGDASHGEL);
                } else if (value.equalsIgnoreCase("DASHDOTGEL")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_DASHDOTGEL);
                } else if (value.equalsIgnoreCase("LONGDASHDOTGEL")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_LONGDASHDOTGEL);
                } else if (value.equalsIgnoreCase("LONGDASHDOTDOTGEL")) {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_LONGDASHDOTDOTGEL);
                } else {
                    hssfcomment.setLineStyle(HSSFShape.LINESTYLE_NONE);
                }
            }
            if((value = (String)comment.get("linewidth")) != null) {
                value = value.trim();
                hssfcomment.setLineWidth(new Integer(value).intValue());
            }
            if((value = (String)comment.get("marginbottom")) != null) {
                value = value.trim();
                hssfcomment.setMarginBottom(new Integer(value).intValue());
            }
            if((value = (String)comment.get("margintop")) != null) {
                value = value.trim();
                hssfcomment.setMarginTop(new Integer(value).intValue());
            }
            if((value = (String)comment.get("marginleft")) != null) {
                value = value.trim();
                hssfcomment.setMarginLeft(new Integer(value).intValue());
            }
            if((value = (String)comment.get("marginright")) != null) {
                value = value.trim();
                hssfcomment.setMarginRight(new Integer(value).intValue());
            }
            if((value = (String)comment.get("nofill")) != null) {
                if(value.equalsIgnoreCase("yes")) value = "true";
                if(value.equalsIgnoreCase("no")) value = "false";
                hssfcomment.setNoFill(Boolean.parseBoolean(value));
            }
            if((value = (String)comment.get("linestylecolor")) != null) {
                value = value.toUpperCase();
                try {
                    Field f = Color.class.getDeclaredField(value);
                    if(null != f) {
                        Color color = (Color)f.get(null);
                        hssfcomment.setLineStyleColor(color.getRed(), color.getGreen(),  color.getBlue());
                    }
                } catch (Exception e) {}
            }
            return hssfcomment;
        } else {
            return cellComment;
        }
    } else {
        return null;
    }
  }

  public void setCellComment(ExcelInfo info,Struct comment,int row,int column){
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row hssfrow = sheet.getRow(row - 1);
        if (hssfrow == null)
            hssfrow = sheet.createRow(row - 1);
        Cell c = hssfrow.getCell(column - 1);
        if (c == null)
            c = hssfrow.createCell(column - 1);
        Drawing drawing = info.getDrawing();
        if (drawing == null) {
            drawing = sheet.createDrawingPatriarch();
            info.setDrawing(drawing);
        }
        Comment cellComment = createComment(book, drawing, comment);
        if (cellComment != null)
            c.setCellComment(cellComment);
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("setCellComment", e);
    }
  }

  public static ArrayList<Struct> getCellComment(ExcelInfo info) {
    ArrayList<Struct> comments = new ArrayList<Struct>();
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row hssfrow;
        Struct c;
        short firstcell, lastcell;
        int startrow = sheet.getFirstRowNum();
        int endrow = sheet.getLastRowNum();
        for(int i=startrow;i<=endrow;i++) {
            hssfrow = sheet.getRow(i);
            if (hssfrow != null) {
                firstcell = hssfrow.getFirstCellNum();
                lastcell = hssfrow.getLastCellNum();
                for(int j=firstcell;j<lastcell;j++) {
                    c = getCommentAt(hssfrow,j);
                    if (c != null) {
                        comments.add(c);
                    }
                }
            }
        }
        return comments;
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("getCellComment", e);
    }
  }

  public static Struct getCellComment(ExcelInfo info,int row,int column) {
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row hssfrow = sheet.getRow(row - 1);
        Struct c = getCommentAt(hssfrow,column - 1);
        if(c==null)
                c = new Struct();
        return c;
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("getCellComment", e);
    }
  }

  public void setCellFormula(ExcelInfo info,String formula,int row,int column) {
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row hssfrow = sheet.getRow(row - 1);
        if (hssfrow == null)
            hssfrow = sheet.createRow(row - 1);
        Cell c = hssfrow.getCell(column - 1);
        if (c == null)
            c = hssfrow.createCell(column - 1);
        c.setCellFormula(formula);
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("setCellFormula", e);
    }
  }

  public ArrayList<Struct> getCellFormula(ExcelInfo info) {
    ArrayList<Struct> formulas = new ArrayList<Struct>();
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row hssfrow;
        Struct c;
        short firstcell, lastcell;
        int startrow = sheet.getFirstRowNum();
        int endrow = sheet.getLastRowNum();
        for(int i=startrow;i<=endrow;i++) {
            hssfrow = sheet.getRow(i);
            if (hssfrow != null) {
                firstcell = hssfrow.getFirstCellNum();
                lastcell = hssfrow.getLastCellNum();
                for(int j=firstcell;j<lastcell;j++) {
                    String s = getFormulaAt(hssfrow,j);
                    if (!s.equalsIgnoreCase("")) {
                        c = new Struct();
                        c.put("FORMULA", s);
                        c.put("ROW", i + 1);
                        c.put("COLUMN", j + 1);
                        formulas.add(c);
                    }
                }
            }
        }
        return formulas;
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("getCellFormula", e);
    }
  }

  public String getCellFormula(ExcelInfo info,int row,int column) {
    String formula = "";
    try {
        final Workbook book = info.getWorkbook();
        final String sheetname = info.getExcelSheetName();
        final Sheet sheet = book.getSheet(sheetname);
        Row hssfrow = sheet.getRow(row - 1);
        if (hssfrow != null)
            formula = getFormulaAt(hssfrow,column - 1);
        return formula;
    } catch (Exception e) {
        throw new SpreadSheetFunctionException("getCellFormula", e);
    }
  }

  public ArrayList<String[]> readXLS(int sheetno, Integer[] rows, int excludeRow){
    ArrayList<String[]> excel = new ArrayList<String[]>();
    try{
        if (workbook.getNumberOfSheets()<= sheetno) {
            throw new ExcelInvalidSheetException(sheetno+1);
        }
        Sheet sheet = workbook.getSheetAt(sheetno);
        if (sheet != null) {
            excel = new ArrayList<String[]>();
            String[] values;
            for (int i=0; i<rows.length; i++) {
                int rownum = rows[i];
                if((rownum-1) != excludeRow) {
                    values = getValuesAt(sheet,rownum-1);
                    if (values != null) {
                        excel.add(values);
                    }
                }
            }
        }
        return excel;
    }
    catch (Exception e) {
        throw new ExcelProcessException("read", e);
    }
  }


    public static void writeCSVToExcel(String filename, String csv, String sheetname, String password, boolean update, Object autosize) {
        String linesep = System.getProperty("line.separator");
        String[] tokens = csv.split(linesep);
        ArrayList<String[]> values = new ArrayList<String[]>();
        for(int ii=0;ii<tokens.length;ii++) {
            String s = tokens[ii];
            String[] line = s.split(",");
            ArrayList<String> s1 = new ArrayList<String>();
            String temp;
            StringBuffer tempbuf;
            for(int i =0; i < line.length; i++) {
                tempbuf = new StringBuffer(line[i]);
                temp = tempbuf.toString();
                if((tempbuf.length() > 0) && tempbuf.charAt(0) == '\"') {
                    boolean found = tempbuf.length() > 1 && temp.endsWith("\"");
                    while(!found && i + 1 < line.length) {
                        String next = line[i+1];
                        tempbuf.append(",").append(next);
                        i++;
                        found = next.endsWith("\"");
                    }
                    temp = tempbuf.toString();
                    if(found) {
                        tempbuf.setCharAt(0, ' ');
                        int l = tempbuf.length();
                        tempbuf.setCharAt(l-1, ' ');
                        temp = tempbuf.toString();
                        temp = temp.replaceAll("\\s+$", "");
                        temp = temp.replaceAll("^\\s+", "");
                    }
                }
                s1.add(temp);
            }
            String[] row = new String[s1.size()];
            for(int i = 0; i < s1.size(); i++) {
                row[i] = s1.get(i);
            }
            values.add(row); // Add a row of values at a time
        }
        writeExcel(filename, values, sheetname, password, update, autosize);
    }

    public String populateCSV(ArrayList<String[]> values) {
        String csvString = "";
        ListIterator iter = values.listIterator();
        String linesep = System.getProperty("line.separator");
        String[] row;
        String val;
        while (iter.hasNext()) {
            row = (String[])iter.next();
            for (int index=0;index<row.length;index++) {
                val = row[index];
                if (val.contains(",")) {
                    val = "\"" + val + "\"";
                }
                if (index==0) {
                    csvString = csvString + val;
                } else {
                    csvString = csvString + "," + val;
                }
            }
            csvString = csvString + linesep;
        }
        return csvString;
    }


    public static void addImage( ExcelInfo info, byte[] image, String type, String anchorVal) {
        try {
            final String sheetname = info.getExcelSheetName();
            final Workbook book = info.getWorkbook();
            final Sheet s = book.getSheet(sheetname);
            int pictype;
            if(s!=null) {
                type = type.toUpperCase();

                if(type.equalsIgnoreCase("PNG")) pictype = Workbook.PICTURE_TYPE_PNG;
                else if(type.equalsIgnoreCase("JPG") || type.equalsIgnoreCase("JPEG")) pictype = Workbook.PICTURE_TYPE_JPEG;
                else if(type.equalsIgnoreCase("DIB")) pictype = Workbook.PICTURE_TYPE_DIB;
                else throw new UnSupportedPictureTypeException(type);

                int imgindex = book.addPicture(image, pictype);
                StringTokenizer stringTokenizer = new StringTokenizer(anchorVal, "\t\n,");
                int index=0,count = stringTokenizer.countTokens();
                String[] values = new String[count];
                while (stringTokenizer.hasMoreElements()) {
                    values[index] = stringTokenizer.nextToken().trim();
                    index++;
                }
                CreationHelper helper = book.getCreationHelper();
                Drawing drawing = info.getDrawing();
                if (drawing == null) {
                    try {
                        if (book instanceof HSSFWorkbook) {
                            HSSFSheet s1 = (HSSFSheet)s;
                            drawing = s1.getDrawingPatriarch();
                        } else {
                            XSSFSheet s1 = (XSSFSheet)s;
                            drawing = (Drawing) s1.getCTWorksheet().getDrawing();
                        }
                    } catch (Exception e) {
                        drawing = s.createDrawingPatriarch();
                    }
                    if (drawing == null) {
                        drawing = s.createDrawingPatriarch();
                    }
                }
                ClientAnchor anchor = helper.createClientAnchor();
                if(values.length==8 || values.length==4) {
                    int dx1,dy1,dx2,dy2;
                    short startcol,startrow,endcol,endrow;

                    if(values.length==8){
                        dx1 = new Integer(values[0]);
                        dy1 = new Integer(values[1]);
                        dx2 = new Integer(values[2]);
                        dy2 = new Integer(values[3]);
                        startrow = new Short(values[4]);
                        startcol = new Short(values[5]);
                        endrow = new Short(values[6]);
                        endcol = new Short(values[7]);
                    } else {
                        dx1 = 0; dy1 = 0; dx2 = 0; dy2 = 255;
                        startrow = new Short(values[0]);
                        startcol = new Short(values[1]);
                        endrow = new Short(values[2]);
                        endcol = new Short(values[3]);
                    }
                    startrow--; startcol--; endrow--; endcol--;
                    anchor.setCol1(startcol);
                    anchor.setCol2(endcol);
                    anchor.setDx1(dx1);
                    anchor.setDx2(dx2);
                    anchor.setDy1(dy1);
                    anchor.setDy2(dy2);
                    anchor.setRow1(startrow);
                    anchor.setRow2(endrow);
                    drawing.createPicture(anchor, imgindex);
                }
            }
        } catch (Exception e) {
            throw new SpreadSheetFunctionException("addImage", e);
        }
    }

    public static void addImage( ExcelInfo info, String image, String anchorVal) {
        FileInputStream picIn = null;
        byte[] picData = null;
        try {
            File picFile = VFSFileFactory.getFileObject(image);
            if(!picFile.exists()) {
                throw new java.io.FileNotFoundException(image);
            }
            long length = picFile.length();
            picData = new byte[(int)length];
            picIn = new FileInputStream(picFile);
            picIn.read(picData);
        } catch (Exception e) {
            throw new SpreadSheetFunctionException("addImage", e);
        } finally {
            if(picIn != null) {
                try {
                    picIn.close();
                } catch (Exception e) {}
            }
        }
        String temp = image.toUpperCase();
        int i = temp.lastIndexOf(".");
        Excel.addImage(info, picData, temp.substring(i+1, temp.length()), anchorVal);
    }

    public ArrayList<String[]> readXLS(int sheetno, String rowrange, int excludeRow){
        if (workbook.getNumberOfSheets()<= sheetno) {
            throw new ExcelInvalidSheetException(sheetno+1);
        }
        CreationHelper helper = workbook.getCreationHelper();
        evaluator = helper.createFormulaEvaluator();
        int endrow;
        if(rowrange.contains(",")){
            Integer[] rows = doProcessList(rowrange);
            return readXLS(sheetno, rows, excludeRow);
        } else {
            int[] rows = doProcessRange(rowrange);
            int startrow = rows[0];
            endrow = rows[1];
            ArrayList<String[]> excel = null;
            startrow--;
            try {
                Sheet sheet = workbook.getSheetAt(sheetno);
                if (sheet != null) {
                    excel = new ArrayList<String[]>();
                    String[] values;
                    for (int index=startrow; index<endrow; index++) {
                        if(index != excludeRow) {
                           values = getValuesAt(sheet,index);
                            if (values != null && values.length > 0) {
                                excel.add(values);
                            }
                        }
                    }
                }
                return excel;
            }
            catch (Exception e) {
                throw new ExcelProcessException("read", e);
            }
        }
    }




  public int getSheetIndex(String name) {
    int index = workbook.getSheetIndex(name);
    return index;
  }

  public ArrayList<String[]> readXLS(int sheetno, String rowrange, String colrange, int excludeRow) {
    int startrow = 0, endrow = 0;
    boolean processrowlist = false;
    Integer rows[] = new Integer[0];
    if (workbook.getNumberOfSheets()<= sheetno) {
      throw new ExcelInvalidSheetException(sheetno+1);
    }
    ArrayList<String[]> excel = new ArrayList<String[]>();
    CreationHelper helper = workbook.getCreationHelper();
    try {
        Sheet sheet = workbook.getSheetAt(sheetno);
        evaluator = helper.createFormulaEvaluator();
        if (sheet != null) {
            if(!rowrange.equalsIgnoreCase("")) {
                if(rowrange.contains(",")) {
                    rows = doProcessList(rowrange);
                    processrowlist = true;
                } else {
                    int[] rowstruct = doProcessRange(rowrange);
                    startrow = rowstruct[0] - 1;
                    endrow = rowstruct[1];
                }
            } else {
                startrow = sheet.getFirstRowNum();
                endrow = sheet.getLastRowNum() + 1;
            }
            if(colrange.contains(",")) {
                Integer[] cols = doProcessList(colrange);
                excel = new ArrayList<String[]>();
                String[] values;
                if(!processrowlist) {
                    for(int index=startrow;index<endrow;index++) {
                        if(index != excludeRow) {
                            values = getValuesAt(sheet,index,cols);
                            if (values != null) {
                                excel.add(values);
                            }
                        }
                    }
                } else {
                    for(int index=0;index<rows.length;index++) {
                        int rownum = rows[index];
                        if((rownum-1) != excludeRow) {
                            values = getValuesAt(sheet,rownum-1,cols);
                            if (values != null) {
                                excel.add(values);
                            }
                        }
                    }
                }
            } else {
                int[] v = doProcessRange(colrange);
                int startcol = v[0] - 1;
                int endcol = v[1];
                excel = new ArrayList<String[]>();
                String[] values;
                if(!processrowlist) {
                    for(int index=startrow;index<endrow;index++) {
                        if(index != excludeRow) {
                            values = getValuesAt(sheet,index,startcol,endcol);
                            if (values != null) {
                                excel.add(values);
                            }
                        }
                    }
                } else {
                    for(int index=0;index<rows.length;index++) {
                        int rownum = rows[index];
                        if((rownum-1) != excludeRow) {
                            values = getValuesAt(sheet,rownum-1,startcol,endcol);
                            if (values != null) {
                                excel.add(values);
                            }
                        }
                    }
                }
            }
        }
        return excel;
    } catch(Exception e) {
        if (e instanceof ApplicationException) {
            throw (ApplicationException)e;
        } else {
            throw new ExcelProcessException("read", e);
        }
    }
  }

  public ArrayList<String[]> readXLS(int sheetno, int excludeRow) {
    if(workbook.getNumberOfSheets() <= sheetno) {
      throw new ExcelInvalidSheetException(sheetno+1);
    }
    ArrayList<String[]> excel = new ArrayList<String[]>();
    try {
        Sheet sheet = workbook.getSheetAt(sheetno);
        CreationHelper helper = workbook.getCreationHelper();
        evaluator = helper.createFormulaEvaluator();
        if (sheet != null) {
            excel = new ArrayList<String[]>();
            int startrow = sheet.getFirstRowNum();
            int endrow = sheet.getLastRowNum();
            String[] values;
            for (int index=startrow; index<=endrow; index++) {
                if(index != excludeRow) {
                    values = getValuesAt(sheet,index);
                    if (values != null) {
                        excel.add(values);
                    }
                }
            }
        }
        return excel;
    }
    catch (Exception e) {
        throw new ExcelProcessException("read", e);
    }
  }

  public void writeExcel(String xlsfile,ExcelInfo i,int sheetno,String sheetname,String password, boolean update, boolean autosize) {
    i.setExcelSheetNumber(sheetno);
    i.setExcelSheetName(sheetname);
    writeExcel(xlsfile, i, password, update, autosize);
  }

  public static void writeExcel(String xlsfile, ExcelInfo i, String sheetname, String password, boolean update, Object autosize) {
    i.setExcelSheetName(sheetname);
    writeExcel(xlsfile, i, password, update, autosize);
  }

  public static void cloneCell(Cell src, Cell dest,CreationHelper helper,Map<CellStyle,CellStyle> styleCache) {
    Comment comment;
    try {
        comment = src.getCellComment();
    } catch(Exception e) {
        comment = null;
    }
    if(comment != null) {
        dest.setCellComment(comment);
    }

    Hyperlink link = src.getHyperlink();
    if(link != null) {
        dest.setHyperlink(link);
    }

    String formula;
    switch(src.getCellType()) {
        case Cell.CELL_TYPE_STRING:
            RichTextString text = src.getRichStringCellValue();
            dest.setCellValue(text);
            break;
        case Cell.CELL_TYPE_NUMERIC:
            if(DateUtil.isCellDateFormatted(src)) {
              double value = src.getNumericCellValue();
              if(isValidExcelDate(value)) {
                dest.setCellValue(src.getDateCellValue());
              }
              else {
               dest.setCellValue(value);
              }
              break;
            }
            else{
               dest.setCellValue(src.getNumericCellValue());
              }
            break;
        case Cell.CELL_TYPE_FORMULA:
            formula = null;
            formula = src.getCellFormula();
            if (formula != null) {
              dest.setCellFormula(formula);
            }
            break;
        case Cell.CELL_TYPE_BOOLEAN:
            dest.setCellValue(src.getBooleanCellValue());
            break;
        case Cell.CELL_TYPE_ERROR:
            dest.setCellErrorValue(src.getErrorCellValue());
            break;
        default:
            dest.setCellValue( helper.createRichTextString(""));
            break;
    }

    CellStyle srcstyle = src.getCellStyle();
    CellStyle deststyle = styleCache.get(srcstyle);
    if(null == deststyle){
        deststyle = dest.getSheet().getWorkbook().createCellStyle();
        deststyle.cloneStyleFrom(srcstyle);
        styleCache.put(srcstyle, deststyle);
    }
    dest.setCellStyle(deststyle);
  }

  // copy the given style into a new (dest) style
  public static void _cloneStyle(CellStyle srcstyle, CellStyle deststyle) {
    deststyle.setAlignment(srcstyle.getAlignment());
    deststyle.setBorderBottom(srcstyle.getBorderBottom());
    deststyle.setBorderLeft(srcstyle.getBorderLeft());
    deststyle.setBorderRight(srcstyle.getBorderRight());
    deststyle.setBorderTop(srcstyle.getBorderTop());
    deststyle.setBottomBorderColor(srcstyle.getBottomBorderColor());
    deststyle.setDataFormat(srcstyle.getDataFormat());
    deststyle.setFillForegroundColor(srcstyle.getFillForegroundColor());
    deststyle.setFillBackgroundColor(srcstyle.getFillBackgroundColor());
    deststyle.setFillPattern(srcstyle.getFillPattern());
    deststyle.setHidden(srcstyle.getHidden());
    deststyle.setIndention(srcstyle.getIndention());
    deststyle.setLeftBorderColor(srcstyle.getLeftBorderColor());
    deststyle.setLocked(srcstyle.getLocked());
    deststyle.setRightBorderColor(srcstyle.getRightBorderColor());
    deststyle.setRotation(srcstyle.getRotation());
    deststyle.setTopBorderColor(srcstyle.getTopBorderColor());
    deststyle.setVerticalAlignment(srcstyle.getVerticalAlignment());
    deststyle.setWrapText(srcstyle.getWrapText());
  }

  private static CellRangeAddress[] getMergedRegions(Sheet sheet) {
    int count = sheet.getNumMergedRegions();
    CellRangeAddress regions[] = new CellRangeAddress[count];
    for(int i = 0; i < count; i++) {
        if(sheet instanceof HSSFSheet) {
            regions[i] = ((HSSFSheet)sheet).getMergedRegion(i);
        } else {
            regions[i] = ((XSSFSheet)sheet).getMergedRegion(i);
        }
    }
    return regions;
  }

  private static void cloneSheet(Sheet src, Sheet dest, CreationHelper helper) {
        int first = src.getFirstRowNum();
        int last = src.getLastRowNum();
        Map<CellStyle,CellStyle> styleCache = new HashMap<CellStyle, CellStyle>();
        for(int j=first;j<=last;j++) {
            Row row = src.getRow(j);
            if(row != null) {
                Row newrow = dest.createRow(j);
                int cellcount = row.getLastCellNum();
                for(int i=0;i<cellcount;i++) {
                    Cell cell = row.getCell(i);
                    if(cell!=null) {
                        Cell newcell = newrow.createCell(cell.getColumnIndex(), cell.getCellType());
                        cloneCell(cell, newcell,helper,styleCache);
                    }
                }
            }
        }
        CellRangeAddress[] mergedRegions = getMergedRegions(src);
        for(int i = 0; i < mergedRegions.length; i++) {
            dest.addMergedRegion(mergedRegions[i]);
        }
        PaneInformation paneinfo = src.getPaneInformation();
        if(null != paneinfo){
            if(paneinfo.isFreezePane()){
                dest.createFreezePane(paneinfo.getVerticalSplitPosition(), paneinfo.getHorizontalSplitPosition(), paneinfo.getVerticalSplitLeftColumn(), paneinfo.getHorizontalSplitTopRow());
            }
            else{
                dest.createSplitPane(paneinfo.getVerticalSplitPosition(), paneinfo.getHorizontalSplitPosition(), paneinfo.getVerticalSplitLeftColumn(), paneinfo.getHorizontalSplitTopRow(), paneinfo.getActivePane());
            }
        }
        int columncount = getColumnCount(src);
        for(int i=0;i<columncount;i++) {
            int width = src.getColumnWidth(i);
            if(width > MAX_WIDTH) dest.setColumnWidth(i, MAX_WIDTH);
            else dest.setColumnWidth(i, width);
        }

        Footer f = src.getFooter();
        if(f!=null) {
            Footer destf = dest.getFooter();
            destf.setCenter(f.getCenter());
            destf.setLeft(f.getLeft());
            destf.setRight(f.getRight());
        }
        Header h = src.getHeader();
        if(h!=null) {
            Header desth = dest.getHeader();
            desth.setCenter(h.getCenter());
            desth.setLeft(h.getLeft());
            desth.setRight(h.getRight());
        }
  }

    public static void writeExcel(String xlsfile, ExcelInfo i, String password, boolean update, Object autosizeColumn) {
        Workbook book = i.getWorkbook();
        cleanStyles(book);
        clearStyleMap(book);
        String action = "write";
        if (book != null) {
            try {
                String sheetname = i.getExcelSheetName();
                int sheetnumber = i.getExcelSheetNumber();
                if (VFSFileFactory.getFileObject(xlsfile).exists() && update) {
                    action = "update";
                    InputStream inp = null;
                    Workbook wb;
                    try {
                        inp = VFSFileFactory.getInputStream(xlsfile);
                        wb = WorkbookFactory.create(inp);
                    } catch (IOException ex) {
                        throw new ExcelProcessException(action, ex);
                    } finally {
                        if (inp != null) {
                            try {
                                inp.close();
                            } catch (Exception e) {}
                        }
                    }
                    Sheet newsheet = wb.createSheet(sheetname);
                    CreationHelper helper = wb.getCreationHelper();
                    if (!isPasswordNull(password)) {
                        // sheet protection is only applied to HSSF workbooks
                        if (wb instanceof HSSFWorkbook) {
                            ((HSSFSheet) newsheet).protectSheet(password);
                        }
                    }
                    Sheet sheet = book.getSheetAt(i.getExcelSheetNumber());
                    if (sheet != null) {
                        cloneSheet(sheet, newsheet,helper);
                    }
                    OutputStream out = null;
                    try {
                        out = VFSFileFactory.getOutputStream(xlsfile);
                        wb.write(out);
                    } catch (IOException e) {
                        throw new ExcelProcessException(action, e);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                } else {
                    OutputStream out = null;
                    try {
                        if (!book.getSheetName(sheetnumber).equalsIgnoreCase(sheetname)) {
                            book.setSheetName(sheetnumber, sheetname);
                        }
                        Sheet sheet = book.getSheet(sheetname);
                        if (autosizeColumn!=null) {
                            autoResize(i, autosizeColumn);
                        }
                        if (!isPasswordNull(password)) {
                            // sheet protection is only applied to HSSF workbooks
                            if (book instanceof HSSFWorkbook) {
                                ((HSSFSheet) sheet).protectSheet(password);
                            }
                        }
                        out = VFSFileFactory.getOutputStream(xlsfile);
                        book.write(out);
                    } catch (IOException e) {
                        throw new ExcelProcessException(action, e);
                    } finally {
                        if (out != null) {
                            try {
                                out.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            } catch (Exception e) {
                throw new ExcelProcessException(action, e);
            }
            writeDocSummary(xlsfile, i);
        }
    }

    private static void clearStyleMap(Workbook book){
        synchronized (CELLSTYLESMAP) {
            CELLSTYLESMAP.remove(book);
        }
        CELLSTYLESALLMAP.remove(book);
    } 

    private static boolean isPasswordNull(String password) {
        return password == null || password.length() == 0;
    }

    public static void writeExcel(String xlsfile, ArrayList<String[]> excelvar, String sheetname, String password, boolean update, Object autosizeColumn) {
        InputStream inp = null;
        FileOutputStream out = null;
        String action = "write";
        if(update) action = "update";
        try {
            Workbook wb = null;
            if (VFSFileFactory.getFileObject(xlsfile).exists() && update) {
                inp = VFSFileFactory.getInputStream(xlsfile);
                wb = WorkbookFactory.create(inp);
            } else {
                if (xlsfile.endsWith(".xls"))
                  wb = new HSSFWorkbook();
                else
                  wb = new XSSFWorkbook();
            }
            CreationHelper helper = wb.getCreationHelper();
            Sheet s = null;
            if(wb!=null) {
                s = wb.createSheet(sheetname);
            }
            if (!isPasswordNull(password)) {
                if (wb instanceof HSSFWorkbook) {
                    ((HSSFSheet) s).protectSheet(password);
                }
            }
            Row r = null;
            Cell c = null;
            String[] row;
            String value;
            ListIterator iter = excelvar.listIterator();
            int start = 0;
            while (iter.hasNext()) {
                r = s.createRow(start);
                row = (String[])iter.next();
                float columnwidth=0;
                for (int index=0;index<row.length;index++) {
                    c = r.createCell(index);
                    value = row[index];
                    try {
                        double i = Double.parseDouble(value);
                        c.setCellType(Cell.CELL_TYPE_NUMERIC);
                        c.setCellValue(i);
                    } catch (NumberFormatException e) {
                        if(!value.equalsIgnoreCase("")) {
                            c.setCellType(Cell.CELL_TYPE_STRING);
                            RichTextString richText = helper.createRichTextString(value);
                            c.setCellValue(richText);
                            int colwidth = s.getColumnWidth(index);
                            short len = (short)value.length();
                            len = (short)(len * 8 / 0.05);
                            if(colwidth < len) s.setColumnWidth(index, len+1);
                            //Autofit by width multiplier
                        } else {
                            c.setCellType(Cell.CELL_TYPE_BLANK);
                            c.setCellValue(helper.createRichTextString(""));
                        }
                    }
                }
                start++;
            }
            out = (FileOutputStream) VFSFileFactory.getOutputStream(xlsfile);
            if(autosizeColumn!=null) Excel.autoResize(s,false,null, autosizeColumn);
            wb.write(out);
            Excel.writeDocSummary(xlsfile, null);
        }
        catch (Exception e) {
            throw new ExcelProcessException(action, e);
        }
        finally {
            if(inp != null) {
                try {
                    inp.close();
                }
                catch (Exception e) {}
            }
            if(out != null) {
                try {
                    out.flush();
                    out.close();
                }
                catch (Exception e) {}
            }
        }
    }

  private static void writeDocSummary(String xlsfile, ExcelInfo i) {
    File poifile = VFSFileFactory.getFileObject(xlsfile);
    Workbook newbook = null;
    InputStream is = null;
    try {
        is = VFSFileFactory.getInputStream(poifile);
        newbook = WorkbookFactory.create(is);
    } catch (Exception e) {
    } finally {
        if (is != null) {
            try {
                is.close();
            } catch (Exception ex) {}
        }
    }
    if(newbook!=null) {
        if(newbook instanceof HSSFWorkbook) {
            Excel.writeOLE2Summary(poifile, i);
        } else if(newbook instanceof XSSFWorkbook) {
            Excel.writeXMLSummary(poifile, i);
        }
    }
  }

  public ArrayList<String[]> readXLS(String xlsfile, int sheetno, int row) {
    ArrayList<String[]> excel = new ArrayList<String[]>();
    InputStream inp = null;
    try {
        inp = VFSFileFactory.getInputStream(xlsfile);
        Workbook wb = WorkbookFactory.create(inp);
        if (wb.getNumberOfSheets()<= sheetno) {
          throw new ExcelInvalidSheetException(sheetno+1);
        }
        if (wb instanceof HSSFWorkbook && ((HSSFWorkbook) wb).isWriteProtected()) {
            throw new ExcelLockedSheetException();
        }
        Sheet sheet = wb.getSheetAt(sheetno);
        if (sheet != null) {
            excel = new ArrayList<String[]>();
            String[] values = getValuesAt(sheet,row);
            if (values != null) {
                excel.add(values);
            }
        }
    }
    catch (Exception e) {
        throw new ExcelProcessException("read", e);
    }
    finally {
        if (inp != null) {
            try {
                inp.close();
            }
            catch (Exception e) {}
        }
    }
    return excel;
  }

  public static int[] doProcessRange(String range) {
    int[] values = new int[2];
    try {
        if(range.contains("-")) {
            int dot = range.indexOf("-");
            values[0] = new Integer(range.substring(0,dot));
            if(range.length() >= 3) {
                values[1] = new Integer(range.substring(dot+1, range.length()));
            }
        } else {
            values[0] = new Integer(range);
            values[1] = values[0];
        }
        return values;
    } catch (NumberFormatException e) {
        throw new InvalidRangeException(range);
    }
  }

  public static Integer[] doProcessList(String list) {
    ArrayList<Integer> rangeval = null;
    try {
        StringTokenizer stringTokenizer = new StringTokenizer(list, "\t\n,");
        rangeval = new ArrayList<Integer>();
        String token;
        while (stringTokenizer.hasMoreElements()) {
            token = stringTokenizer.nextToken().trim();
            if(token.contains("-")) {
                int[] v = doProcessRange(token);
                int startrow = v[0];
                int endrow = v[1];
                for(int j=startrow;j<=endrow;j++) {
                    rangeval.add(new Integer(j));
                }
            } else {
                rangeval.add(new Integer(token));
            }
        }
    } catch (NumberFormatException e) {
        throw new InvalidRangeException(list);
    }
    Integer[] retval = new Integer[rangeval.size()];
    for(int i=0;i<rangeval.size();i++) {
        retval[i] = rangeval.get(i);
    }
    return retval;
  }
    public void setAutofilter(String autofilter){
        this.autofilter = autofilter;
    }

    public String getAutofilter(){
        return this.autofilter;
    }

  public static class ExcelReadException extends ApplicationException {
    public ExcelReadException(Throwable cause) {
      super(cause);
    }
  }

  public static class InvalidValueException extends ApplicationException {
    public String value;
    public String format;

    public InvalidValueException(String value, String format) {
      this.value = value;
      this.format = format;
    }
  }

  public static class ExcelInvalidCellValue extends ApplicationException {

    public ExcelInvalidCellValue(){ }
  }

  public static class ExcelInvalidArgumentException extends ApplicationException {
    public int cellnum;

    public ExcelInvalidArgumentException(int cellnum) {
      this.cellnum = cellnum;
    }
  }

  public static class ExcelInvalidArgumentRowException extends ApplicationException {
    public ExcelInvalidArgumentRowException(Throwable cause){
        super(cause);
    }
  }

  public static class InvalidColumnSpecifiedException extends ApplicationException {
    public int column;

    public InvalidColumnSpecifiedException(int column) {
      this.column = column;
    }
  }

  public static class InvalidRowSpecifiedException extends ApplicationException {
    public int row;

    public InvalidRowSpecifiedException(int row) {
      this.row = row;
    }
  }

  public static class ExcelLockedSheetException extends ApplicationException { }

  public static class ExcelInvalidSheetNameException extends ApplicationException {
    public String sheetname;

    public ExcelInvalidSheetNameException(String sheet) {
      sheetname = sheet;
    }
  }

  public static class ExcelInvalidSheetException extends ApplicationException {
    public int sheetno;

    public ExcelInvalidSheetException(int sheetno) {
      this.sheetno = sheetno;
    }
  }

  public static class InvalidRangeException extends ApplicationException {
    public String range;

    public InvalidRangeException(String range) {
      this.range = range;
    }
  }

  public static class SpreadsheetInvalidHeight extends ApplicationException {
    public float height;

    public SpreadsheetInvalidHeight(float height) {
      this.height = height;
    }
  }

  public static class SpreadsheetInvalidWidth extends ApplicationException {
    public int width;

    public SpreadsheetInvalidWidth(int width) {
      this.width = width;
    }
  }

  public static class SpreadsheetInvalidRowException extends ApplicationException {
    public int row;

    public SpreadsheetInvalidRowException(int row) {
      this.row = row;
    }
  }

  public static class FreezePaneInvalidColSplitParameter extends ApplicationException {
    public int leftcol;
    public int col;

    public FreezePaneInvalidColSplitParameter(int leftcol, int col) {
      this.leftcol = leftcol;
      this.col = col;
    }
  }

  public static class FreezePaneInvalidRowSplitParameter extends ApplicationException {
    public int toprow;
    public int row;

    public FreezePaneInvalidRowSplitParameter(int toprow, int row) {
      this.toprow = toprow;
      this.row = row;
    }
  }

  public static class SpreadSheetLastSheetException extends ApplicationException { }

  public static class SpreadSheetInvalidSheetNameException extends ApplicationException {
    public String name;

    public SpreadSheetInvalidSheetNameException(String name) {
      this.name = name;
    }
  }

  public static class MergeCellsInvalidValueException extends ApplicationException {
    public int from, to;

    public MergeCellsInvalidValueException(int from, int to) {
      this.from = from;
      this.to = to;
    }
  }

  public static class SpreadSheetFunctionException extends ApplicationException {
    public String function;

    SpreadSheetFunctionException(String function, Throwable ex) {
      super(ex);
      this.function = function;
    }
  }
  public static class UnSupportedPictureTypeException extends ApplicationException {
    public String name;
    public UnSupportedPictureTypeException(String name){
        this.name=name;
    }
  }

  public static class ExcelInvalidDatatypeColNumberException extends ApplicationException {
    public String col;
    public ExcelInvalidDatatypeColNumberException(String col){
        this.col=col;
    }
  }

  public static class ExcelInvalidDatatypeException extends ApplicationException {
    public String dt;
    public String values = "";
    public ExcelInvalidDatatypeException(String dt){
        this.dt=dt;
        for(String type : DATATYPESTRINGMAPPER.keySet()){
                values+=type+",";
        }
        values = values.substring(0,values.length()-1);
    }
  }

  public static class ExcelInvalidDatatypevalueException extends ApplicationException {
    public String dt;
    public String values = "";
    public ExcelInvalidDatatypevalueException(String dt){
        this.dt=dt;
    }
  }


  public static class ExcelInvalidDatatypeTypeException extends ApplicationException {
    public ExcelInvalidDatatypeTypeException(){
    }
  }

    public static class ExcelNoColumnDatatypeException extends ApplicationException {
        public String dt;
        public String values = "";
        public ExcelNoColumnDatatypeException(String dt){
            this.dt=dt;
        }
    }
    
    public static class ExcelInvalidBreaksException extends ApplicationException {
        public String val;
        public ExcelInvalidBreaksException(String val){
            this.val=val;
        }
    }    

  public static class ExcelInvalidDatatypeRangeNumberException extends ApplicationException {
    public String val;
    public ExcelInvalidDatatypeRangeNumberException(String val){
        this.val=val;
    }
  }

  public static class InvalidExcelFormatException extends ApplicationException { }
}
