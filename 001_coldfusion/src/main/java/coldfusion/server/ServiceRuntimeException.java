package coldfusion.server;

/**
 * Unchecked wrapper for a service failure met where no checked exception may be thrown.
 */
public class ServiceRuntimeException extends RuntimeException {

    /**
     * ServiceNotAvailableException uses this with the service's name alone.
     */
    public ServiceRuntimeException(String message) {
        super(message);
    }

    public ServiceRuntimeException(Throwable cause) {
        super(cause);
    }

    public ServiceRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
