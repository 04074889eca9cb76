package coldfusion.runtime.locale;

import coldfusion.runtime.Cast;
import coldfusion.runtime.OleDateTime;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One CFML locale (such as "English (US)") and the formatting and parsing of dates, times and
 * numbers in it.
 */
public class CFLocale extends CFLocaleBase {

    private final String name;
    private final Locale locale;

    CFLocale(String name, Locale locale) {
        this.name = name;
        this.locale = locale;
    }

    /** The CFML name of the locale. */
    public String GetCFLocaleString() {
        return name;
    }

    public Locale GetJavaLocaleObj() {
        return locale;
    }

    /** The date in the locale's medium date style. */
    public String FormatDate(Date date) {
        return FormatDate(date, "medium");
    }

    /**
     * The date by a CFML date mask: d, dd (day), ddd, dddd (day name), m, mm (month), mmm, mmmm
     * (month name), y, yy, yyyy (year), gg (era), or one of short, medium, long, full. Mask
     * letters ignore case; any other character is copied.
     */
    public String FormatDate(Date date, String mask) {
        int style = style(mask);
        if (style >= 0) {
            DateFormat f = DateFormat.getDateInstance(style, locale);
            // The zone of the date's calendar (an OleDateTime's own), so the text shows the same
            // fields as the mask path.
            f.setTimeZone(calendar(date).getTimeZone());
            return f.format(date);
        }
        Calendar c = calendar(date);
        DateFormatSymbols sym = DateFormatSymbols.getInstance(locale);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mask.length(); ) {
            char ch = mask.charAt(i);
            char l = Character.toLowerCase(ch);
            // Runs ignore case: "dD" is one run of 2.
            int n = run(mask, i);
            int year = c.get(Calendar.YEAR);
            switch (l) {
            case 'd':
                // A run of 3 gives the short name, 4 or more the full name once.
                if (n <= 2)
                    sb.append(pad(c.get(Calendar.DATE), n));
                else
                    sb.append((n == 3 ? sym.getShortWeekdays() : sym.getWeekdays())[c.get(Calendar.DAY_OF_WEEK)]);
                break;
            case 'm':
                if (n <= 2)
                    sb.append(pad(c.get(Calendar.MONTH) + 1, n));
                else
                    sb.append((n == 3 ? sym.getShortMonths() : sym.getMonths())[c.get(Calendar.MONTH)]);
                break;
            case 'y':
                // y and yy give the last two digits (1999 gives 99); three or more give the year
                // padded to four.
                sb.append(n <= 2 ? pad(year % 100, n) : pad(year, 4));
                break;
            case 'g':
                // One era name for a run of any length.
                sb.append(sym.getEras()[c.get(Calendar.ERA)]);
                break;
            default:
                // Any other character is copied one at a time.
                n = 1;
                sb.append(ch);
            }
            i += n;
        }
        return sb.toString();
    }

    /** The time in the locale's short time style. */
    public String FormatTime(Date date) {
        return FormatTime(date, "short");
    }

    /**
     * The time by a CFML time mask: h, hh (1-12), H, HH (0-23), m, mm (minutes), s, ss
     * (seconds), l (milliseconds), t (A or P), tt (AM or PM), or one of short, medium, long,
     * full. Any other character is copied.
     */
    public String FormatTime(Date date, String mask) {
        int style = style(mask);
        if (style >= 0) {
            DateFormat f = DateFormat.getTimeInstance(style, locale);
            f.setTimeZone(calendar(date).getTimeZone());
            return f.format(date);
        }
        Calendar c = calendar(date);
        String[] ampm = DateFormatSymbols.getInstance(locale).getAmPmStrings();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mask.length(); ) {
            char ch = mask.charAt(i);
            // h and H mean different clocks, so their runs count only the same letter: "hH" is h
            // then H. Other letters ignore case.
            int n = ch == 'h' || ch == 'H' ? runExact(mask, i) : run(mask, i);
            switch (ch) {
            case 'h':
                int h = c.get(Calendar.HOUR);
                // Calendar.HOUR is 0 at noon and midnight; shown as 12.
                sb.append(pad(h == 0 ? 12 : h, n));
                break;
            case 'H':
                sb.append(pad(c.get(Calendar.HOUR_OF_DAY), n));
                break;
            case 'm': case 'M':
                sb.append(pad(c.get(Calendar.MINUTE), n));
                break;
            case 's': case 'S':
                sb.append(pad(c.get(Calendar.SECOND), n));
                break;
            case 'l': case 'L':
                // Always three digits; the whole run is consumed.
                sb.append(pad(c.get(Calendar.MILLISECOND), 3));
                break;
            case 't': case 'T':
                String marker = ampm[c.get(Calendar.AM_PM)];
                // t gives the first letter of the marker; tt or longer the whole of it.
                sb.append(n == 1 ? marker.substring(0, 1) : marker);
                break;
            default:
                n = 1;
                sb.append(ch);
            }
            i += n;
        }
        return sb.toString();
    }

    /**
     * The number by a CFML number mask: _ and 9 (optional digit), 0 (digit padded with zero), .
     * (decimal point), , (grouping), $ (dollar sign), ( ) (parentheses round negatives), + (sign
     * always), - (minus or a space), and a leading L or C to justify left or centre. The result
     * is right-justified in the width of the mask unless L or C says otherwise. The separators
     * are the locale's.
     */
    public String FormatNumber(double number, String mask) {
        // A missing mask is ",": grouping, no decimals.
        if (mask == null || mask.length() == 0)
            mask = ",";
        char justify = 'R';
        char first = Character.toUpperCase(mask.charAt(0));
        // A mask of "L" or "C" alone leaves an empty mask, which formats the integer part with no
        // width.
        if (first == 'L' || first == 'C') {
            justify = first;
            mask = mask.substring(1);
        }
        boolean point = false, group = false, dollar = false, parens = false, plus = false, minus = false;
        boolean signAtEnd = false, digitSeen = false;
        // intZeros holds the position of the first integer 0 until it becomes a count; -1 means
        // none.
        int intDigits = 0, intZeros = -1, fracDigits = 0;
        for (int i = 0; i < mask.length(); i++) {
            char c = mask.charAt(i);
            switch (c) {
            case '_': case '9': case '0':
                digitSeen = true;
                if (point)
                    fracDigits++;
                else {
                    if (c == '0' && intZeros < 0)
                        intZeros = intDigits;
                    intDigits++;
                }
                break;
            case '.': case '^':
                point = true;
                break;
            case ',':
                group = true;
                break;
            case '$':
                dollar = true;
                break;
            case '(': case ')':
                parens = true;
                break;
            case '+': case '-':
                if (c == '+') plus = true; else minus = true;
                // A sign after a digit goes at the end: "999-".
                signAtEnd = digitSeen;
                break;
            default:
                // Letters, spaces and any other character are refused.
                throw new IllegalArgumentException("Invalid number mask: " + mask);
            }
        }
        DecimalFormatSymbols sym = DecimalFormatSymbols.getInstance(locale);
        // A 0 pads with zeros from its place to the point: "099" shows 5 as 005.
        intZeros = intZeros < 0 ? 0 : intDigits - intZeros;
        // Rounding the decimal text, not the binary value: 1.005 with two decimals gives 1.01.
        BigDecimal value = new BigDecimal(Double.toString(Math.abs(number))).setScale(fracDigits, RoundingMode.HALF_UP);
        // A negative that rounds to zero shows no sign: -0.004 with "9.99" gives 0.00.
        boolean negative = number < 0 && value.signum() != 0;
        String digits = value.toBigInteger().toString();
        while (digits.length() < intZeros)
            digits = "0" + digits;
        // Without integer digits in the mask a zero integer part is dropped: ".99" shows 0.5 as
        // .50.
        if (intDigits == 0 && point && digits.equals("0"))
            digits = "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digits.length(); i++) {
            // A separator comes before each group of three from the right: 1234567 gives
            // 1,234,567.
            if (group && i > 0 && (digits.length() - i) % 3 == 0)
                sb.append(sym.getGroupingSeparator());
            sb.append(digits.charAt(i));
        }
        if (point) {
            sb.append(sym.getDecimalSeparator());
            // value has exactly fracDigits decimals, so its text supplies them all; with none,
            // "9." shows the point alone.
            String fraction = value.toPlainString();
            int dot = fraction.indexOf('.');
            if (dot >= 0)
                sb.append(fraction.substring(dot + 1));
        }
        // The dollar goes in before the sign, so the sign falls outside it: -5 with "$99" gives
        // -$5.
        if (dollar)
            sb.insert(0, '$');
        if (parens) {
            // With parentheses, + and - are ignored and a positive gets no sign.
            if (negative) {
                sb.insert(0, '(').append(')');
            }
        } else {
            String sign = negative ? "-" : plus ? "+" : minus ? " " : "";
            if (signAtEnd)
                sb.append(sign);
            else
                sb.insert(0, sign);
        }
        // The width is the mask without its L or C; a longer result is not cut.
        int pad = mask.length() - sb.length();
        if (pad > 0) {
            // C puts the odd space on the right.
            int left = justify == 'R' ? pad : justify == 'C' ? pad / 2 : 0;
            for (int i = 0; i < left; i++)
                sb.insert(0, ' ');
            for (int i = left; i < pad; i++)
                sb.append(' ');
        }
        return sb.toString();
    }

    /** The number written in the locale, the whole text; a Cast.NumberConversionException when it is none. */
    public double ParseNumber(String s) {
        String text = s == null ? "" : s.trim();
        DecimalFormat df = (DecimalFormat) NumberFormat.getNumberInstance(locale);
        char grouping = df.getDecimalFormatSymbols().getGroupingSeparator();
        // When the grouping separator is a kind of space, any whitespace typed in its place is
        // taken as it.
        if (Character.isSpaceChar(grouping))
            text = text.replaceAll("[\\s\\u00a0\\u202f]", String.valueOf(grouping));
        ParsePosition pos = new ParsePosition(0);
        // The whole text must parse: "12abc" is refused, not read as 12.
        Number n = text.length() == 0 ? null : df.parse(text, pos);
        if (n == null || pos.getIndex() != text.length())
            throw new Cast.NumberConversionException(s);
        return n.doubleValue();
    }

    public boolean IsDate(String s) {
        try {
            ParseDateTime(s);
            return true;
        } catch (InvalidDateTimeException e) {
            return false;
        }
    }

    /**
     * A date, time or both written in one of the locale's four styles; otherwise one of the loose
     * forms of OleDateTime.parseCrazyDate.
     */
    public OleDateTime ParseDateTime(String s) {
        if (s == null)
            throw new InvalidDateTimeException();
        String text = s.trim();
        // Date-time styles come first, then date alone, then time alone, each from full to short;
        // the first that uses the whole text wins.
        for (DateFormat f : formats()) {
            ParsePosition pos = new ParsePosition(0);
            Date d = f.parse(text, pos);
            if (d != null && pos.getIndex() == text.length())
                return new OleDateTime(d);
        }
        // Plain numbers are refused, so "12" never becomes a date through the loose parser.
        Date d = isNumberOnly(text) ? null : OleDateTime.parseCrazyDate(text);
        if (d == null)
            throw new InvalidDateTimeException();
        return new OleDateTime(d);
    }

    /** A date written by the Java date pattern format, in this locale. */
    public OleDateTime ParseDateTime(String s, String format) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(format, locale);
            f.setLenient(false);
            ParsePosition pos = new ParsePosition(0);
            String text = s.trim();
            Date d = f.parse(text, pos);
            if (d == null || pos.getIndex() != text.length())
                throw new InvalidDateTimeException();
            return new OleDateTime(d);
        } catch (IllegalArgumentException e) {
            throw new InvalidDateTimeException();
        }
    }

    private List<DateFormat> formats() {
        int[] styles = {DateFormat.FULL, DateFormat.LONG, DateFormat.MEDIUM, DateFormat.SHORT};
        List<DateFormat> list = new ArrayList<>();
        for (int ds : styles)
            for (int ts : styles)
                list.add(DateFormat.getDateTimeInstance(ds, ts, locale));
        for (int ds : styles)
            list.add(DateFormat.getDateInstance(ds, locale));
        for (int ts : styles)
            list.add(DateFormat.getTimeInstance(ts, locale));
        for (DateFormat f : list)
            f.setLenient(false);
        return list;
    }

    private static int style(String mask) {
        // Locale.ENGLISH makes "MEDIUM" lower-case to "medium" under any default locale, such as
        // Turkish.
        String m = mask.trim().toLowerCase(Locale.ENGLISH);
        if (m.equals("short"))
            return DateFormat.SHORT;
        if (m.equals("medium"))
            return DateFormat.MEDIUM;
        if (m.equals("long"))
            return DateFormat.LONG;
        if (m.equals("full"))
            return DateFormat.FULL;
        return -1;
    }

    private static Calendar calendar(Date date) {
        if (date instanceof OleDateTime)
            return ((OleDateTime) date).getCalendar();
        // Other dates use the JVM's default zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c;
    }

    /** The length of the run of the letter at i, in either case. */
    private static int run(String mask, int i) {
        char l = Character.toLowerCase(mask.charAt(i));
        int j = i;
        while (j < mask.length() && Character.toLowerCase(mask.charAt(j)) == l)
            j++;
        return j - i;
    }

    private static int runExact(String mask, int i) {
        int j = i;
        while (j < mask.length() && mask.charAt(j) == mask.charAt(i))
            j++;
        return j - i;
    }

    /**
     * A value longer than width is returned whole: pad(123, 2) gives "123".
     */
    private static String pad(int value, int width) {
        String s = Integer.toString(value);
        while (s.length() < width)
            s = "0" + s;
        return s;
    }
}
