package coldfusion.security;

import coldfusion.runtime.NeoException;

import java.io.File;
import java.util.List;

import org.owasp.esapi.ESAPI;
import org.owasp.esapi.Encoder;
import org.owasp.esapi.errors.EncodingException;
import org.owasp.esapi.errors.IntrusionException;
import org.owasp.validator.html.AntiSamy;
import org.owasp.validator.html.CleanResults;
import org.owasp.validator.html.Policy;

/**
 * The encoding, decoding and HTML-sanitising functions.
 *
 * The encoders are OWASP ESAPI's (its settings: the ESAPI.properties resource); with strict set the
 * input is first canonicalized, refusing multiple or mixed encoding. The HTML functions scan with
 * AntiSamy against the given policy file, or the shipped antisamy-basic.xml when none is given.
 */
public class ESAPIUtils {

    /** A value could not be encoded. */
    public static class EncodingUtilException extends NeoException {

        public EncodingUtilException() {
        }

        public EncodingUtilException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Both are created on first use under the class lock. Only the default policy is cached.
     */
    private static Encoder encoder;
    private static Policy defaultPolicy;

    private static synchronized Encoder encoder() {
        if (encoder == null)
            encoder = ESAPI.encoder();
        return encoder;
    }

    private static synchronized Policy policy(String policyFile) throws Exception {
        // A named policy file is parsed again on every call.
        if (policyFile != null)
            return Policy.getInstance(new File(policyFile));
        if (defaultPolicy == null)
            defaultPolicy = Policy.getInstance(ESAPIUtils.class.getResource("antisamy-basic.xml"));
        return defaultPolicy;
    }

    /** Loads the encoder and the default policy ahead of the first call. */
    public static void loadESAPIUtils() {
        // This fails early, with EncodingUtilException, when the shipped policy cannot be read,
        // instead of failing at the first scan.
        encoder();
        try {
            policy(null);
        } catch (Exception e) {
            throw new EncodingUtilException(e);
        }
    }

    private static String input(String input, boolean strict) {
        // Null input reaches the encoder unchanged, even with strict set.
        if (!strict || input == null)
            return input;
        try {
            // ESAPI reports multiple or mixed encoding as an IntrusionException; callers see it as
            // EncodingUtilException.
            return encoder().canonicalize(input);
        } catch (IntrusionException e) {
            throw new EncodingUtilException(e);
        }
    }

    public static String encodeForHTML(String input, boolean strict) {
        return encoder().encodeForHTML(input(input, strict));
    }

    public static String encodeForHTMLAttribute(String input, boolean strict) {
        return encoder().encodeForHTMLAttribute(input(input, strict));
    }

    public static String encodeForCSS(String input, boolean strict) {
        return encoder().encodeForCSS(input(input, strict));
    }

    public static String encodeForJavaScript(String input, boolean strict) {
        return encoder().encodeForJavaScript(input(input, strict));
    }

    public static String encodeForURL(String input, boolean strict) throws EncodingUtilException {
        try {
            // Only the URL encoder declares a checked EncodingException. It is wrapped the same
            // way as the others.
            return encoder().encodeForURL(input(input, strict));
        } catch (EncodingException e) {
            throw new EncodingUtilException(e);
        }
    }

    public static String encodeForXML(String input, boolean strict) {
        return encoder().encodeForXML(input(input, strict));
    }

    public static String encodeForXMLAttribute(String input, boolean strict) {
        return encoder().encodeForXMLAttribute(input(input, strict));
    }

    public static String encodeForXPath(String input, boolean strict) {
        return encoder().encodeForXPath(input(input, strict));
    }

    public static String encodeForDN(String input, boolean strict) {
        return encoder().encodeForDN(input(input, strict));
    }

    public static String encodeForLDAP(String input, boolean strict) {
        return encoder().encodeForLDAP(input(input, strict));
    }

    /**
     * The decoders take no strict flag and never canonicalize first.
     */
    public static String decodeForHTML(String input) {
        return encoder().decodeForHTML(input);
    }

    public static String decodeFromURL(String input) {
        try {
            return encoder().decodeFromURL(input);
        } catch (EncodingException e) {
            throw new EncodingUtilException(e);
        }
    }

    /**
     * The decoded form of input. Multiple or mixed encoding, where restricted, throws with
     * throwOnError and gives an empty string without it.
     */
    public static String canonicalize(String input, boolean restrictMultiple, boolean restrictMixed, boolean throwOnError) {
        try {
            return encoder().canonicalize(input, restrictMultiple, restrictMixed);
        } catch (IntrusionException e) {
            if (throwOnError)
                throw new EncodingUtilException(e);
            // An empty result therefore means either empty input or refused input.
            return "";
        }
    }

    private static CleanResults scan(String input, String policyFile) {
        try {
            return new AntiSamy().scan(input, policy(policyFile));
        } catch (Exception e) {
            // Any failure reading the policy or scanning, a bad policy path included, surfaces as
            // EncodingUtilException.
            throw new EncodingUtilException(e);
        }
    }

    /** True when the policy has nothing to remove from the input. */
    public static boolean isSafeHTML(String input, String policyFile) {
        // Any single AntiSamy error message makes the input unsafe.
        return scan(input, policyFile).getNumberOfErrors() == 0;
    }

    /** The input with what the policy does not allow taken out; with throwOnError, unsafe input throws instead. */
    public static String getSafeHTML(String input, String policyFile, boolean throwOnError) {
        CleanResults results = scan(input, policyFile);
        if (throwOnError && results.getNumberOfErrors() > 0) {
            List errors = results.getErrorMessages();
            // The scan's error messages, joined with "; ", become the message of the cause.
            throw new EncodingUtilException(new IllegalArgumentException(String.join("; ", errors)));
        }
        return results.getCleanHTML();
    }
}
