package coldfusion.server;

import coldfusion.log.Logger;

/**
 * Gives the server's named loggers.
 */
public interface LoggingService {

    /**
     * Main sets the LogService here before any other service starts.
     */
    Logger getLogger(String name);
}
