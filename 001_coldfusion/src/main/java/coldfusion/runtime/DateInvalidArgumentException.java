package coldfusion.runtime;

/**
 * The day is out of range for the month.
 */
public class DateInvalidArgumentException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public int month;
    public int day;
    public int year;

    public DateInvalidArgumentException(int month, int day, int year) {
        this.month = month;
        this.day = day;
        this.year = year;
        // The message names the day, month and year, in that order.
        msg = "The day " + day + " is out of range for month " + month + " of year " + year + ".";
    }
}
