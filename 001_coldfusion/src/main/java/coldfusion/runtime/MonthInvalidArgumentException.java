package coldfusion.runtime;

/**
 * The month is out of range.
 */
public class MonthInvalidArgumentException extends ExpressionException {
    private static final long serialVersionUID = 1L;

    public int month;
    public int day;
    public int year;

    public MonthInvalidArgumentException(int month, int day, int year) {
        this.month = month;
        this.day = day;
        this.year = year;
        msg = "The month " + month + " is out of range: a month is 1 to 12.";
    }
}
