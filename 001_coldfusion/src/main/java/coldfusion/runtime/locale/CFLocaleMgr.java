package coldfusion.runtime.locale;

import coldfusion.runtime.NeoPageContext;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletResponse;

/**
 * Finds the CFML locale for a CFML locale name or a Java locale.
 */
public class CFLocaleMgr {

    /**
     * Built eagerly, so the name tables are full before any caller can reach getMgr.
     */
    private static final CFLocaleMgr mgr = new CFLocaleMgr();

    /** The CFML locale names, lower case, and their Java locales. */
    private final Map<String, Locale> byName = new LinkedHashMap<>();
    /** The CFML name of each Java locale in byName; the first name given to a locale wins. */
    private final Map<Locale, String> names = new LinkedHashMap<>();
    /**
     * Two threads may both build a CFLocale for one locale; the later put replaces the earlier
     * one.
     */
    private final Map<Locale, CFLocale> cache = new ConcurrentHashMap<>();
    /**
     * The JVM's locale list, taken once; it decides which unnamed Java locales are accepted.
     */
    private final Set<Locale> available = new HashSet<>(Arrays.asList(Locale.getAvailableLocales()));

    private CFLocaleMgr() {
        add("Chinese (China)", "zh", "CN");
        add("Chinese (Hong Kong)", "zh", "HK");
        add("Chinese (Taiwan)", "zh", "TW");
        add("Dutch (Belgian)", "nl", "BE");
        add("Dutch (Standard)", "nl", "NL");
        add("English (Australian)", "en", "AU");
        add("English (Canadian)", "en", "CA");
        add("English (New Zealand)", "en", "NZ");
        add("English (UK)", "en", "GB");
        add("English (US)", "en", "US");
        add("French (Belgian)", "fr", "BE");
        add("French (Canadian)", "fr", "CA");
        add("French (Standard)", "fr", "FR");
        add("French (Swiss)", "fr", "CH");
        add("German (Austrian)", "de", "AT");
        add("German (Standard)", "de", "DE");
        add("German (Swiss)", "de", "CH");
        add("Italian (Standard)", "it", "IT");
        add("Italian (Swiss)", "it", "CH");
        add("Japanese", "ja", "JP");
        add("Korean", "ko", "KR");
        add("Norwegian (Bokmal)", "nb", "NO");
        add("Norwegian (Nynorsk)", "nn", "NO");
        add("Portuguese (Brazilian)", "pt", "BR");
        add("Portuguese (Standard)", "pt", "PT");
        // Both Spanish names map to es_ES; putIfAbsent keeps "Spanish (Modern)" as the CFML name
        // of es_ES.
        add("Spanish (Modern)", "es", "ES");
        add("Spanish (Standard)", "es", "ES");
        add("Swedish", "sv", "SE");
    }

    private void add(String name, String language, String country) {
        Locale locale = new Locale(language, country);
        // Lower-cased with a fixed locale so lookups ignore case the same way under any default
        // locale.
        byName.put(name.toLowerCase(Locale.ENGLISH), locale);
        names.putIfAbsent(locale, name);
    }

    public static CFLocaleMgr getMgr() {
        return mgr;
    }

    /**
     * The locale of a CFML name ("German (Standard)") or of a Java locale name ("de_DE", "de-DE").
     */
    public CFLocale getCFLocale(String name) {
        if (name == null)
            throw new CFLocaleMgrException(name);
        String key = name.trim();
        Locale locale = byName.get(key.toLowerCase(Locale.ENGLISH));
        if (locale == null) {
            // A limit of 3 keeps anything after the second separator in the variant: "de_DE_A_B"
            // gives the variant "A_B".
            String[] parts = key.split("[_-]", 3);
            // A blank name or one starting with a separator ("_DE") has no language and is
            // rejected.
            if (parts[0].length() == 0)
                throw new CFLocaleMgrException(name);
            // Not checked here; getCFLocale(Locale) rejects a locale that is neither named nor
            // available.
            locale = parts.length == 1 ? new Locale(parts[0])
                    : parts.length == 2 ? new Locale(parts[0], parts[1])
                    : new Locale(parts[0], parts[1], parts[2]);
        }
        return getCFLocale(locale);
    }

    /** The CFML locale of a Java locale; its CFML name is the Java name when it has no other. */
    public CFLocale getCFLocale(Locale locale) {
        if (locale == null)
            throw new CFLocaleMgrException(null);
        CFLocale cflocale = cache.get(locale);
        if (cflocale == null) {
            String name = names.get(locale);
            if (name == null) {
                // An unnamed locale must be one the JVM reports, or the lookup fails; its name is
                // then, for example, "de_LU".
                if (!available.contains(locale))
                    throw new CFLocaleMgrException(locale.toString());
                name = locale.toString();
            }
            cflocale = new CFLocale(name, locale);
            cache.put(locale, cflocale);
        }
        return cflocale;
    }

    /** The locale of the JVM's default locale, or English (US) when that one has no country or is unknown. */
    public CFLocale getDefaultCFLocale() {
        Locale locale = Locale.getDefault();
        // A default with only a language (such as "en") or one the JVM does not list falls back to
        // English (US).
        if (locale.getCountry().length() > 0 && (names.containsKey(locale) || available.contains(locale)))
            return getCFLocale(locale);
        return getCFLocale(Locale.US);
    }

    /** The locale the page runs in: the locale of its response, which SetLocale sets. */
    public Locale getLocaleObj(NeoPageContext pageContext) {
        // With no page or no response, the JVM default stands in for SetLocale's locale.
        ServletResponse response = pageContext != null ? pageContext.getResponse() : null;
        if (response == null)
            return getDefaultCFLocale().GetJavaLocaleObj();
        return response.getLocale();
    }
}
