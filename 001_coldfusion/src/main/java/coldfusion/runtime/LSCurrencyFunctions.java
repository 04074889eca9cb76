package coldfusion.runtime;

import java.util.Locale;

/**
 * Currency formatting and parsing in a locale, euro-zone locales included.
 */
public class LSCurrencyFunctions {

    private static final LSCurrencyFunctions instance = new LSCurrencyFunctions();

    public static LSCurrencyFunctions getCurrencyFuncInstance() {
        return instance;
    }

    /** The amount formatted as currency of the locale, in the style the type names. */
    public String LSCurrencyFormat(Locale locale, double amount, String type) {
        throw new UnsupportedOperationException("not written yet");
    }

    public String LSParseCurrency(Locale locale, String currency) {
        throw new UnsupportedOperationException("not written yet");
    }

    public boolean IsCurrency(Locale locale, String currency) {
        throw new UnsupportedOperationException("not written yet");
    }

    /** The euro-zone locale for a "language_COUNTRY" key, or null when it is none. */
    public Locale isEuroZoneCountry(String locString) {
        throw new UnsupportedOperationException("not written yet");
    }
}
