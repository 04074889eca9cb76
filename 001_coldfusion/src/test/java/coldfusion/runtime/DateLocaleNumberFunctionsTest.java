package coldfusion.runtime;

import static org.junit.Assert.*;

import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

/** The date, locale and number-format built-ins, called on a page as a template calls them. */
public class DateLocaleNumberFunctionsTest {

    private final CFPage page = new CFPage() {};

    @Test
    public void dateFunctions() {
        assertEquals("2020-01-02", page.DateFormat(page.CreateDate(2020, 1, 2), "yyyy-mm-dd"));
        // "m" counts whole months only: Dec 30 to Jan 31 is 1.
        assertEquals(1, page.DateDiff("m", page.CreateDate(2002, 12, 30), page.CreateDate(2003, 1, 31)));
        // 2024 is a leap year, so one day after Feb 28 is Feb 29. toString gives the {ts ...}
        // form.
        Date next = page.DateAdd("d", "1", page.CreateDate(2024, 2, 28));
        assertEquals("Thursday, February 29, 2024", page.DateFormat(next, "dddd, mmmm d, yyyy"));
        assertEquals("{ts '2024-02-29 00:00:00'}", next.toString());
        // The default time mask is 12-hour with no seconds.
        assertEquals("03:04 PM", page.TimeFormat(page.CreateTime(15, 4, 5)));
    }

    @Test
    public void dayPastItsMonthIsADayError() {
        try {
            page.CreateDate(2024, 2, 30);
            fail();
        } catch (DateInvalidArgumentException e) {
            // Feb 2024 has 29 days, so 30 is a day error that carries the day; a 13th month is a
            // month error instead.
            assertEquals(30, e.day);
        }
        try {
            page.CreateDate(2024, 13, 1);
            fail();
        } catch (MonthInvalidArgumentException e) {
            assertEquals(13, e.month);
        }
    }

    @Test
    public void looseDateForms() {
        // A day past the month's end is not a date, and neither is a bare number.
        assertFalse(CFPage.IsDate("2024-02-30"));
        assertFalse(CFPage.IsDate("12"));
        assertTrue(CFPage.IsDate("5-Jan-2020"));
        Date d = CFPage.ParseDateTime("Thu, 02 Jan 2020 03:04:05 GMT");
        assertEquals("Thu, 02 Jan 2020 03:04:05 GMT", page.GetHttpTimeString(d));
        // 08:04:05 at +05:00 is the same instant as 03:04:05 GMT.
        assertEquals(d, CFPage.ParseDateTime("2020-01-02T08:04:05+05:00"));
        assertEquals("15:04", page.TimeFormat(CFPage.ParseDateTime("January 5, 2020 3:04 PM"), "HH:mm"));
    }

    @Test
    public void httpTimeIsInGmt() throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        TimeZone zone = TimeZone.getDefault();
        // A new thread, so DateUtils' per-thread calendars take the zone set here.
        Thread t = new Thread(() -> {
            try {
                result.set(page.GetHttpTimeString(page.CreateDateTime(2020, 1, 2, 3, 4, 5)));
            } catch (RuntimeException e) {
                result.set(e);
            }
        });
        // The zone is set before start so the new thread picks it up. The finally restores it for
        // every other test in the JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            t.start();
            t.join();
        } finally {
            TimeZone.setDefault(zone);
        }
        // New York in January is UTC−5, so 03:04:05 local is 08:04:05 GMT.
        assertEquals("Thu, 02 Jan 2020 08:04:05 GMT", result.get());
    }

    @Test
    public void numberMasks() {
        assertEquals("1,234.50", page.LSNumberFormat(1234.5, "9,999.99", "English (US)"));
        assertEquals("1,234.57", page.NumberFormat(1234.567, "_,___.__"));
        assertEquals("1,235", page.NumberFormat(1234.567));
        // 0 pads with zeros, and ( ) wraps a negative within the mask's width. L left-justifies
        // and + shows the sign.
        assertEquals("005", page.NumberFormat(5, "099"));
        assertEquals("  (5)", page.NumberFormat(-5, "(999)"));
        assertEquals("+7 ", page.NumberFormat(7, "L+99"));
        assertEquals("($3.00)", page.DollarFormat("-3"));
        // A mask with an unknown character gives an empty string, not an error.
        assertEquals("", page.LSNumberFormat(1, "x9"));
    }

    @Test
    public void localeCurrencyAndNumbers() {
        // The German form uses a decimal comma, then a no-break space (U+00A0) before the euro
        // sign.
        assertEquals("1,50\u00a0\u20ac", page.LSCurrencyFormat(1.5, "local", "German (Standard)"));
        assertEquals("USD 1,234.50", page.LSCurrencyFormat(1234.5, "international", "English (US)"));
        // The parse returns the number as a string, with the thousands dot and the currency sign
        // dropped.
        assertEquals("-1234.5", page.LSParseCurrency("-1.234,50 \u20ac", "German (Standard)"));
        assertTrue(page.LSIsCurrency("($3.00)", "English (US)"));
        assertFalse(page.LSIsCurrency("3 apples", "English (US)"));
        assertEquals(1234.5, page.LSParseNumber("1.234,5", "German (Standard)"), 0);
        assertFalse(page.LSIsNumeric("1.234,5x", "German (Standard)"));
        assertEquals("5. Januar 2020", page.LSDateFormat(page.LSParseDateTime("05.01.2020", "de_DE"), "d. mmmm yyyy", "German (Standard)"));
        // Nothing above changes the page's locale; the LS calls name theirs explicitly.
        assertEquals("English (US)", page.GetLocale());
    }
}
