package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML date value in UTC.
 */
public class UTCOleDate extends OleDate {
    private static final long serialVersionUID = 1L;

    /**
     * The Date is passed on as given. No time zone conversion happens here.
     */
    public UTCOleDate(Date date) {
        super(date);
    }
}
