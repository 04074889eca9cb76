package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML date-time value in UTC.
 */
public class UTCOleDateTime extends OleDateTime {
    private static final long serialVersionUID = 1L;

    /**
     * The Date is passed on as given. No time zone conversion happens here.
     */
    public UTCOleDateTime(Date date) {
        super(date);
    }
}
