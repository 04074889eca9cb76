package coldfusion.rest;

import coldfusion.runtime.ApplicationException;

/**
 * Follows the applications that publish REST services.
 */
public class JaxRsAppEventListener {

    /**
     * The custom serializer named by the application could not be made.
     */
    public static class InvalidSerializerException extends ApplicationException {

        public String serializer;

        public InvalidSerializerException(String serializer, Throwable cause) {
            super(cause);
            // The name is kept as the application gave it.
            this.serializer = serializer;
        }
    }
}
