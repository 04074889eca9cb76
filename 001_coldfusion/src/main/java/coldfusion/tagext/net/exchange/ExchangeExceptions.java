package coldfusion.tagext.net.exchange;

import coldfusion.runtime.ApplicationException;

/**
 * Throws the errors of the Exchange tags.
 */
public class ExchangeExceptions {

    /** An attachment that could not be saved. */
    public static class ExchangeAttachmentIOException extends ApplicationException {
        private static final long serialVersionUID = 1L;
        public String path;

        public ExchangeAttachmentIOException(String path) {
            this.path = path;
        }
    }

    /** An attachment that could not be saved to path. */
    public static void throwExchangeAttachmentIOException(String path) {
        // Always throws; callers never get control back from this call.
        throw new ExchangeAttachmentIOException(path);
    }
}
