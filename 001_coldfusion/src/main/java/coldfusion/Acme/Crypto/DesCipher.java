package coldfusion.Acme.Crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DES block cipher: 8-byte blocks under an 8-byte key.
 */
public class DesCipher {

    private final Cipher cipher;

    public DesCipher(byte[] key) {
        try {
            // No padding: each call handles exactly one 8-byte block, so nothing is added or
            // stripped.
            cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DES"));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /** Decrypts the 8-byte block of in at inOff into out at outOff. */
    public void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        try {
            // doFinal resets the cipher, so one instance decrypts block after block.
            cipher.doFinal(in, inOff, 8, out, outOff);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
