package coldfusion.runtime;
import coldfusion.compiler.ParseException;
import coldfusion.filter.FormScope;
import coldfusion.filter.FusionContext;
import coldfusion.filter.UrlScope;
import coldfusion.runtime.locale.CFLocale;
import coldfusion.runtime.locale.CFLocaleBase;
import coldfusion.runtime.locale.CFLocaleCurrencyFormatException;
import coldfusion.runtime.locale.CFLocaleMgr;
import coldfusion.runtime.locale.CFLocaleMgrException;
import coldfusion.runtime.locale.CFLocaleParseCurrencyException;
import coldfusion.security.UserUtils;
import coldfusion.server.NumberFormatter;
import coldfusion.sql.QueryTable;
import coldfusion.util.DateUtils;
import coldfusion.util.RuntimeWrapper;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class CFPage extends CfJspPage {
    
    /**
     * Shared by every page. The LS functions dereference both fields without null checks, so they
     * must be set before any locale-sensitive call.
     */
    private static CFLocaleMgr cfLocaleMgr;
    private static LSCurrencyFunctions currfuncs;

    public static class FormURLScopeOnlyException extends ExpressionException {
        
    }
    
    public static class FormParsingIOException extends ExpressionException {
        public String charset = null;
        public FormParsingIOException(String encoding, Throwable e) {
            super(e);
            this.charset = encoding;
        }
    }
    
    public static class InvalidDateException extends ExpressionException {
        private static final long serialVersionUID = 1L;
        /**
         * Holds the name of the date function that got a null date, for example "DateDiff".
         */
        public String name;

        InvalidDateException(String name) {
            this.name = name;
        }
    }

    public final String GetUserRoles() {
        return UserUtils.getUserRoles();
    }
    
    public final boolean IsUserLoggedIn() {
        return !"".equals(GetAuthUser());
    }

    public final boolean IsUserInAnyRole(String roleList) {
        return UserUtils.isUserInAnyRole(roleList);
    }
    
    public final String GetAuthUser() {
        return UserUtils.getAuthUser();
    }

    /**************************************************************
     * Query functions
     **************************************************************/
    public static boolean IsQuery(Object q) {
        return QueryFunction.IsQuery(q);
    }

    public final QueryTable QueryNew(String collist) {
        return QueryFunction.QueryNew(collist);
    }

    public final QueryTable QueryNew(String collist, String coltype) {
        return QueryFunction.QueryNew(collist, coltype);
    }

    public final QueryTable QueryNew(String collist, String coltype, Object rowData) {
        QueryTable result = null;
        // A null, empty or whitespace-only type list counts as absent, and the query is built from
        // column names alone.
        if (coltype != null && coltype.trim().length() != 0) {
            result = QueryFunction.QueryNew(collist, coltype);
        } else {
            result = QueryFunction.QueryNew(collist);
        }
        // Without row data the new query has no rows.
        if (rowData != null) {
            QueryFunction.QueryAddRow(result, rowData);
        }
        return result;
    }

    public final int QueryAddRow(Object query) {
        return QueryFunction.QueryAddRow(query);
    }

    public final int QueryAddColumn(Object query, String columnName, List elements) {
        return QueryFunction.QueryAddColumn(query, columnName, elements);
    }

    public final int QueryAddColumn(Object query, String columnName, String columnType, List elements) {
        return QueryFunction.QueryAddColumn(query, columnName, columnType, elements);
    }

    /**
     * A String or Number argument is taken as a row count; anything else as row data.
     */
    public final int QueryAddRow(Object query, Object obj) {
        if (obj instanceof String) {
            // Integer.parseInt accepts only whole-number text, so "2.0" or "abc" throws
            // NumberFormatException here.
            int intValue = Integer.parseInt((String) obj);
            return QueryFunction.QueryAddRow(query, intValue);
        } else if (obj instanceof Number) {
            // Fractions are truncated, for example 2.9 adds 2 rows.
            int intValue = ((Number) obj).intValue();
            return QueryFunction.QueryAddRow(query, intValue);
        }
        // Any other value, including null, is handed on as row data.
        return QueryFunction.QueryAddRow(query, obj);
    }

    public final Struct QueryGetRow(Object query, int rowNum) {
        return QueryFunction.QueryGetRow(query, rowNum);
    }

    public final boolean QuerySetCell(Object query, String column_name, Object value) {
        return QueryFunction.QuerySetCell(query, column_name, value);
    }

    public final boolean QuerySetCell(Object query, String column_name, Object value, int row_number) {
        return QueryFunction.QuerySetCell(query, column_name, value, row_number);
    }

    /**
     * Convert query to struct: pages, total, startrow, endrow, records, columns[] columns[]: column names rows[]: the arrays of values
     */
    public final Struct QueryConvertForGrid(Object gridQuery, double pageNum, double pageSize) {
        return QueryFunction.QueryConvertForGrid(gridQuery, pageNum, pageSize);
    }

    /**
     * Sets the encoding on the specified scope ("FORM" or "URL") to the specified encoding.
     * 
     * @param scope
     *          The specified scope on which to set the encoding.
     * @param charset
     *          The charset to set on the specified scope.
     * @throws FormParsingIOException
     *          if an IOException is caught attempting to read the contents of the form scope.
     * @throws FormURLScopeOnlyException
     *          if the specified scope is neither "FORM" or "URL".
     */
    public final void SetEncoding(String scope, String charset) {
        if ("FORM".equalsIgnoreCase(scope)) {
            FormScope s = (FormScope) pageContext.findAttribute("FORM");
            // If the page has no FORM scope, the call does nothing.
            if (s != null) {
                try {
                    FusionContext current = FusionContext.getCurrent();
                    s.setEncoding(charset, current.request, current.application);
                } catch (IOException e) {
                    // The charset is kept on the exception so the error can name the encoding that
                    // failed.
                    throw new FormParsingIOException(charset, e);
                }
            }
        } else if ("URL".equalsIgnoreCase(scope)) {
            UrlScope s = (UrlScope) pageContext.findAttribute("URL");
            if (s != null) {
                s.setEncoding(charset);
            }
        } else {
            // Scope names are compared case-insensitively; anything other than FORM or URL is
            // rejected.
            throw new FormURLScopeOnlyException();
        }
    }

    /**
     * Gets the encoding for the specified scope ("FORM" or "URL").
     * 
     * @param scope
     *          The specified scope for which to retrieve the current encoding.
     * @return The current encoding character set.
     * @throws FormURLScopeOnlyException
     *          if the specified scope is neither "FORM" or "URL".
     */
    public final String GetEncoding(String scope) {
        String charset = null;
        if ("FORM".equalsIgnoreCase(scope)) {
            FormScope s = (FormScope) pageContext.findAttribute("FORM");
            if (s != null) {
                charset = s.getEncoding();
            }
        } else if ("URL".equalsIgnoreCase(scope)) {
            UrlScope s = (UrlScope) pageContext.findAttribute("URL");
            if (s != null) {
                charset = s.getEncoding();
            }
        } else {
            throw new FormURLScopeOnlyException();
        }
        // A missing scope, or one with no explicit encoding, reports the runtime's default
        // charset.
        if (charset == null) {
            charset = RuntimeServiceImpl.getDefaultCharset();
        }
        return charset;
    }

    private String getRequestCharset() {
        UrlScope us = (UrlScope) pageContext.findAttribute("URL");
        // An explicit URL encoding takes precedence over the FORM encoding, and the default
        // charset is used only when neither scope has one.
        if (us != null && us.getEncoding() != null)
            return us.getEncoding();
        FormScope fs = (FormScope) pageContext.findAttribute("FORM");
        if (fs != null && fs.getEncoding() != null)
            return fs.getEncoding();
        return RuntimeServiceImpl.getDefaultCharset();
    }

    public static boolean IsSimpleValue(Object obj) {
        // Null is not a simple value, because instanceof is false for null. Dates count as simple.
        return obj instanceof Number ||
            obj instanceof String ||
            obj instanceof Character ||
            obj instanceof Boolean ||
            obj instanceof Date;
    }

    public static OleDate CreateODBCDate(Date date) {
        // A UTC-typed input keeps its UTC flavour in the result.
        if (date instanceof UTCOleDateTime)
            return new UTCOleDate(date);
        return new OleDate(date);
    }

    public final OleDateTime CreateDate(int y, int m, int d) {
        return DateUtils.createDate(y, m, d);
    }

    public static OleDateTime CreateODBCDateTime(Date date) {
        if (date instanceof UTCOleDateTime)
            return (UTCOleDateTime) date;
        return new OleDateTime(date);
    }

    public final OleDateTime CreateDateTime(int y, int mon, int d, int h, int min, int s) {
        return DateUtils.createDateTime(y, mon, d, h, min, s);
    }

    public static OleTime CreateODBCTime(Date date) {
        if (date instanceof UTCOleDateTime)
            return new UTCOleTime(date);
        return new OleTime(date);
    }

    public final OleDateTime CreateTime(int hour, int min, int sec) {
        return DateUtils.createTime(hour, min, sec);
    }

    // Result is expressed in days
    public final double CreateTimeSpan(double days, double hour, double min, double sec) {
        // Everything is folded into fractional days, working inward from seconds. For example 1
        // day, 12 h, 30 min, 0 s gives 1 + ((0/60 + 30)/60 + 12)/24 = 1 + 12.5/24 = 1.5208333.
        return days + ((sec / 60. + min) / 60. + hour) / 24;
    }

    public final OleDateTime Now() {
        return new OleDateTime(System.currentTimeMillis());
    }

    public final int DatePart(String datepart, Date date) {
        // Null is reported as an invalid date named after the function instead of being passed to
        // DateUtils.
        if (date == null)
            throw new InvalidDateException("DatePart");
        return DateUtils.getDatePart(datepart, date);
    }

    public final OleDateTime DateAdd(String datepart, String units, Date date)
    throws NumberFormatException {
        if (date == null)
            throw new InvalidDateException("DateAdd");
        return DateUtils.addDate(datepart, units, date);
    }

    public final OleDateTime DateConvert(String conversionType, Date date) {
        if (date == null)
            throw new InvalidDateException("DateConvert");
        return DateUtils.convertDate(conversionType, date);
    }

    public final int _datePart(Date date, String datepart) {
        return DatePart(datepart, date);
    }

    public final OleDateTime _dateAdd(Date date, String datepart, String units)
    throws NumberFormatException {
        return DateAdd(datepart, units, date);
    }

    public final OleDateTime _dateConvert(Date date, String conversionType) {
        return DateConvert(conversionType, date);
    }

    public final long _dateDiff(Date dateFrom, String datepart, Date date) {
        // The receiver date dateFrom becomes DateDiff's second date and date its first, so the
        // argument order here differs from the other underscore forms, which pass their arguments
        // straight through.
        return DateDiff(datepart, date, dateFrom);
    }

    public final int DateCompare(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            throw new InvalidDateException("DateCompare");
        return DateUtils.compareDate(date1, date2);
    }

    public final int DateCompare(Date date1, Date date2, String part)
    throws IllegalDateArgumentException {
        if (date1 == null || date2 == null)
            throw new InvalidDateException("DateCompare");
        
        return DateUtils.compareDate(date1, date2, part);
    }

    public final long DateDiff(String datepart, Date date1, Date date2)
    throws IllegalDateArgumentException {
        if (date1 == null || date2 == null)
            throw new InvalidDateException("DateDiff");
        
        return DateUtils.getDateDiff(datepart, date1, date2);
    }

    public final int Year(Date date) {
        return DateUtils.getYear(date);
    }

    public final int Quarter(Date date) {
        return DateUtils.getQuarter(date);
    }

    public final int Month(Date date) {
        return DateUtils.getMonth(date);
    }

    public final int Week(Date date) {
        return DateUtils.getWeekOfYear(date);
    }

    public final int Day(Date date) {
        return DateUtils.getDayOfMonth(date);
    }

    public final int Hour(Date date) {
        return DateUtils.getHour(date);
    }

    public final int Minute(Date date) {
        return DateUtils.getMinute(date);
    }

    public final int Second(Date date) {
        return DateUtils.getSecond(date);
    }

    public final int DayOfWeek(Date date) {
        return DateUtils.getDayOfWeek(date);
    }

    public final int FirstDayOfMonth(Date date) {
        return DateUtils.getFirstDayOfMonth(date);
    }

    public final String DayOfWeekAsString(int dayofweek) {
        return DayOfWeekAsString(dayofweek, null);
    }

    public final String DayOfWeekAsString(int dayofweek, String locale) {
        // A null locale means the page's current locale.
        if (locale == null)
            locale = GetLocale();
        return DateUtils.getDayOfWeekAsString(dayofweek, locale);
    }

    public final String MonthAsString(int month) {
        return MonthAsString(month, null);
    }

    public final String MonthAsString(int month, String locale) {
        if (locale == null)
            locale = GetLocale();
        return DateUtils.getMonthAsString(month, locale);
    }

    public final int DayOfYear(Date date) {
        return DateUtils.getDayOfYear(date);
    }

    public final int DaysInMonth(Date date) {
        return DateUtils.getDaysInMonth(date);
    }

    public final int DaysInYear(Date date) {
        return DateUtils.getDaysInYear(date);
    }
    public static boolean IsLeapYear(int year) {
        return DateUtils.isLeapYear(year);
    }
    
    public static boolean IsNumeric(Object runtimeValue) {
        return internalIsNumeric(runtimeValue);
    }

    public static boolean IsNumericDate(Object runtimeValue) { 
        return internalIsNumericDate(runtimeValue);
    }

    public static boolean IsDate(Object o) {
        return DateUtils.isDate(o);
    }
    
    public final double getNumericDate(String date){
        return DateUtils.getNumericDate(date);
    }

    public static Date ParseDateTime(String date) {
        return DateUtils.parseDateTime(date);
    }
    

    public static Date ParseDateTime(String date, String format) {
        return DateUtils.parseDateTime(date, format);
    }

    public final String DateFormat(Date date) {
        return DateFormat(date, "dd-mmm-yy");
    }

    public final String DateFormat(Date date, String mask) {
        // A null date formats as an empty string.
        if (date == null)
            return "";
        // The plain format functions always use US English, whatever locale the page has set. The
        // LS variants use the page locale instead.
        return LSDateFormat(date, mask, "English (US)");
    }

    public final String TimeFormat(Date date) {
        return TimeFormat(date, "hh:mm tt");
    }

    public final String TimeFormat(Date date, String mask) {
        return LSTimeFormat(date, mask, "English (US)");
    }

    public final String DateTimeFormat(Date date) {
        return DateTimeFormat(date, "dd-MMM-yyyy HH:nn:ss");
    }

    public final String DateTimeFormat(Date date, String mask) {
        return LSDateTimeFormat(date, mask, "English (US)");
    }
    
    public final String DateTimeFormat(Date date, String mask, String timeZone) {
        return LSDateTimeFormat(date, mask, "English (US)", timeZone);
    }

    public final String LSDateTimeFormat(Date date) {
        return LSDateTimeFormat(date, "dd-MMM-yyyy HH:nn:ss", null);
    }

    public final String LSDateTimeFormat(Date date, String mask) {
        return LSDateTimeFormat(date, mask, null);
    }

    public final String LSDateTimeFormat(Date date, String mask, String locale) {
        return LSDateTimeFormat(date, mask, locale, null);
    }

    /**
     * Formats the date with the given mask, locale (current locale if null) and time zone.
     */
    public final String LSDateTimeFormat(Date date, String mask, String locale, String timeZone) {
        if (date == null)
            return "";
        // A null locale means the page's current locale.
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale != null ? locale : GetLocale());
        return DateUtils.formatDateTime(date, mask, cflocale, timeZone);
    }

    public final boolean LSIsDate(Object o)
    {
        return LSIsDate(o, null);
    }

    public final boolean LSIsDate(Object o, String loc)
    {
        // Date objects are dates in any locale, so no locale lookup is needed.
        if (o instanceof Date) {
            return true;
        }
        if (o instanceof String) {
            // Strings made only of digits are rejected before locale parsing, so a plain number is
            // never taken as a date.
            if (CFLocaleBase.isNumberOnly((String) o))
                return false;
            try {
                CFLocale cflocale = cfLocaleMgr.getCFLocale(loc != null ? loc : GetLocale());
                return cflocale.IsDate((String) o);
            } catch (CFLocaleMgrException e) {
                 // An unknown locale makes the test answer false instead of throwing.
                 return false;
            }
        } else {
            // Null and every non-String, non-Date value are not dates.
            return false;
        }
    }
 
     public final String LSParseCurrency(String currency)
     {
      return LSParseCurrency(currency,null);
     }
    
     public final String LSParseCurrency(String currency,String loc)
     {
    Locale locale;
        if (loc != null)
    {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
        locale = cflocale.GetJavaLocaleObj();
    }
    else
    {
       locale = GetLocaleObj();
       
        }
    String currStr;
    try {
            // Currency format errors are rethrown unchecked inside RuntimeWrapper.
            currStr = currfuncs.LSParseCurrency(locale,currency);
    } catch (CFLocaleCurrencyFormatException ce) {
        throw new RuntimeWrapper(ce);
    }
    return currStr;
    }
    
    public final String LSParseEuroCurrency(String currency)
    {
        return LSParseEuroCurrency(currency,null);
    }

     public final String LSParseEuroCurrency(String currency,String loc) 
    {
        Locale currLocale;
        if (loc != null)
        {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
            currLocale = cflocale.GetJavaLocaleObj();
        }
    else
    {
       currLocale = GetLocaleObj();
       
            }
        // The lookup key is language and country joined by an underscore, for example "fr" and
        // "FR" give "fr_FR".
        String locString = currLocale.getLanguage() + "_" + currLocale.getCountry();
         Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
      if (eurolocale !=null)
    {
     return currfuncs.LSParseCurrency(eurolocale,currency);
    }    
    else
    {
    /*
    * If input is not a Euro-zone country/Language then behavior is similar to
    * LSParseCurrency
    */
    return LSParseCurrency(currency, loc);
    }

    }

    public final boolean LSIsCurrency(String currency)
    {
        return LSIsCurrency(currency,null);
    }

     public final boolean LSIsCurrency(String currency,String loc) 
    {
        Locale locale;
        if (loc == null)
        {
            locale = GetLocaleObj();
        }
    else
    {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
        locale = cflocale.GetJavaLocaleObj();
            }
    if (!currfuncs.IsCurrency(locale,currency))
        {
        String locString = locale.getLanguage() + "_" + locale.getCountry();
        Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
        // The euro-zone locale is tried only when the first check failed and it differs from the
        // locale already checked, so the same test never runs twice.
        if ((eurolocale !=null) && !eurolocale.equals(locale))
            {
                return     currfuncs.IsCurrency(eurolocale,currency);
        }
        else
            {
            return false;
        }
    }
        return true;
    }
    
    public static OleDateTime internal_LSParseDateTime(String date, Locale javaLocaleObj) {
        return DateUtils.parseDateTime(date, javaLocaleObj);
    }

    public final OleDateTime LSParseDateTime(String date) {
        return LSParseDateTime(date, null);
    }

    public final OleDateTime LSParseDateTime(String date, String loc) {
        return LSParseDateTime(date, loc, null);
    }

    public final OleDateTime LSParseDateTime(String date, String loc, String format) {
        try {
            CFLocale cflocale = cfLocaleMgr.getCFLocale(loc != null ? loc : GetLocale());
            // Without a format, parsing falls back to the locale's own date patterns.
            if (format != null) {
                return cflocale.ParseDateTime(date, format);
            }
            return cflocale.ParseDateTime(date);
        } catch (CFLocaleBase.InvalidDateTimeException e) {
            // Both invalid dates and unknown locales reach the caller wrapped in RuntimeWrapper.
            throw new RuntimeWrapper(e);
        } catch (CFLocaleMgrException e) {
            throw new RuntimeWrapper(e);
        }
    }

    public final String LSCurrencyFormat(Object num, String type, String loc) {
        String stringCurrency;
        try {
            // The locale here is resolved directly from loc; the two-argument form below uses the
            // page locale.
            Locale locale = cfLocaleMgr.getCFLocale(loc).GetJavaLocaleObj();
            stringCurrency = currfuncs.LSCurrencyFormat(locale,formattableDouble(num),type);
        } catch (CFLocaleParseCurrencyException ce) {
            throw new RuntimeWrapper(ce);
        }
        return stringCurrency;
    }
    
    public final String LSCurrencyFormat(Object num, String type) {
        String stringCurrency;
        try {
            // An empty value formats as zero currency through formattableDouble.
            Locale locale = GetLocaleObj();
            stringCurrency = currfuncs.LSCurrencyFormat(locale, formattableDouble(num), type);    
        } catch (CFLocaleParseCurrencyException ce) {
            throw new RuntimeWrapper(ce);
        }
        return stringCurrency;
        
    }

    public final String LSCurrencyFormat(Object num) {
        return LSCurrencyFormat(num, "local");
    }

    public final String LSEuroCurrencyFormat(Object num) {
        return LSEuroCurrencyFormat(num, "Local");
    }

    public final String LSEuroCurrencyFormat(Object num, String type) {
        return LSEuroCurrencyFormat(num, type, null);
    }

    public final String LSEuroCurrencyFormat(Object num, String type, String loc) {
        Locale locale;
        if (loc != null)
    {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
        locale = cflocale.GetJavaLocaleObj();
    }
    else
    {
       locale = GetLocaleObj();
       
    }
    
    String locString = locale.getLanguage() + "_" + locale.getCountry();
         Locale eurolocale = currfuncs.isEuroZoneCountry(locString);
    
      
      if (eurolocale !=null)
    {
     // Euro-zone locales are formatted with the locale returned by the lookup, not with the
     // caller's locale.
     return currfuncs.LSCurrencyFormat(eurolocale, formattableDouble(num), type);
    }    
    else
    {
    /*
    * If input is not a Euro-zone country/Language then behavior is similar to
    * LSCurrencyFormat
    */
    return loc != null ? LSCurrencyFormat(num, type, loc) : LSCurrencyFormat(num, type);
    }

    }

    public final String LSDateFormat(Object date) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(GetLocale());
        return DateUtils.formatDate(date, cflocale);
    }

    public final String LSDateFormat(Object date, String mask) {
        return LSDateFormat(date, mask, null);
    }

    public final String LSDateFormat(Object date, String mask, String loc) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc != null ? loc : GetLocale());
        return DateUtils.formatDate(date, cflocale, mask);
    }

    public final String LSTimeFormat(Object date) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(GetLocale());
        return DateUtils.formatTime(date, cflocale);
    }

    public final String LSTimeFormat(Object date, String mask) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(GetLocale());
        return DateUtils.formatTime(date, mask, cflocale);
    }

    public final String LSTimeFormat(Object date, String mask, String loc) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(loc);
        return DateUtils.formatTime(date, mask, cflocale);
    }

    public final String LSNumberFormat(Object value, String mask) {
        return LSNumberFormat(value, mask, null);
    }

    public final String LSNumberFormat(Object value, String mask, String locale) {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale != null ? locale : GetLocale());
        // The conversion stays outside the try block, so a value that cannot be turned into a
        // number still throws. Only failures inside FormatNumber are turned into an empty result.
        double number = formattableDouble(value);
        try {
            return cflocale.FormatNumber(number, mask);
        } catch (Exception e) {
            // Any formatting failure for a valid number yields "" instead of an error reaching the
            // page.
            return "";
        }
    }
    

    /**
     * Unlike the masked forms, the value is passed as is, with no empty-to-zero conversion.
     */
    public final String LSNumberFormat(Object value) 
    {
        Locale loc = GetLocaleObj();
        return NumberFormatter.format(value, loc);
    }

    public final double LSParseNumber(String NumberAsString)
    throws CFLocaleMgrException
    {
        String cfstring = GetLocale();
        CFLocale cflocale = cfLocaleMgr.getCFLocale(cfstring);
        return cflocale.ParseNumber(NumberAsString);

    }

    

    /**
     * function that allows number parsing according to given locale .
     * @param NumberAsString -string which contains the number
     * @param locale
     */

    public final double LSParseNumber(String NumberAsString,String locale)
    throws CFLocaleMgrException
    {
        CFLocale cflocale = cfLocaleMgr.getCFLocale(locale);
        return cflocale.ParseNumber(NumberAsString);
    }

    /**
     * function to see whether given string is a number according to the current locale.
     * @param NumberAsString
     */

    public final boolean LSIsNumeric(Object NumberAsString)
    {
        return LSIsNumeric(NumberAsString,null);
    }

    public final boolean LSIsNumeric(Object NumberAsString, String locale)
    {
        // A null locale means the page's current locale name.
        if (locale == null)
             locale = GetLocale();
        
        return NumberFormatter.isNumeric(NumberAsString, locale);
        
    }

    
    
    public final Map GetTimeZoneInfo()
    {
        return DateUtils.getTimeZoneInfo();
    }

    public final String NumberFormat(Object value, String mask)
    {
          // An empty value formats as zero. The single-argument form below passes the value
          // unchanged.
          return NumberFormatter.format(formattableDouble(value), mask);
    }

    // An empty value formats as zero
    private double formattableDouble(Object value) {
        // A value whose string form is empty formats as 0.0. Any other non-numeric value is left
        // for Cast._double to reject.
        if (Cast._String(value).length()==0) return 0.0;
        return Cast._double(value);
    }

    public final String NumberFormat(Object value)
    {
        return NumberFormatter.format(value);
    }
    
    public final Object IIf(boolean condition, String expr1, String expr2) throws ParseException {
        // Only the chosen expression is passed to Evaluate, so the other string is never
        // evaluated.
        return condition ? this.Evaluate(expr1) : this.Evaluate(expr2);
    }
    
}
