package coldfusion.runtime.locale;

import coldfusion.runtime.ApplicationException;

/**
 * What every CFML locale shares: the checks and errors of locale-dependent parsing.
 */
public abstract class CFLocaleBase {

    /** True when the text is a plain number, which no locale takes as a date. */
    public static boolean isNumberOnly(String s) {
        // Digits with an optional sign and at most one point, spaces around allowed: "12", "-1."
        // and ".5" match, "1e3" and "1,000" do not.
        return s != null && s.trim().matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)");
    }

    /** A text that is no date-time in the locale. */
    public static class InvalidDateTimeException extends ApplicationException {
        private static final long serialVersionUID = 1L;
    }

    /** A time zone name that Java does not know. */
    public static class InvalidTimezoneException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String timeZone;

        public InvalidTimezoneException(String timeZone) {
            this.timeZone = timeZone;
        }
    }
}
