package coldfusion.tagext.net;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Makes the relative URLs of a fetched page absolute (cfhttp resolveURL): the values of the
 * href, src, action, background and codebase attributes. Values with a scheme (http:, mailto:,
 * javascript:...) and in-page anchors (#name) stay as they are.
 */
public class ResolvePage {

    /**
     * Group 1 is the attribute name up to '=', so a match needs whitespace before the name;
     * "data-href=" is not matched. Group 2 is the value: double-quoted, single-quoted, or bare up
     * to whitespace, '>' or a quote.
     */
    private static final Pattern LINK = Pattern.compile(
            "(\\s(?:href|src|action|background|codebase)\\s*=\\s*)(\"[^\"]*\"|'[^']*'|[^\\s>\"']+)",
            Pattern.CASE_INSENSITIVE);
    /**
     * A URI scheme is a letter, then letters, digits, '+', '.' or '-', then ':'. Such links, and
     * in-page "#name" anchors, are kept as written.
     */
    private static final Pattern ABSOLUTE = Pattern.compile("^(?:[a-zA-Z][a-zA-Z0-9+.-]*:|#)");

    /** page with its relative URLs made absolute against url. */
    public String resolve(String page, String url) {
        String base = prepareUrl(url);
        Matcher m = LINK.matcher(page);
        StringBuffer out = new StringBuffer(page.length());
        while (m.find()) {
            String value = m.group(2);
            String quote = value.startsWith("\"") || value.startsWith("'") ? value.substring(0, 1) : "";
            String link = value.substring(quote.length(), value.length() - quote.length());
            // A blank value is left alone. Otherwise the trimmed link is resolved, so spaces
            // inside the quotes are dropped.
            if (link.trim().length() > 0 && !ABSOLUTE.matcher(link.trim()).find())
                value = quote + absolute(base, link.trim()) + quote;
            // A URL may hold '$' or '\', which appendReplacement would read as group references.
            m.appendReplacement(out, Matcher.quoteReplacement(m.group(1) + value));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** url made ready to resolve against: the base that relative links start from. */
    public String prepareUrl(String url) {
        int cut = url.length();
        for (int i = 0; i < cut; i++) {
            if (url.charAt(i) == '?' || url.charAt(i) == '#')
                cut = i;
        }
        url = url.substring(0, cut);
        int authority = url.indexOf("://");
        authority = authority < 0 ? 0 : authority + 3;
        int slash = url.lastIndexOf('/');
        return slash < authority ? url + "/" : url.substring(0, slash + 1);
    }

    private static String absolute(String base, String link) {
        try {
            // URI.create throws IllegalArgumentException for text that is not a valid URI, such as
            // one with a space. A root-relative link is then joined to the scheme and host; any
            // other link is appended to the base.
            return URI.create(base).resolve(link).toString();
        } catch (IllegalArgumentException e) {
            if (link.startsWith("/")) {
                int host = base.indexOf('/', base.indexOf("://") + 3);
                return base.substring(0, host) + link;
            }
            return base + link;
        }
    }
}
