package coldfusion.security;

import coldfusion.runtime.Struct;

import java.io.IOException;

/**
 * Hashes, random salts and the session and CSRF functions.
 */
public class SecurityUtils {

    public static String hash(Object input, String algorithm, String encoding, String salt) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String hash(Object input, String algorithm, String encoding, String salt, int iterations) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String hmac(Object message, Object key, String algorithm, String encoding) throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static byte[] generateRandom(int length) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String generateRandomHashedSalt() throws IOException {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void sessionRotate() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static void sessionInvalidate() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static Struct getSessionMetadata() {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String generateCSRFToken(String key, boolean forceNew) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static boolean verifyCSRFToken(String token, String key) {
        throw new UnsupportedOperationException("not written yet");
    }
}
