package coldfusion.runtime;

import java.security.SecureRandom;

/**
 * Random number generators for the named algorithms of Rand and Randomize.
 */
public class SecureRandomGenerator {

    public static SecureRandom getRandomNumberGenerator(String algorithm) {
        throw new UnsupportedOperationException("not written yet");
    }

    public static SecureRandom getRandomNumberGenerator(String algorithm, int seed) {
        throw new UnsupportedOperationException("not written yet");
    }
}
