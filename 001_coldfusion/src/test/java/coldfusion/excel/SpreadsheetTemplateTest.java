package coldfusion.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import coldfusion.license.LicenseServiceImpl;
import coldfusion.monitor.MonitoringServiceImpl;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.runtime.CFPage;
import coldfusion.runtime.TemplatePage;
import coldfusion.server.ServiceFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Spreadsheets from a template, their bytes opened here with POI. */
public class SpreadsheetTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @After
    public void tearDown() {
        ServiceFactory.setLicenseService(null);
        RequestMonitorData.teardown();
        RequestMonitorEventProcessor.load(null);
    }

    private String run(String cfml) throws Exception {
        File f = dir.newFile();
        Files.write(f.toPath(), cfml.getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        return response.getContentAsString();
    }

    @Test
    public void spreadsheetFunctionsFromATemplate() throws Exception {
        File png = dir.newFile("red.png");
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        String out = run("<cfloop list='false,true' index='x'><cfset s=SpreadsheetNew('x',x)>"
                + "<cfset SpreadsheetAddRow(s,'abc,12,01/05/2012')><cfset SpreadsheetAddRows(s,['1,2',3])>"
                + "<cfset SpreadsheetAddColumn(s,'c1,c2',1,5,false)><cfset SpreadsheetSetCellValue(s,'7',6,1)>"
                + "<cfset SpreadsheetSetCellFormula(s,'B1*2',6,2)><cfset SpreadsheetSetCellComment(s,{comment='hi'},1,1)>"
                + "<cfset SpreadsheetFormatCell(s,{bold=true,fgcolor='red'},1,1)><cfset SpreadsheetFormatRow(s,{italic=true},2)>"
                + "<cfset SpreadsheetFormatRows(s,{fontsize=14},'3-4')><cfset SpreadsheetFormatColumn(s,{alignment='center'},2)>"
                + "<cfset SpreadsheetFormatColumns(s,{underline=true},'3-4')><cfset SpreadsheetFormatCellRange(s,{color='blue'},3,1,4,2)>"
                + "<cfset SpreadsheetMergeCells(s,7,8,1,2)><cfset SpreadsheetAddImage(s,'" + png + "','10,1,12,3')>"
                + "<cfset SpreadsheetAddFreezePane(s,1,1)><cfset SpreadsheetSetHeader(s,'L','C','R')>"
                + "<cfset SpreadsheetSetFooter(s,'fl','fc','fr')><cfset SpreadsheetSetColumnWidth(s,1,30)>"
                + "<cfset SpreadsheetSetRowHeight(s,1,40)><cfset SpreadsheetAddInfo(s,{author='Ann'})>"
                + "<cfset SpreadsheetCreateSheet(s,'two')><cfset SpreadsheetSetActiveSheet(s,'two')>"
                + "<cfset SpreadsheetAddRow(s,'a,b,c,d')><cfset SpreadsheetShiftColumns(s,3,4,1)><cfset SpreadsheetDeleteColumn(s,1)>"
                + "<cfset SpreadsheetAddRows(s,[['r2','r3'],['r4']])><cfset SpreadsheetShiftRows(s,3,4,1)><cfset SpreadsheetDeleteRow(s,2)>"
                + "<cfset SpreadsheetAddSplitPane(s,1000,2000,1,1)><cfset SpreadsheetCreateSheet(s)><cfset SpreadsheetRemoveSheet(s,'Sheet2')>"
                + "<cfset SpreadsheetSetActiveSheetNumber(s,1)><cfset i=SpreadsheetInfo(s)><cfoutput>"
                + "#SpreadsheetGetCellValue(s,1,2)#|#SpreadsheetGetCellValue(s,3,1)#|#SpreadsheetGetCellValue(s,2,5)#"
                + "|#SpreadsheetGetCellFormula(s,6,2)#|#SpreadsheetGetCellComment(s,1,1).comment#|#i.sheets#|#i.sheetnames#"
                + "|#IsSpreadsheetObject(s)#|#ToBase64(SpreadsheetReadBinary(s))#;</cfoutput></cfloop>");
        String[] parts = out.split(";");
        for (int k = 0; k < 2; k++) {
            String[] p = parts[k].split("\\|");
            assertEquals("12|3|c2|B1*2|hi|2|x,two|YES", String.join("|", java.util.Arrays.copyOf(p, 8)));
            Workbook book = WorkbookFactory.create(new ByteArrayInputStream(Base64.getDecoder().decode(p[8])));
            assertEquals(k == 1, !(book instanceof HSSFWorkbook));
            Sheet sheet = book.getSheetAt(0);
            Cell a1 = sheet.getRow(0).getCell(0);
            assertEquals("abc 12.0 2012-01-05", a1.getStringCellValue() + " " + sheet.getRow(0).getCell(1).getNumericCellValue()
                    + " " + new SimpleDateFormat("yyyy-MM-dd").format(sheet.getRow(0).getCell(2).getDateCellValue()));
            CellStyle style = a1.getCellStyle();
            assertTrue(book.getFontAt(style.getFontIndex()).getBoldweight() == 700);
            assertEquals(IndexedColors.RED.getIndex(), style.getFillForegroundColor());
            assertTrue(book.getFontAt(sheet.getRow(1).getCell(0).getCellStyle().getFontIndex()).getItalic());
            assertEquals(14, book.getFontAt(sheet.getRow(2).getCell(0).getCellStyle().getFontIndex()).getFontHeightInPoints());
            assertEquals(CellStyle.ALIGN_CENTER, sheet.getRow(0).getCell(1).getCellStyle().getAlignment());
            assertEquals("hi", a1.getCellComment().getString().getString());
            assertEquals("B1*2", sheet.getRow(5).getCell(1).getCellFormula());
            assertEquals("A7:B8", sheet.getMergedRegion(0).formatAsString());
            assertEquals(1, book.getAllPictures().size());
            assertEquals("C fl 7680 40.0", sheet.getHeader().getCenter() + " " + sheet.getFooter().getLeft() + " "
                    + sheet.getColumnWidth(0) + " " + sheet.getRow(0).getHeightInPoints());
            assertTrue(sheet.getPaneInformation().isFreezePane());
            Sheet two = book.getSheet("two");
            assertEquals("null b null c d|null|r3 r4", two.getRow(0).getCell(0) + " " + two.getRow(0).getCell(1) + " "
                    + two.getRow(0).getCell(2) + " " + two.getRow(0).getCell(3) + " " + two.getRow(0).getCell(4) + "|"
                    + two.getRow(1) + "|" + two.getRow(3).getCell(0) + " " + two.getRow(4).getCell(0));
            assertFalse(two.getPaneInformation().isFreezePane());
        }
    }

    /** Reading and writing files (the functions and cfspreadsheet) is refused: no licence ships, so the server runs as Standard. */
    @Test
    public void readAndWriteAreRefusedByTheLicence() throws Exception {
        File xls = dir.newFile("made.xls");
        try (Workbook book = new HSSFWorkbook(); FileOutputStream os = new FileOutputStream(xls)) {
            book.createSheet("s").createRow(0).createCell(0).setCellValue("v");
            book.write(os);
        }
        File out = new File(dir.getRoot(), "out.xls");
        String cfml = "<cfoutput>#IsSpreadsheetFile('" + xls + "')#,#IsSpreadsheetFile('" + out + "')#</cfoutput>"
                + "<cftry><cfset SpreadsheetRead('" + xls + "')><cfcatch><cfoutput>|#cfcatch.message#</cfoutput></cfcatch></cftry>"
                + "<cftry><cfset SpreadsheetWrite(SpreadsheetNew(true),'" + out + "',true)><cfcatch><cfoutput>|#cfcatch.message#</cfoutput>"
                + "</cfcatch></cftry><cfset s=SpreadsheetNew()><cfloop list='read,write,update' index='a'><cftry><cfspreadsheet action='#a#'"
                + " src='" + xls + "' filename='" + out + "' name='s' overwrite='true'><cfcatch><cfoutput>|#cfcatch.message#</cfoutput>"
                + "</cfcatch></cftry></cfloop>";
        String refused = "|The feature cfSpreadSheet is not available in the Standard edition, the edition of the installed licence.";
        String all = "YES,NO" + refused + refused + refused + refused + refused;
        assertEquals(all, run(cfml));
        ServiceFactory.setLicenseService(new LicenseServiceImpl());
        assertEquals(all, run(cfml));
        assertFalse(out.exists());
    }

    /**
     * Formula and comment positions count from 1 both ways; a comment's anchor is top,left,bottom,right; the rows
     * of a query go in at the given row and column.
     */
    @Test
    public void positionsOfFormulasAndComments() throws Exception {
        String out = run("<cfset s=SpreadsheetNew()><cfset SpreadsheetSetCellFormula(s,'1+1',2,3)>"
                + "<cfset SpreadsheetSetCellComment(s,{comment='c',anchor='1,4,3,6'},2,3)><cfset f=SpreadsheetGetCellFormula(s)[1]>"
                + "<cfset SpreadsheetAddRows(s,QueryNew('a,b','varchar,integer',[{a='x',b=1},{a='y',b=2}]),4,2)>"
                + "<cfset c=SpreadsheetGetCellComment(s)[1]><cfoutput>#f.row#,#f.column#,#c.row#,#c.column#,"
                + "#SpreadsheetGetCellValue(s,4,2)##SpreadsheetGetCellValue(s,5,3)#,"
                + "#SpreadsheetGetCellFormula(s,f.row,f.column)#,#ToBase64(SpreadsheetReadBinary(s))#</cfoutput>");
        assertEquals("2,3,2,3,x2,1+1,", out.substring(0, out.lastIndexOf(',') + 1));
        Workbook book = WorkbookFactory.create(new ByteArrayInputStream(Base64.getDecoder().decode(out.substring(out.lastIndexOf(',') + 1))));
        ClientAnchor anchor = book.getSheetAt(0).getRow(1).getCell(2).getCellComment().getClientAnchor();
        assertEquals("1,4,3,6", anchor.getRow1() + "," + anchor.getCol1() + "," + anchor.getRow2() + "," + anchor.getCol2());
    }

    /** A sheet name the spreadsheet lacks is named in the error. */
    @Test
    public void aMissingSheetIsNamed() throws Exception {
        assertEquals("The spreadsheet has no sheet named Nope.", run("<cftry><cfset SpreadsheetSetActiveSheet(SpreadsheetNew(), 'Nope')>"
                + "<cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>"));
    }

    /** SpreadsheetAddRow's third argument is the row the values go in; the rows below move down. */
    @Test
    public void addRowAtItsRow() throws Exception {
        assertEquals("apple,kiwi,pear,9", run("<cfset s=SpreadsheetNew()><cfset SpreadsheetAddRow(s,'apple,1')><cfset SpreadsheetAddRow(s,'pear,2')>"
                + "<cfset SpreadsheetAddRow(s,'kiwi,9',2)><cfoutput>#SpreadsheetGetCellValue(s,1,1)#,#SpreadsheetGetCellValue(s,2,1)#,"
                + "#SpreadsheetGetCellValue(s,3,1)#,#SpreadsheetGetCellValue(s,2,2)#</cfoutput>"));
    }

    /** Formatting a row keeps each cell's own number format; a date after a text cell stays a date. */
    @Test
    public void formatRowKeepsEachCellsNumberFormat() throws Exception {
        assertEquals("abc,01/05/2012", run("<cfset s=SpreadsheetNew()><cfset SpreadsheetAddRow(s,'abc,01/05/2012')>"
                + "<cfset SpreadsheetFormatRow(s,{italic=true},1)><cfoutput>#SpreadsheetGetCellValue(s,1,1)#,"
                + "#SpreadsheetGetCellValue(s,1,2)#</cfoutput>"));
    }

    /**
     * Formatting goes on past the 4000 cell styles of an xls: the styles are optimised in the middle of formatting
     * the row, and each cell keeps its own font with the new format.
     */
    @Test
    public void formattingPastTheStyleLimitOfAnXls() throws Exception {
        String out = run("<cfset s=SpreadsheetNew()><cfloop from='1' to='100' index='c'><cfset SpreadsheetSetCellValue(s,'x',1,c)></cfloop>"
                + "<cfloop from='1' to='3970' index='i'><cfset SpreadsheetFormatCell(s,{fontsize=8+i mod 50},1,(i mod 50)*2+2)></cfloop>"
                + "<cfset SpreadsheetFormatRow(s,{italic=true},1)><cfoutput>#ToBase64(SpreadsheetReadBinary(s))#</cfoutput>");
        Workbook book = WorkbookFactory.create(new ByteArrayInputStream(Base64.getDecoder().decode(out)));
        for (Cell c : book.getSheetAt(0).getRow(0)) {
            Font font = book.getFontAt(c.getCellStyle().getFontIndex());
            assertEquals(c.getAddress() + " italic", (c.getColumnIndex() % 2 == 0 ? 10 : 8 + c.getColumnIndex() / 2) + " true",
                    font.getFontHeightInPoints() + " " + font.getItalic());
        }
    }

    /** The monitor records split panes and comments under their own names. */
    @Test
    public void monitorNamesOfTheFunctions() throws Exception {
        RequestMonitorEventProcessor.load(new MonitoringServiceImpl(new File(dir.getRoot(), "m.xml")) {
            public boolean isMonitoringEnabled() {
                return true;
            }
        });
        RequestMonitorData.setup().setDoMonitor(true);
        CFPage page = new CFPage() {};
        ExcelInfo s = page.SpreadSheetNew();
        page.SpreadSheetSetCellValue(s, "a", 1, 1);
        page.SpreadSheetAddSplitPane(s, 100, 100, 1, 1);
        page.SpreadSheetGetCellComment(s);
        page.SpreadSheetGetCellComment(s, 1, 1);
        TreeSet names = new TreeSet();
        for (Object o : RequestMonitorData.getCurrent().getFunctionCalls()) {
            names.add(((RequestMonitorData.FunctionStat) o).name + ((RequestMonitorData.FunctionStat) o).completed);
        }
        assertEquals("[SpreadSheetAddSplitPane1, SpreadSheetGetCellComment2, SpreadSheetNew1, SpreadSheetSetCellValue1]", names.toString());
    }
}
