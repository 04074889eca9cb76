package coldfusion.runtime;

import coldfusion.runtime.locale.CFLocaleCurrencyFormatException;
import coldfusion.runtime.locale.CFLocaleParseCurrencyException;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Currency formatting and parsing in a locale, euro-zone locales included.
 */
public class LSCurrencyFunctions {

    /**
     * The class holds no other state, so this one shared instance serves every caller.
     */
    private static final LSCurrencyFunctions instance = new LSCurrencyFunctions();

    public static LSCurrencyFunctions getCurrencyFuncInstance() {
        return instance;
    }

    /**
     * The amount formatted as currency of the locale, in the style the type names: "local" (the
     * locale's symbol), "international" (the ISO 4217 code) or "none" (no currency sign).
     */
    public String LSCurrencyFormat(Locale locale, double amount, String type) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
        if ("local".equalsIgnoreCase(type))
            return df.format(amount);
        if ("international".equalsIgnoreCase(type)) {
            String s = df.format(amount);
            String symbol = df.getDecimalFormatSymbols().getCurrencySymbol();
            String code = df.getDecimalFormatSymbols().getInternationalCurrencySymbol();
            // Only the first occurrence of the symbol is replaced. A format without the symbol is
            // returned as it is.
            int i = s.indexOf(symbol);
            if (i < 0)
                return s;
            String before = s.substring(0, i);
            String after = s.substring(i + symbol.length());
            // A space keeps the code from touching a digit. For example, "$1.00" becomes "USD
            // 1.00", while "1,00 €" becomes "1,00 EUR" with no extra space.
            if (after.length() > 0 && Character.isDigit(after.charAt(0)))
                code = code + " ";
            if (before.length() > 0 && Character.isDigit(before.charAt(before.length() - 1)))
                code = " " + code;
            return before + code + after;
        }
        if ("none".equalsIgnoreCase(type)) {
            NumberFormat nf = NumberFormat.getNumberInstance(locale);
            // getDefaultFractionDigits is -1 for pseudo-currencies, so it is raised to 0. When the
            // format has no currency, 2 digits are used.
            int digits = df.getCurrency() != null ? Math.max(df.getCurrency().getDefaultFractionDigits(), 0) : 2;
            nf.setMinimumFractionDigits(digits);
            nf.setMaximumFractionDigits(digits);
            return nf.format(amount);
        }
        // Any type other than the three names (case ignored) ends here.
        throw new CFLocaleParseCurrencyException();
    }

    /**
     * The amount of a currency text of the locale, as a plain number: the locale's symbol or ISO
     * code may stand before or after it, and a minus sign or parentheses make it negative.
     */
    public String LSParseCurrency(Locale locale, String currency) {
        DecimalFormat df = (DecimalFormat) NumberFormat.getCurrencyInstance(locale);
        DecimalFormatSymbols sym = df.getDecimalFormatSymbols();
        // All whitespace, no-break and narrow no-break spaces included, is removed first. This way
        // a space before or after the symbol never reaches the loop below. A null currency becomes
        // empty text and then fails the pattern check.
        String s = currency == null ? "" : currency.replaceAll("[\\s\\u00a0\\u202f]", "");
        boolean negative = false;
        // Accounting form: "(12.00)" is negative.
        if (s.startsWith("(") && s.endsWith(")")) {
            negative = true;
            s = s.substring(1, s.length() - 1);
        }
        // A leading hyphen or Unicode minus flips the sign, so "(-5)" ends up positive.
        if (s.startsWith("-") || s.startsWith("\u2212")) {
            negative = !negative;
            s = s.substring(1);
        }
        // The ISO code is stripped before the symbol, so that "USD" is not half-matched by "$".
        // Each is stripped once, at one end only.
        s = strip(s, sym.getInternationalCurrencySymbol());
        s = strip(s, sym.getCurrencySymbol());
        // This catches a sign exposed only once the symbol is gone, such as "$-5" or "5-". When
        // the text is already negative, the '-' stays and the loop below rejects it.
        if (!negative && (s.startsWith("-") || s.endsWith("-"))) {
            negative = true;
            s = s.startsWith("-") ? s.substring(1) : s.substring(0, s.length() - 1);
        }
        char grouping = sym.getGroupingSeparator();
        // s no longer holds whitespace. A space-like grouping separator is therefore mapped to a
        // plain space, which cannot occur in s.
        if (Character.isSpaceChar(grouping))
            grouping = ' ';
        StringBuilder plain = new StringBuilder();
        // Both decimal separators become '.' and grouping separators are dropped; any other char
        // rejects the text. Where grouping separators stand is not checked.
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c))
                plain.append(c);
            else if (c == sym.getMonetaryDecimalSeparator() || c == sym.getDecimalSeparator())
                plain.append('.');
            else if (c != grouping)
                throw new CFLocaleCurrencyFormatException();
        }
        String number = plain.toString();
        // Rejects empty text, several points, or a trailing point: "", "1.2.3" and "5." all fail,
        // while ".5" passes.
        if (!number.matches("\\d+(\\.\\d+)?|\\.\\d+"))
            throw new CFLocaleCurrencyFormatException();
        // "1.50" becomes 1.5. "100" strips to 1E+2, so its scale is brought back to 0 so that it
        // prints as "100".
        BigDecimal amount = new BigDecimal(number).stripTrailingZeros();
        if (amount.scale() < 0)
            amount = amount.setScale(0);
        if (negative && amount.signum() != 0)
            amount = amount.negate();
        // Plain form, never exponent notation. For example, "($1,234.50)" in en_US gives
        // "-1234.5".
        return amount.toPlainString();
    }

    /**
     * Only a format error means false; any other exception from LSParseCurrency still propagates.
     */
    public boolean IsCurrency(Locale locale, String currency) {
        try {
            LSParseCurrency(locale, currency);
            return true;
        } catch (CFLocaleCurrencyFormatException e) {
            return false;
        }
    }

    /** The euro-zone locale for a "language_COUNTRY" key, or null when it is none. */
    public Locale isEuroZoneCountry(String locString) {
        // Limit 2 leaves anything after a second '_' in the country part. Currency then rejects
        // that country and the method returns null.
        String[] parts = locString.split("_", 2);
        if (parts.length < 2 || parts[1].length() == 0)
            return null;
        Locale locale = new Locale(parts[0], parts[1]);
        try {
            // Throws IllegalArgumentException for a country that is not an ISO 3166 code. Returns
            // null for a country without a currency.
            Currency currency = Currency.getInstance(locale);
            return currency != null && currency.getCurrencyCode().equals("EUR") ? locale : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The text without the symbol at its start or end. */
    private static String strip(String s, String symbol) {
        if (symbol == null || symbol.length() == 0)
            return s;
        // The start is tried first, and only one end is stripped.
        if (s.startsWith(symbol))
            return s.substring(symbol.length());
        if (s.endsWith(symbol))
            return s.substring(0, s.length() - symbol.length());
        return s;
    }
}
