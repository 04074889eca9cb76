package coldfusion.runtime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CFML date-time value.
 */
public class OleDateTime extends Date {
    private static final long serialVersionUID = 1L;

    private static final String[] MONTHS = {"january", "february", "march", "april", "may", "june",
        "july", "august", "september", "october", "november", "december"};
    private static final String[] DAYS = {"sunday", "monday", "tuesday", "wednesday", "thursday",
        "friday", "saturday"};
    private static final Pattern ODBC = Pattern.compile("\\{\\s*(?:ts|d|t)\\s*'([^']*)'\\s*\\}", Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMBER = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)");
    private static final Pattern ISO_T = Pattern.compile("^(\\d{4}-\\d{1,2}-\\d{1,2})T(?=\\d)");
    private static final Pattern TIME = Pattern.compile(
        "(?<![\\d:])(\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:[.,](\\d{1,9}))?)?(?:\\s*([AaPp])\\.?\\s*[Mm]?\\.?(?![A-Za-z]))?"
        + "|(?<![\\d:])(\\d{1,2})\\s*([AaPp])\\.?[Mm]\\.?(?![A-Za-z])");
    private static final Pattern ZONE = Pattern.compile(
        "^\\s*(?:(Z)(?![A-Za-z])|(?:GMT|UTC)?([+-])(\\d{1,2}):?(\\d{2})?|([A-Za-z]{1,5})(?![A-Za-z]))");
    private static final Pattern TOKEN = Pattern.compile("\\d+|[A-Za-z]+|[^\\sA-Za-z\\d]");
    /**
     * Looked up with the upper-cased word, so only all-upper-case IDs such as UTC or EST can
     * match.
     */
    private static final Set<String> ZONE_IDS = new HashSet<>(Arrays.asList(TimeZone.getAvailableIDs()));

    public OleDateTime(long time) {
        super(time);
    }

    public OleDateTime(Date date) {
        super(date.getTime());
    }

    /** A calendar set to this value, in the time zone the value belongs to. */
    public Calendar getCalendar() {
        Calendar c = isUTC() ? Calendar.getInstance(TimeZone.getTimeZone("UTC")) : Calendar.getInstance();
        c.setTime(this);
        return c;
    }

    private boolean isUTC() {
        // Values of the UTC subclasses are read and shown in UTC; all others use the default time
        // zone.
        return this instanceof UTCOleDateTime || this instanceof UTCOleDate || this instanceof UTCOleTime;
    }

    /** The CFML form of a date-time: {ts 'yyyy-MM-dd HH:mm:ss'}. */
    public String toString() {
        return format("'{ts '''yyyy-MM-dd HH:mm:ss'''}'");
    }

