package coldfusion.Acme.Crypto;

/**
 * The DES block cipher: 8-byte blocks under an 8-byte key.
 */
public class DesCipher {

    public DesCipher(byte[] key) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** Decrypts the 8-byte block of in at inOff into out at outOff. */
    public void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
        throw new UnsupportedOperationException("not written yet");
    }
}
