package coldfusion.runtime;

import java.util.Date;

/**
 * A CFML time value in UTC.
 */
public class UTCOleTime extends OleTime {
    private static final long serialVersionUID = 1L;

    /**
     * The Date is passed on as given. No time zone conversion happens here.
     */
    public UTCOleTime(Date date) {
        super(date);
    }
}
