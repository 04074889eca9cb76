package coldfusion.tagext.net.exchange;

/**
 * Throws the errors of the Exchange tags.
 */
public class ExchangeExceptions {

    /** An attachment that could not be saved to path. */
    public static void throwExchangeAttachmentIOException(String path) {
        throw new UnsupportedOperationException("not written yet");
    }
}
