package coldfusion.runtime;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Random number generators for the named algorithms of Rand and Randomize.
 */
public class SecureRandomGenerator {

    public static SecureRandom getRandomNumberGenerator(String algorithm) {
        try {
            return SecureRandom.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            // An unknown algorithm name surfaces as an ApplicationException, so callers get a CFML
            // error instead of a checked exception.
            throw new ApplicationException(e);
        }
    }

    /** A new generator seeded with seed before its first use, so the same seed gives the same numbers. */
    public static SecureRandom getRandomNumberGenerator(String algorithm, int seed) {
        SecureRandom random = getRandomNumberGenerator(algorithm);
        random.setSeed(seed);
        return random;
    }
}
