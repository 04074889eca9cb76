package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML time value (the ODBC time of CreateODBCTime).
 */
public class OleTime extends OleDateTime {
    private static final long serialVersionUID = 1L;

    public OleTime(Date date) {
        super(date);
    }

    /** The CFML form: {t 'HH:mm:ss'}. */
    public String toString() {
        // Only the time of day is shown, for example {t '14:05:09'}.
        return format("'{t '''HH:mm:ss'''}'");
    }
}
