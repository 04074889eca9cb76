package coldfusion.security;

import coldfusion.runtime.Cast;
import coldfusion.runtime.InvalidFunctionArgException;
import coldfusion.runtime.Struct;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashes, random salts and the session and CSRF functions.
 */
public class SecurityUtils {

    /**
     * One generator is shared across threads. SecureRandom may be used concurrently without a
     * lock.
     */
    private static final SecureRandom random = new SecureRandom();

    /** The bytes of a String in encoding (UTF-8 when none is given); binary stays as it is. */
    private static byte[] bytes(Object input, String encoding) throws IOException {
        if (input instanceof byte[])
            return (byte[]) input;
        // Any other value goes through the runtime's string conversion first.
        String s = input instanceof String ? (String) input : Cast._String(input);
        // An empty encoding name counts as none. An unknown name throws
        // UnsupportedEncodingException, which is an IOException.
        return s.getBytes(encoding == null || encoding.length() == 0 ? "UTF-8" : encoding);
    }

    private static String hex(byte[] b) {
        // Two hex digits per byte, high nibble first. The mask keeps negative bytes right, so 0xF0
        // gives "F0". forDigit yields lower case, hence the upper-casing at the end.
        StringBuilder sb = new StringBuilder(b.length * 2);
        for (int i = 0; i < b.length; i++)
            sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
        return sb.toString().toUpperCase(Locale.ENGLISH);
    }

    public static String hash(Object input, String algorithm, String encoding, String salt) throws IOException {
        return hash(input, algorithm, encoding, salt, 1);
    }

    /**
     * The digest of the input followed by the salt, taken again of itself until iterations
     * digests are done; upper-case hex. SHA stands for SHA-1, CFMX_COMPAT (the default) for MD5.
     */
    public static String hash(Object input, String algorithm, String encoding, String salt, int iterations) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(algorithm.equalsIgnoreCase("SHA") ? "SHA-1"
                    : algorithm.equalsIgnoreCase("CFMX_COMPAT") ? "MD5" : algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidFunctionArgException("Hash", 2, algorithm, "a message digest algorithm such as MD5, SHA, SHA-256, SHA-384 or SHA-512");
        }
        // The algorithm is checked before the iteration count, so a bad algorithm is the error
        // reported first.
        if (iterations < 1)
            throw new InvalidFunctionArgException("Hash", 4, Integer.valueOf(iterations), "a positive integer");
        md.update(bytes(input, encoding));
        // The salt is digested after the input and in the same encoding. With salt "s", input "pw"
        // is digested as the bytes of "pws".
        if (salt != null && salt.length() > 0)
            md.update(bytes(salt, encoding));
        byte[] digest = md.digest();
        // digest() resets md, so each round hashes the previous raw digest bytes, not their hex.
        // Iterations 3 gives H(H(H(input+salt))).
        for (int i = 1; i < iterations; i++)
            digest = md.digest(digest);
        return hex(digest);
    }

    /** HMACMD5 when no algorithm is given; HMACSHA256 and the like name the JDK's HmacSHA256. */
    public static String hmac(Object message, Object key, String algorithm, String encoding) throws IOException {
        if (algorithm == null)
            algorithm = "HMACMD5";
        // Only the prefix is rewritten, so "hmacsha256" becomes "Hmacsha256". JCA algorithm names
        // are matched without regard to case.
        String name = algorithm.toUpperCase(Locale.ENGLISH).startsWith("HMAC") ? "Hmac" + algorithm.substring(4) : algorithm;
        byte[] keyBytes = bytes(key, encoding);
        try {
            Mac mac = Mac.getInstance(name);
            // An empty key is padded with zero bytes by HMAC, so one zero byte gives the same result.
            mac.init(new SecretKeySpec(keyBytes.length == 0 ? new byte[1] : keyBytes, name));
            // The message is encoded with the same encoding as the key.
            return hex(mac.doFinal(bytes(message, encoding)));
        } catch (NoSuchAlgorithmException e) {
            throw new InvalidFunctionArgException("HMac", 3, algorithm, "an HMAC algorithm such as HMACMD5, HMACSHA1, HMACSHA256 or HMACSHA512");
        } catch (java.security.InvalidKeyException e) {
            throw new InvalidFunctionArgException("HMac", 2, key, "a key the algorithm accepts");
        }
    }

    /**
     * A negative length throws NegativeArraySizeException; 0 gives an empty array.
     */
    public static byte[] generateRandom(int length) {
        byte[] b = new byte[length];
        random.nextBytes(b);
        return b;
    }

    /** The SHA-256 of 32 random bytes, as upper-case hex. */
    public static String generateRandomHashedSalt() throws IOException {
        // The salt is the hex of the digest, 64 characters, not the random bytes themselves.
        return hash(generateRandom(32), "SHA-256", null, null);
    }

    public static void sessionRotate() {
        appHelper().rotateSession();
    }

    public static void sessionInvalidate() {
        appHelper().invalidateSession();
    }

    public static Struct getSessionMetadata() {
        return appHelper().getSessionMetadata();
    }

    /** The request's application; SessionNotEnabled when it runs in none. */
    private static coldfusion.runtime.AppHelper appHelper() {
        coldfusion.filter.FusionContext fc = coldfusion.filter.FusionContext.getCurrent();
        if (fc == null || fc.getAppHelper() == null) {
            throw new coldfusion.tagext.lang.ApplicationTag.SessionNotEnabled();
        }
        return fc.getAppHelper();
    }

    /**
     * The session's token for key (keys are case-insensitive): made on first use or when forceNew
     * is set, 40 upper-case hex digits of random bytes.
     */
    public static String generateCSRFToken(String key, boolean forceNew) {
        java.util.Map<String, String> tokens = session().getCSRFTokens();
        // A null key shares its entry with the empty key.
        String k = key == null ? "" : key.toLowerCase(Locale.ENGLISH);
        String token = tokens.get(k);
        if (token == null || forceNew) {
            token = hex(generateRandom(20));
            // A new token replaces the stored one, which then no longer verifies.
            tokens.put(k, token);
        }
        return token;
    }

    /** Whether token is the session's token for key. */
    public static boolean verifyCSRFToken(String token, String key) {
        String stored = session().getCSRFTokens().get(key == null ? "" : key.toLowerCase(Locale.ENGLISH));
        // MessageDigest.isEqual takes a time that does not depend on where the bytes differ. A
        // null token, or no stored token, never verifies.
        return stored != null && token != null
                && MessageDigest.isEqual(stored.getBytes(java.nio.charset.StandardCharsets.UTF_8), token.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /** The request's session; SessionNotEnabled when its application has no session management. */
    private static coldfusion.runtime.SessionScope session() {
        coldfusion.filter.FusionContext fc = coldfusion.filter.FusionContext.getCurrent();
        // Any scope that is not a SessionScope, including no scope at all, counts as sessions
        // being off.
        java.util.Map scope = fc == null || fc.pageContext == null ? null : fc.pageContext.getScope("SESSION");
        if (!(scope instanceof coldfusion.runtime.SessionScope)) {
            throw new coldfusion.tagext.lang.ApplicationTag.SessionNotEnabled();
        }
        return (coldfusion.runtime.SessionScope) scope;
    }
}
