package coldfusion.runtime;

/**
 * Encryption, keys and binary encodings for Encrypt, Decrypt, GenerateSecretKey, BinaryEncode and
 * their kin. The pbkdf argument is the PBKDF2 iteration count, 0 for none.
 */
public class Encryptor {

    public static String encrypt(String input, String key, String algorithm, String encoding, byte[] iv, int pbkdf) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static byte[] encrypt(byte[] input, String key, String algorithm, byte[] iv, int pbkdf) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String decrypt(String input, String key, String algorithm, String encoding, byte[] iv, int pbkdf) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static byte[] decrypt(byte[] input, String key, String algorithm, byte[] iv, int pbkdf) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String generate3DesKey(String seed) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String generateSecretKey(String algorithm, int keySize) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String generatePBKDFKey(String algorithm, String value, String salt, int iterations, int keySize) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static String binaryEncode(Object input, String encoding) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static byte[] binaryDecode(String input, String encoding) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** A character encoding that the JVM does not know. */
    public static class InvalidCharacterEncodingException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public InvalidCharacterEncodingException(Throwable cause) {
            super(cause);
        }
    }

    /** A value given where binary data was expected. */
    public static class InvalidInputBinaryException extends ApplicationException {
        private static final long serialVersionUID = 1L;

        public String input;
        public String function;

        public InvalidInputBinaryException(String input, String function) {
            this.input = input;
            this.function = function;
        }
    }
}
