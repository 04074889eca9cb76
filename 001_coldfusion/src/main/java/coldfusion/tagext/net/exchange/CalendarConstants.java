package coldfusion.tagext.net.exchange;

/**
 * Constants of the Exchange calendar tags.
 */
public interface CalendarConstants {
}
