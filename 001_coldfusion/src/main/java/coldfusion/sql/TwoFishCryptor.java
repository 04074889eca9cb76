package coldfusion.sql;

/**
 * Password cryptor of the datasource service.
 */
public class TwoFishCryptor {

    /**
     * Holds no state; the constructor sets nothing up.
     */
    public TwoFishCryptor() {
    }
}
