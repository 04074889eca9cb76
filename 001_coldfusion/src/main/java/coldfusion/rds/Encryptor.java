package coldfusion.rds;

/**
 * Decrypts passwords sent by the remote development (RDS) clients.
 */
public class Encryptor {

    public static String decrypt(String encrypted) {
        throw new UnsupportedOperationException("not written yet");
    }
}
