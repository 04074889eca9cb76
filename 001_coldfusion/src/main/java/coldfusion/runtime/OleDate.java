package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML date value (the ODBC date of CreateODBCDate).
 */
public class OleDate extends OleDateTime {
    private static final long serialVersionUID = 1L;

    public OleDate(Date date) {
        super(date);
    }

    /** The CFML form: {d 'yyyy-MM-dd'}. */
    public String toString() {
        // The quoted parts are literal text. For example, 5 January 2020 gives {d '2020-01-05'}.
        return format("'{d '''yyyy-MM-dd'''}'");
    }
}
