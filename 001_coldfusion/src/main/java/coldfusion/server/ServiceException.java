package coldfusion.server;

/**
 * Checked failure of a service's life cycle (start, stop, load, store).
 */
public class ServiceException extends Exception {

    /**
     * Only a cause is taken; the message is then the cause's toString.
     */
    public ServiceException(Throwable cause) {
        super(cause);
    }
}
