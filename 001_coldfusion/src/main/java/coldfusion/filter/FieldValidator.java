package coldfusion.filter;

import coldfusion.runtime.NeoException;
import coldfusion.tagext.validation.CFNumberValidator;
import coldfusion.tagext.validation.CFTypeValidationException;
import coldfusion.tagext.validation.CFTypeValidator;
import coldfusion.tagext.validation.CFTypeValidatorFactory;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Server-side validation of form fields named by a hidden field with a validation suffix.
 */
public class FieldValidator {

    /** The validation suffixes of hidden form fields, upper-cased. */
    public static final Set suffixes = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] {
        "_INTEGER", "_FLOAT", "_RANGE", "_DATE", "_TIME", "_EURODATE", "_REQUIRED"})));

    /**
     * Case-insensitive with an optional sign: "min = -5" gives group 1 "min" and group 2 "-5".
     */
    private static final Pattern BOUND = Pattern.compile("(?i)(MIN|MAX)\\s*=\\s*([-+]?[0-9.]+)");

    /** A required field was not filled in. */
    public static class RequiredValidatorException extends NeoException {
        public String fieldName;
        public String value;

        public RequiredValidatorException(String fieldName, String value) {
            this.fieldName = fieldName;
            this.value = value;
            msg = "You must enter a value in the " + fieldName + " field.";
        }
    }

    public FieldValidator() {
    }

    /**
     * True for a validation field: a name (longer than its suffix) that ends in one of the
     * validation suffixes; such fields are left out of FIELDNAMES.
     */
    public static boolean isSpecialValidator(String fieldName) {
        // Only the last underscore counts: "qty_integer" has suffix "_INTEGER" and matches. A name
        // that is only a suffix (u == 0) does not. ENGLISH keeps upper-casing independent of the
        // default locale, so a Turkish locale cannot turn "i" into a dotted capital.
        int u = fieldName.lastIndexOf('_');
        return u > 0 && suffixes.contains(fieldName.substring(u).toUpperCase(Locale.ENGLISH));
    }

    /**
     * Checks the field that validatorField guards; returns its error message or "". The message is
     * the validation field's value, or a default one when that is empty; for _RANGE the value
     * gives the bounds ("MIN=1 MAX=10"). An empty field fails only _REQUIRED.
     */
    public String validate(String validatorField, String suffix, FormScope form) {
        // The suffix must be the name's actual tail: "qty_INTEGER" guards "qty".
        String base = validatorField.substring(0, validatorField.length() - suffix.length());
        String rule = String.valueOf(form.get(validatorField));
        // A missing field counts as empty, and so does one of only spaces after trim.
        String value = form.get(base) == null ? "" : String.valueOf(form.get(base)).trim();
        if (suffix.equals("_REQUIRED")) {
            if (value.length() > 0) {
                return "";
            }
            return rule.length() > 0 ? rule : new RequiredValidatorException(base, value).getMessage();
        }
        // All rules but _REQUIRED accept an empty value.
        if (value.length() == 0) {
            return "";
        }
        String what;
        CFTypeValidator validator;
        if (suffix.equals("_RANGE")) {
            CFNumberValidator range = new CFNumberValidator();
            Matcher m = BOUND.matcher(rule);
            // A rule with no MIN or MAX sets no bound.
            while (m.find()) {
                if (m.group(1).equalsIgnoreCase("MIN")) {
                    range.setLowerBound(false, Double.parseDouble(m.group(2)));
                } else {
                    range.setUpperBound(false, Double.parseDouble(m.group(2)));
                }
            }
            validator = range;
            what = "in the range " + rule.trim();
            // For _RANGE the field's value holds the bounds rather than a message, so a failure
            // uses the default message.
            rule = "";
        } else {
            // "_EURODATE" gives "eurodate".
            String type = suffix.substring(1).toLowerCase(Locale.ENGLISH);
            validator = CFTypeValidatorFactory.getExtendedValidator(type);
            what = type.equals("integer") ? "an integer" : type.equals("float") ? "a number"
                    : type.equals("eurodate") ? "a European date (day/month/year)" : "a " + type;
        }
        try {
            validator.validate(value);
            return "";
        } catch (CFTypeValidationException e) {
            // A custom message from the validation field wins over the default one.
            return rule.length() > 0 ? rule : "The value entered in the " + base + " field (" + value + ") must be " + what + ".";
        }
    }
}
