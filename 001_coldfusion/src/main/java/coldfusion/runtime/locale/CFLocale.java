package coldfusion.runtime.locale;

import coldfusion.runtime.OleDateTime;

import java.util.Date;
import java.util.Locale;

/**
 * One CFML locale (such as "English (US)") and the formatting and parsing of dates, times and
 * numbers in it.
 */
public class CFLocale extends CFLocaleBase {

    /** The CFML name of the locale. */
    public String GetCFLocaleString() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Locale GetJavaLocaleObj() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String FormatDate(Date date) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String FormatDate(Date date, String mask) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String FormatTime(Date date) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String FormatTime(Date date, String mask) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String FormatNumber(double number, String mask) {
        throw new UnsupportedOperationException("not written yet");
    }

    public double ParseNumber(String s) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean IsDate(String s) {
        throw new UnsupportedOperationException("not written yet");
    }

    public OleDateTime ParseDateTime(String s) {
        throw new UnsupportedOperationException("not written yet");
    }

    public OleDateTime ParseDateTime(String s, String format) {
        throw new UnsupportedOperationException("not written yet");
    }
}
