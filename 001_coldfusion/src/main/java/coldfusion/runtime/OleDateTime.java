package coldfusion.runtime;

import java.util.Calendar;
import java.util.Date;

/**
 * A CFML date-time value.
 */
public class OleDateTime extends Date {
    private static final long serialVersionUID = 1L;

    public OleDateTime(long time) {
        super(time);
    }

    public OleDateTime(Date date) {
        super(date.getTime());
    }

    /** A calendar set to this value, in the time zone the value belongs to. */
    public Calendar getCalendar() {
        throw new UnsupportedOperationException("not written yet");
    }

    /**
     * Reads the loose date forms CFML accepts besides the locale's own; null when the text is
     * none of them.
     */
    public static Date parseCrazyDate(String s) {
        throw new UnsupportedOperationException("not written yet");
    }
}
