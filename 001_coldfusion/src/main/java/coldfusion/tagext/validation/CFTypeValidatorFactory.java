package coldfusion.tagext.validation;

import coldfusion.runtime.StringFunc;
import coldfusion.sql.QueryTable;
import coldfusion.util.DateUtils;

import java.io.StringReader;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Gives the validator of a validation type.
 */
public class CFTypeValidatorFactory {

    /** Checks the string form of a simple value against a whole-string pattern. */
    private static class RegExValidator extends CFTypeValidator {
        private final Pattern pattern;

        RegExValidator(String regex, int mask) {
            try {
                pattern = new Perl5Compiler().compile(regex, mask | Perl5Compiler.READ_ONLY_MASK);
            } catch (MalformedPatternException e) {
                throw new StringFunc.MalformedRegexException(regex, e);
            }
        }

        public void validate(String value) {
            if (!new Perl5Matcher().matches(value, pattern))
                throw new CFTypeValidationException();
        }
    }

    /** Accepts values of one Java type only. */
    private static class InstanceValidator extends CFTypeValidator {
        private final Class type;

        InstanceValidator(Class type) {
            this.type = type;
        }

        public void validate(Object value) {
            if (!type.isInstance(value))
                throw new CFTypeValidationException();
        }

        public void validate(String value) {
            validate((Object) value);
        }
    }

    private static final String EMAIL = "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
            + "@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?";
    private static final String URL = "(?i)((https?|ftp|file)://(\\[[0-9A-Fa-f:.]+\\]|[^\\s/?#\\[\\]]+)(:\\d+)?([/?#]\\S*)?"
            + "|(mailto|news):\\S+)";

    /** The validator of a type name (integer, email, uuid...), or null for an unknown name. */
    public static CFTypeValidator getExtendedValidator(String type) {
        String t = type.toLowerCase(Locale.ENGLISH);
        if (t.equals("any"))
            return new CFTypeValidator() {
                public void validate(Object value) {
                }
            };
        if (t.equals("string"))
            return new CFTypeValidator();
        if (t.equals("array"))
            return new InstanceValidator(List.class);
        if (t.equals("struct"))
            return new InstanceValidator(Map.class);
        if (t.equals("binary"))
            return new InstanceValidator(byte[].class);
        if (t.equals("query"))
            return new InstanceValidator(QueryTable.class);
        if (t.equals("numeric") || t.equals("float"))
            return new CFNumberValidator();
        if (t.equals("integer")) {
            CFNumberValidator v = new CFTypeValidatorFactory.IntegerValidator();
            v.setLowerBound(false, Integer.MIN_VALUE);
            v.setUpperBound(false, Integer.MAX_VALUE);
            return v;
        }
        if (t.equals("boolean"))
            return new CFTypeValidator() {
                public void validate(String value) {
                    String s = value.trim().toLowerCase(Locale.ENGLISH);
                    if (!(s.equals("yes") || s.equals("no") || s.equals("true") || s.equals("false")))
                        new CFNumberValidator().validate(s);
                }
            };
        if (t.equals("date") || t.equals("time"))
            return new CFTypeValidator() {
                public void validate(Object value) {
                    if (!DateUtils.isDate(value))
                        throw new CFTypeValidationException();
                }

                public void validate(String value) {
                    validate((Object) value);
                }
            };
        if (t.equals("usdate"))
            return new DateValidator(false);
        if (t.equals("eurodate"))
            return new DateValidator(true);
        if (t.equals("email"))
            return new RegExValidator(EMAIL, Perl5Compiler.DEFAULT_MASK);
        if (t.equals("url") || t.equals("urlipv6"))
            return new RegExValidator(URL, Perl5Compiler.DEFAULT_MASK);
        if (t.equals("uuid"))
            return new RegExValidator("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{16}", Perl5Compiler.DEFAULT_MASK);
        if (t.equals("guid"))
            return new RegExValidator("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}", Perl5Compiler.DEFAULT_MASK);
        if (t.equals("ssn") || t.equals("social_security_number"))
            return new RegExValidator("\\d{3}[- ]?\\d{2}[- ]?\\d{4}", Perl5Compiler.DEFAULT_MASK);
        if (t.equals("telephone"))
            return new RegExValidator("(\\+?1[-. ]?)?(\\([2-9]\\d{2}\\)|[2-9]\\d{2})[-. ]?\\d{3}[-. ]?\\d{4}(\\s*(x|ext\\.?)\\s*\\d+)?",
                    Perl5Compiler.CASE_INSENSITIVE_MASK);
        if (t.equals("zipcode"))
            return new RegExValidator("\\d{5}([- ]\\d{4})?", Perl5Compiler.DEFAULT_MASK);
        if (t.equals("variablename"))
            return new RegExValidator("[A-Za-z_$][A-Za-z0-9_$]*", Perl5Compiler.DEFAULT_MASK);
        if (t.equals("creditcard"))
            return new CFTypeValidator() {
                public void validate(String value) {
                    String digits = value.replaceAll("[ -]", "");
                    if (!digits.matches("\\d{13,19}"))
                        throw new CFTypeValidationException();
                    int sum = 0;
                    for (int i = 0; i < digits.length(); i++) {
                        int d = digits.charAt(digits.length() - 1 - i) - '0';
                        sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
                    }
                    if (sum % 10 != 0)
                        throw new CFTypeValidationException();
                }
            };
        if (t.equals("xml"))
            return new CFTypeValidator() {
                public void validate(Object value) {
                    if (!(value instanceof org.w3c.dom.Node))
                        super.validate(value);
                }

                public void validate(String value) {
                    try {
                        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                        DocumentBuilder builder = factory.newDocumentBuilder();
                        builder.setErrorHandler(new DefaultHandler());
                        builder.parse(new InputSource(new StringReader(value)));
                    } catch (Exception e) {
                        throw new CFTypeValidationException();
                    }
                }
            };
        return null;
    }

    public static CFTypeValidator getRegExValidator(String pattern) {
        return new RegExValidator(pattern, Perl5Compiler.DEFAULT_MASK);
    }

    /** A whole number within the bounds. */
    private static class IntegerValidator extends CFNumberValidator {
        public void validate(String value) {
            super.validate(value);
            if (!value.trim().matches("[-+]?\\d+"))
                throw new CFTypeValidationException();
        }
    }

    /** A date written month/day/year (or day/month/year for euro), with / - or . between. */
    private static class DateValidator extends CFTypeValidator {
        private final boolean euro;

        DateValidator(boolean euro) {
            this.euro = euro;
        }

        public void validate(Object value) {
            if (!(value instanceof java.util.Date))
                super.validate(value);
        }

        public void validate(String value) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{2}|\\d{4})").matcher(value.trim());
            if (!m.matches())
                throw new CFTypeValidationException();
            int month = Integer.parseInt(m.group(euro ? 2 : 1));
            int day = Integer.parseInt(m.group(euro ? 1 : 2));
            int year = Integer.parseInt(m.group(3));
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(Calendar.YEAR, year);
            c.set(Calendar.MONTH, month - 1);
            if (month < 1 || month > 12 || day < 1 || day > c.getActualMaximum(Calendar.DAY_OF_MONTH))
                throw new CFTypeValidationException();
        }
    }
}
