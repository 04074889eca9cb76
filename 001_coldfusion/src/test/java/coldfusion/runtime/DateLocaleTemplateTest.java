package coldfusion.runtime;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/** Dates, locales and number formats from a template. */
public class DateLocaleTemplateTest {

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void dateLocaleAndNumberFunctionsFromATemplate() throws Exception {
        File f = dir.newFile("t.cfm");
        // SetLocale applies to the LS calls after it. The currency check compares with Chr(160)
        // and Chr(8364) to print YES without non-ASCII in the page.
        Files.write(f.toPath(), ("<cfoutput>#DateFormat(CreateDate(2020,1,2),'yyyy-mm-dd')#"
                + "|#DateDiff('m', CreateDate(2002,12,30), CreateDate(2003,1,31))#"
                + "|#DateFormat(DateAdd('d', 1, CreateDate(2024,2,28)),'mm/dd')#|#IsDate('2024-02-30')#"
                + "|#NumberFormat(1234.567,'_,___.__')#|#DollarFormat(-3)#"
                + "|#GetHttpTimeString(CreateDateTime(2020,1,2,3,4,5))#<cfset SetLocale('English (US)')>|#LSNumberFormat(1234.5,'9,999.99')#"
                + "<cfset SetLocale('German (Standard)')>|#LSCurrencyFormat(1.5) EQ '1,50' & Chr(160) & Chr(8364)#|"
                + "</cfoutput><cftry><cfset CreateDate(2024,2,30)><cfcatch><cfoutput>#cfcatch.message#</cfoutput></cfcatch></cftry>")
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // CreateDateTime reads the JVM's local zone, so the expected HTTP string is computed the
        // same way, not fixed.
        SimpleDateFormat gmt = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("GMT"));
        String http = gmt.format(new GregorianCalendar(2020, 0, 2, 3, 4, 5).getTime());
        // DateDiff gives 1 and Feb 28 + 1 is 02/29. Feb 30 is not a date (NO), and -3 formats as
        // ($3.00). The catch prints the day error last.
        assertEquals("2020-01-02|1|02/29|NO|1,234.57|($3.00)|" + http + "|1,234.50|YES|"
                + "The day 30 is out of range for month 2 of year 2024.", response.getContentAsString());
    }

    /** The mistakes of dates and locales say what was wrong. */
    @Test
    public void mistakesOfDatesAndLocalesSayWhatWasWrong() throws Exception {
        File f = dir.newFile("m.cfm");
        Files.write(f.toPath(), ("<cfscript>"
                + "try { DateAdd('zz', 1, Now()); } catch (any e) { writeOutput(e.message & '|'); }"
                + "try { CreateDateTime(2024,2,30,0,0,0); } catch (any e) { writeOutput(e.message & '|'); }"
                + "try { SetLocale('Klingon'); } catch (any e) { writeOutput(e.message & '|'); }"
                + "try { LSParseDateTime('gibberish'); } catch (any e) { writeOutput(e.message & '|'); }</cfscript>")
                .getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        TemplatePage.run(f, new MockHttpServletRequest(), response);
        // The unknown locale is echoed in lowercase.
        assertEquals("The value zz is not a valid date or date part.|"
                + "The date and time given to createDateTime is not valid: one of its parts is out of range.|"
                + "The locale klingon is not a known locale: name it as Java does (de_DE) or by its CFML name (German (Standard)).|"
                + "The value is not a date or time in any of the formats of the locale.|", response.getContentAsString());
    }
}