    String format(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ENGLISH);
        // The text shows the wall-clock time of the value's own zone.
        f.setTimeZone(getCalendar().getTimeZone());
        return f.format(this);
    }

    /**
     * Reads the loose date forms CFML accepts besides the locale's own; null when the text is
     * none of them. The forms: ODBC literals ({ts '...'}, {d '...'}, {t '...'}); ISO dates
     * (yyyy-mm-dd, yyyy/mm/dd, with T and a zone); US dates (m/d/yyyy, m-d-yy, m.d.yyyy);
     * dates with English month names ("January 5, 2020", "5-Jan-2020", "Jan 2020"), with or
     * without the weekday; each with or without a time (h:mm[:ss[.lll]] [AM|PM], or "3 PM") and a
     * zone after the time (Z, GMT, UTC, +hh:mm, a zone ID). A time alone falls on 30 December
     * 1899. A plain number is no date; a day that its month lacks is no date.
     */
    public static Date parseCrazyDate(String s) {
        if (s == null)
            return null;
        String text = s.trim();
        Matcher odbc = ODBC.matcher(text);
        // Only the text inside the quotes is parsed, by the same rules below, whatever the ts, d
        // or t says.
        if (odbc.matches())
            text = odbc.group(1).trim();
        // A bare number such as "2020" or "3.5" is rejected here, before any date rule sees it.
        if (text.length() == 0 || NUMBER.matcher(text).matches())
            return null;
        // "2020-01-05T10:30" becomes "2020-01-05 10:30", so the TIME pattern can find the time
        // after the date. The T is replaced only when a digit follows it.
        text = ISO_T.matcher(text).replaceFirst("$1 ");

        int hour = 0, minute = 0, second = 0, milli = 0;
        boolean hasTime = false;
        TimeZone zone = TimeZone.getDefault();
        Matcher t = TIME.matcher(text);
        // Only the first time in the text is used. The lookbehind keeps a match from starting in
        // the middle of a number or after a colon.
        if (t.find()) {
            hasTime = true;
            String marker;
            if (t.group(1) != null) {
                hour = Integer.parseInt(t.group(1));
                minute = Integer.parseInt(t.group(2));
                second = t.group(3) != null ? Integer.parseInt(t.group(3)) : 0;
                if (t.group(4) != null)
                    milli = Integer.parseInt((t.group(4) + "00").substring(0, 3));
                marker = t.group(5);
            } else {
                hour = Integer.parseInt(t.group(6));
                marker = t.group(7);
            }
            if (marker != null) {
                // With AM or PM the hour must be 1 to 12. hour % 12 turns 12 AM into 0 and keeps
                // 12 PM as 12; 3 PM gives 15.
                if (hour < 1 || hour > 12)
                    return null;
                hour = hour % 12 + (Character.toUpperCase(marker.charAt(0)) == 'P' ? 12 : 0);
            }
            String rest = text.substring(t.end());
            Matcher z = ZONE.matcher(rest);
            // A zone is looked for only right after the time. An unknown word is left in the text,
            // and the token loop below then rejects it.
            if (z.find()) {
                if (z.group(1) != null) {
                    zone = TimeZone.getTimeZone("UTC");
                    rest = rest.substring(z.end());
                } else if (z.group(2) != null) {
                    int h = Integer.parseInt(z.group(3));
                    int m = z.group(4) != null ? Integer.parseInt(z.group(4)) : 0;
                    // "+5:30" gives GMT+05:30 and "-0800" gives GMT-08:00.
                    zone = TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", z.group(2), h, m));
                    rest = rest.substring(z.end());
                } else if (ZONE_IDS.contains(z.group(5).toUpperCase(Locale.ENGLISH))) {
                    zone = TimeZone.getTimeZone(z.group(5).toUpperCase(Locale.ENGLISH));
                    rest = rest.substring(z.end());
                }
            }
            // The time is replaced by a space so that the numbers on either side stay separate
            // tokens.
            text = text.substring(0, t.start()) + " " + rest;
        }

        int month = 0;
        List<String> numbers = new ArrayList<>();
        Matcher tok = TOKEN.matcher(text);
        // Digit runs are collected. A word must be a month or weekday name, and any other
        // character must be one of / - . , or the text is no date.
        while (tok.find()) {
            String w = tok.group();
            char c = w.charAt(0);
            if (Character.isDigit(c)) {
                numbers.add(w);
            } else if (Character.isLetter(c)) {
                int m = nameIndex(MONTHS, w);
                if (m >= 0) {
                    // Two month names make the text ambiguous.
                    if (month != 0)
                        return null;
                    month = m + 1;
                } else if (nameIndex(DAYS, w) < 0) {
                    return null;
                }
            } else if ("/-.,".indexOf(c) < 0) {
                return null;
            }
        }

        int year, day;
        int yearDigits = 4;
        if (month != 0) {
            if (numbers.size() == 1) {
                // With a month name, a single number of three or more digits is the year ("Jan
                // 2020" gives 1 January 2020). A shorter one is the day in the current year.
                if (numbers.get(0).length() >= 3) {
                    year = num(numbers.get(0));
                    day = 1;
                } else {
                    day = num(numbers.get(0));
                    year = Calendar.getInstance().get(Calendar.YEAR);
                }
            } else if (numbers.size() == 2) {
                // "January 5, 2020" gives day 5 and year 2020. "2020 Jan 5" puts the year first.
                boolean yearFirst = numbers.get(0).length() >= 3;
                year = num(numbers.get(yearFirst ? 0 : 1));
                day = num(numbers.get(yearFirst ? 1 : 0));
                yearDigits = numbers.get(yearFirst ? 0 : 1).length();
            } else {
                return null;
            }
        } else if (numbers.size() == 3) {
            // A first number of three or more digits means year-month-day. Otherwise the order is
            // month/day/year.
            boolean yearFirst = numbers.get(0).length() >= 3;
            year = num(numbers.get(yearFirst ? 0 : 2));
            month = num(numbers.get(yearFirst ? 1 : 0));
            day = num(numbers.get(yearFirst ? 2 : 1));
            yearDigits = numbers.get(yearFirst ? 0 : 2).length();
        } else if (numbers.size() == 2) {
            if (numbers.get(0).length() >= 3) {
                year = num(numbers.get(0));
                month = num(numbers.get(1));
                day = 1;
            } else if (numbers.get(1).length() >= 3) {
                month = num(numbers.get(0));
                year = num(numbers.get(1));
                day = 1;
            } else {
                month = num(numbers.get(0));
                day = num(numbers.get(1));
                year = Calendar.getInstance().get(Calendar.YEAR);
            }
        } else if (numbers.isEmpty() && hasTime) {
            // A time alone falls on 30 December 1899.
            year = 1899;
            month = 12;
            day = 30;
        } else {
            return null;
        }
        // Years written with one or two digits: 0 to 29 become 2000 to 2029, and 30 to 99 become
        // 1930 to 1999. For example, "1/2/29" gives 2029 and "1/2/30" gives 1930.
        if (yearDigits <= 2)
            year += year < 30 ? 2000 : 1900;

        Calendar c = new GregorianCalendar(zone);
        // Non-lenient, so 31 April, month 13, hour 25, or a -1 from num makes getTime throw, and
        // the text is no date.
        c.setLenient(false);
        // clear drops the current time that a new calendar starts with.
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, milli);
        try {
            return new OleDateTime(c.getTime());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The index of the English name that the word spells or abbreviates (three letters at least). */
    private static int nameIndex(String[] names, String word) {
        String w = word.toLowerCase(Locale.ENGLISH);
        // Words under three letters never match. A match is any prefix of a name, so "mar", "marc"
        // and "march" all give March.
        if (w.length() < 3)
            return -1;
        for (int i = 0; i < names.length; i++)
            if (names[i].startsWith(w) || (names[i].startsWith(w.substring(0, 3)) && w.equals("sept")))
                return i;
        return -1;
    }

    private static int num(String digits) {
        // Runs of more than nine digits give -1 instead of overflowing Integer.parseInt; the
        // calendar then rejects the -1.
        return digits.length() > 9 ? -1 : Integer.parseInt(digits);
    }
}
