package coldfusion.runtime;
import coldfusion.compiler.ExprClassLoader;
import coldfusion.compiler.PrecisionEvalExprClassLoader;
import coldfusion.util.RB;
import java.util.List;
import java.util.Random;

public abstract class CFPage extends CfJspPage
{
    /**
     * Holds the rejected value. validatePositive throws it for zero and negative input.
     */
    public static class InvalidNumberFormatException extends ExpressionException
    {
      public double argValue;
      InvalidNumberFormatException(double  v)
      {
        argValue = v;
      }
    }

    /**
     * num is the 1-based position of the bad argument, and low and high are the inclusive range it
     * had to fall in.
     */
    public static class InvalidArgumentException extends ExpressionException
    {
      public String functionName;
      public int    argValue;
      public int    num;
      public int low;
      public int high;

      InvalidArgumentException(String fname, int rank, int invalidValue, int range1, int range2)
      {
        functionName = fname;
        num = rank;
        argValue = invalidValue;
        low = range1;
        high = range2;
      }
    }

    final public Object Evaluate(String expr) throws coldfusion.compiler.ParseException
    {
    	return ExprClassLoader.evaluate(expr,this);
    }

    final public Object PrecisionEvaluate(String expr) throws coldfusion.compiler.ParseException
    {
    	return PrecisionEvalExprClassLoader.evaluate(expr,this);
    }

    /**
     * Each expression is evaluated in order, and only the last result is returned; earlier results
     * are dropped after their side effects. An empty array returns null.
     */
    final public Object evaluateVaradic(String[] expert) throws coldfusion.compiler.ParseException
    {
        Object result = null;
        for(int i = 0;i < expert.length; i++){
	    result = Evaluate(expert[i]);
	}
	return result;
    }

    /**
     * This follows the same order and empty-array rule as evaluateVaradic, but uses precision
     * evaluation.
     */
    final public Object precisionEvaluateVaradic(String[] expert) throws coldfusion.compiler.ParseException
    {
        Object result = null;
        for(int i = 0;i < expert.length; i++){
	    result = PrecisionEvaluate(expert[i]);
	}
	return result;
    }

    /**
     * The overloads without a delimiter use ",", and those without an includeEmptyFields flag pass
     * false.
     */
    public static String ListAppend(String s, String val)
    {
        return ListFunc.ListAppend(s, val, ",");
    }
    public static String ListAppend(String s, String val, String delim)
    {
        return ListFunc.ListAppend(s, val, delim);
    }
    public static String ListChangeDelims(String s, String delim)
    {
        return ListFunc.ListChangeDelims(s, delim);
    }
    public static String ListChangeDelims(String s, String newd, String oldd)
    {
        return ListFunc.ListChangeDelims(s, newd, oldd, false);
    }
    public static String ListChangeDelims(String s, String newd, String oldd, boolean includeEmptyFields)
    {
        return ListFunc.ListChangeDelims(s, newd, oldd, includeEmptyFields);
    }
    public static int ListContains(String s, String subs)
    {
        return ListFunc.ListContains(s, subs, ",", false);
    }
    public static int ListContains(String s, String subs, String d)
    {
        return ListFunc.ListContains(s, subs, d, false);
    }
    public static int ListContains(String s, String subs, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListContains(s, subs, d, includeEmptyFields);
    }

    public static int ListContainsNoCase(String s, String subs)
    {
        return ListFunc.ListContainsNoCase(s, subs, ",", false);
    }
    public static int ListContainsNoCase(String s, String subs, String d)
    {
        return ListFunc.ListContainsNoCase(s, subs, d, false);
    }
    public static int ListContainsNoCase(String s, String subs, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListContainsNoCase(s, subs, d, includeEmptyFields);
    }
    public static String ListDeleteAt(String list, int position)
    {
        return ListFunc.ListDeleteAt(list, position, ",", false);
    }
    public static String ListDeleteAt(String s, int pos, String d)
    {
        return ListFunc.ListDeleteAt(s, pos, d, false);
    }
    public static String ListDeleteAt(String s, int pos, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListDeleteAt(s, pos, d, includeEmptyFields);
    }
    public static int ListFind(String s, String val)
    {
        return ListFunc.ListFind(s, val, ",", false);
    }
    public static int ListFind(String s, String val, String d)
    {
        return ListFunc.ListFind(s, val, d, false);
    }
    public static int ListFind(String s, String val, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListFind(s, val, d, includeEmptyFields);
    }
    public static int ListFindNoCase(String s, String val)
    {
        return ListFunc.ListFindNoCase(s, val, ",", false);
    }
    public static int ListFindNoCase(String s, String val, String d)
    {
        return ListFunc.ListFindNoCase(s, val, d, false);
    }
    public static int ListFindNoCase(String s, String val, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListFindNoCase(s, val, d, includeEmptyFields);
    }
    public static String ListFirst(String s)
    {
        return ListFunc.ListFirst(s, ",", false);
    }
    public static String ListFirst(String s, String delim)
    {
        return ListFunc.ListFirst(s, delim, false);
    }
    public static String ListFirst(String s, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListFirst(s, delim, includeEmptyFields);
    }
    public static String ListGetAt(String s, int p)
    {
        return ListFunc.ListGetAt(s, p, ",", false);
    }
    public static String ListGetAt(String s, int p, String delim)
    {
        return ListFunc.ListGetAt(s, p, delim, false);
    }
    public static String ListGetAt(String s, int p, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListGetAt(s, p, delim, includeEmptyFields);
    }
    public static String ListInsertAt(String s, int p, String val)
    {
        return ListFunc.ListInsertAt(s, p, val, ",", false);
    }
    public static String ListInsertAt(String s, int p, String val, String d)
    {
        return ListFunc.ListInsertAt(s, p, val, d, false);
    }
    public static String ListInsertAt(String s, int p, String val, String d, boolean includeEmptyFields)
    {
        return ListFunc.ListInsertAt(s, p, val, d, includeEmptyFields);
    }
    public static String ListLast(String s)
    {
        return ListFunc.ListLast(s, ",", false);
    }
    public static String ListLast(String s, String delim)
    {
        return ListFunc.ListLast(s, delim, false);
    }
    public static String ListLast(String s, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListLast(s, delim, includeEmptyFields);
    }
    public static int ListLen(String s)
    {
        return ListFunc.ListLen(s, ",");
    }
    public static int ListLen(String s, String delim)
    {
        return ListFunc.ListLen(s, delim);
    }
    public static int ListLen(String s, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListLen(s, delim, includeEmptyFields, false);
    }
    public static String ListPrepend(String s, String val)
    {
        return ListFunc.ListPrepend(s, val, ",");
    }
    public static String ListPrepend(String s, String val, String delim)
    {
        return ListFunc.ListPrepend(s, val, delim);
    }
    public static String ListRest(String s)
    {
        return ListFunc.ListRest(s, ",", false);
    }
    public static String ListRest(String s, String delim)
    {
        return ListFunc.ListRest(s, delim, false);
    }
    public static String ListRest(String s, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListRest(s, delim, includeEmptyFields);
    }
    public static String ListSetAt(String list, int position, String value)
    {
        return ListFunc.ListSetAt(list, position, value, ",", false);
    }
    public static String ListSetAt(String list, int position, String value, String delimeters)
    {
        return ListFunc.ListSetAt(list, position, value, delimeters, false);
    }

    public static String ListSetAt(String list, int position, String value, String delimeters, boolean includeEmptyValues)
    {
        return ListFunc.ListSetAt(list, position, value, delimeters, includeEmptyValues);
    }

    public static void ListEach(String s, UDFMethod function)
    {
        ListEach(s, function, ",", false);
    }
    public static void ListEach(String s, UDFMethod function, String delim)
    {
        ListEach(s, function, delim, false);
    }
    public static void ListEach(String s, UDFMethod function, String delim, boolean includeEmptyFields)
    {
        ListFunc.ListEach(s, function, delim, includeEmptyFields);
    }
    // overload:ListToArray(<list>,<separators>,<includeEmptyFields>,<isMultiCharDelimiter>)
    public static List ListToArray(String s)
    {
        return ListFunc.ListToArray(s, ",");
    }
    public static List ListToArray(String s, String delim)
    {
        return ListFunc.ListToArray(s, delim);
    }
    public static List ListToArray(String s, String delim, boolean includeEmptyFields)
    {
        return ListFunc.ListToArray(s, delim, includeEmptyFields);
    }
    public static List ListToArray(String s, String delim, boolean includeEmptyFields, boolean isMultiCharDelimiter)
    {
        return ListFunc.ListToArray(s, delim, includeEmptyFields, isMultiCharDelimiter);
    }
    private static String ListTrim(String s)
    {
        return ListFunc.ListTrim(s, ",");
    }
    private static String ListTrim(String s, String delim)
    {
        return ListFunc.ListTrim(s, delim);
    }
    // overload:ListSort(<list>,<sortType>,<sortorder>,<delimiter>,<includeEmptyField>,<localeSensitive>)
    public static String ListSort(String list, String type,String order, String delimiter)
    {
        // The shorter ListSort forms fill in "asc", ",", and false for both includeEmptyField and
        // localeSensitive.
        return ListSort(list, type,order,delimiter,false,false);
    }
    public static String ListSort(String list, String type,String order,String delimiter,boolean includeEmptyField)
    {
        return ListFunc.ListSort(list, type,order,delimiter,includeEmptyField,false);
    }
    public static String ListSort(String list, String type,String order,String delimiter,boolean includeEmptyField,boolean localeSensitive)
    {
        return ListFunc.ListSort(list, type,order,delimiter,includeEmptyField,localeSensitive);
    }
    public static String ListSort(String list, String type,String order)
    {
        return ListSort(list,type,order,",");
    }
    public static String ListSort(String list, String type)
    {
        return ListSort(list,type,"asc",",");
    }
    public static int ListValueCount(String list, String value,String delimiters)
    {
        return ListFunc.ListValueCount(list,value,delimiters);
    }
    public static int ListValueCount(String list, String value)
    {
        return ListFunc.ListValueCount(list,value,",");
    }
    public static int ListValueCountNoCase(String list, String value,String delimiters)
    {
        return ListFunc.ListValueCountNoCase(list,value,delimiters);
    }
    public static int ListValueCountNoCase(String list, String value)
    {
        return ListFunc.ListValueCountNoCase(list,value,",");
    }
    public static String ListQualify(String list,String qualifier,String delim,String elements)
    {
        return ListFunc.ListQualify(list, qualifier, delim,elements,false);
    }
    public static String ListQualify(String list,String qualifier,String delim)
    {
        // Without an elements argument, "ALL" is passed.
        return ListFunc.ListQualify(list, qualifier, delim,"ALL",false);
    }
    public static String ListQualify(String list,String qualifier)
    {
        return ListFunc.ListQualify(list, qualifier, ",","ALL",false);
    }
    public static String ListQualify(String list,String qualifier,String delim,String elements,boolean includeEmpptyFields)
    {
        return ListFunc.ListQualify(list, qualifier, delim,elements,includeEmpptyFields);
    }
    public static String ListRemoveDuplicates(String list,String delim,boolean caseInsensitive)
    {
        return ListFunc.ListRemoveDuplicates(list, delim, caseInsensitive);
    }
    public static String ListRemoveDuplicates(String list,String delim)
    {
        return ListFunc.ListRemoveDuplicates(list, delim, false);
    }
    public static String ListRemoveDuplicates(String list)
    {
        return ListFunc.ListRemoveDuplicates(list, ",", false);
    }

    // overload ArrayToList(<array>, <delimiter>)
    //        ArrayToList(<array>, ",")
    public static String ArrayToList(java.util.List a)
    {
        return coldfusion.runtime.Array.ArrayToList(a, ",");
    }

    public static String ArrayToList(java.util.List a, String delimiter)
    {
        return coldfusion.runtime.Array.ArrayToList(a, delimiter);
    }

    /**
     * Zero is rejected along with negatives. NaN passes this check because NaN <= 0 is false.
     */
    private static void validatePositive(double num) {
    	if ( num <=0 )
    		throw new InvalidNumberFormatException(num);
    }

    /**
     * 0.4342944819032518 is log10(e), so this is ln(num) / ln(10). For example, Log10(100) =
     * 0.43429 * 4.60517, which is about 2.
     */
    public  static double Log10  ( double num ) { validatePositive(num);  return 0.4342944819032518*Math.log(num); }

    public  static double Log    ( double num ) { validatePositive(num); return  Math.log( num ); }
    public  static double Abs    ( double num ) { return  Math.abs( num ); }
    /**
     * Casting a double to long clamps values outside the long range and turns NaN into 0.
     */
    public  static Long     Ceiling( double num ) { return  (long)Math.ceil( num ); }
    /**
     * int arithmetic wraps, so DecrementValue(Integer.MIN_VALUE) gives Integer.MAX_VALUE.
     * IncrementValue wraps the same way at the top.
     */
    public  static int    DecrementValue( int num ) { return  num-1; }
    public  static int    IncrementValue( int num ) { return  num+1; }
    public  static double Atn    ( double num ) { return  Math.atan( num ); }
    public  static double Cos    ( double num ) { return  Math.cos( num ); }
    public  static double Sin    ( double num ) { return  Math.sin( num ); }
    public  static double Tan    ( double num ) { return  Math.tan( num ); }
    /**
     * Negative input and NaN both fail the test and throw; -0.0 passes the test.
     */
    public  static double Sqr    ( double num ) { if ( num >= 0.0 ) return  Math.sqrt( num ); else throw new InvalidFunctionArgException("Sqr", 1, Double.toString(num), RB.getString(CFPage.class, "CFPage.NonNegRealNumber")); }
    public  static double Exp    ( double num ) { return  Math.exp( num ); }

    public  static int Sgn( double n )
    {
        // -0.0 == 0.0 is true, so negative zero has sign 0.
        return  n == 0.0 ? 0 : ( n < 0.0 ? -1 : 1 );
    }

    /**
     * Math.round rounds halves up, so Round(2.5) is 3 and Round(-2.5) is -2. The long result is
     * widened back to double.
     */
    public  static double Round( double num ) { return  Math.round( num ); }

    public  static double Pi() { return  Math.PI; }


    public  static double Min( double n1, double n2)
    {
        return  n1 < n2 ? n1 : n2;
    }


    public  static double Max( double n1, double n2)
    {
        return  n1 > n2 ? n1 : n2;
    }

    public  static double ACos( double num )
    {
        // Out-of-domain input throws instead of letting Math.acos return NaN.
        if (num < -1.0 || num > 1.0) throw new IllegalNumRangeException(num, -1, 1);
        return  Math.acos( num );
    }


    public  static double ASin( double num )
    {
        if (num < -1.0 || num > 1.0) throw new IllegalNumRangeException(num, -1, 1);
        return  Math.asin( num );
    }

    /**
     * Int floors, so Int(-2.5) is -3, while Fix(-2.5) is -2.
     */
    public  static Long Int( double num ) { return  (long)Math.floor( num ); }

    public  static double Fix( double n )
    {
        // This truncates toward zero: Fix(-2.5) is -2 and Fix(2.5) is 2. The zero branch also
        // turns -0.0 into 0.0.
        return  n == 0.0 ? 0 : ( n < 0.0 ? Math.ceil( n ) : Math.floor( n ));
    }

//------------------------------------------------------------------------------------------------
//
// Bitstring Functions
//
//------------------------------------------------------------------------------------------------

    public  static int BitAnd   ( int a, int b ) { return a & b; }

    public  static int BitOr    ( int i1, int i2 ) { return  i1 | i2; }
    public  static int BitXor   ( int i1, int i2 ) { return  i1 ^ i2; }
    public  static int BitNot   ( int b )      { return  ~b; }

    public static int   BitSHLN ( int num, int i)
    {
        // Java uses only the low 5 bits of a shift distance, so 32 would act as 0. The check
        // rejects anything outside 0..31 instead.
        if( i > 31 || i < 0) throw new InvalidArgumentException("BitSHLN",2,i,0,31);
        return num << i;
    }

    public static int BitSHRN   (int num, int i)
    {
        if( i > 31 || i < 0) throw new InvalidArgumentException("BitSHRN",2,i,0,31);
        // The shift fills with zeros, so the sign bit is not carried. For example, -1 >>> 28 gives
        // 15.
        return num >>> i;
    }

    public static int BitMaskClear( int num, int start, int len)
    {
        if( start > 31 || start < 0) throw new InvalidArgumentException("BitMaskClear",2,start,0,31);
        if( len > 31 || len < 0) throw new InvalidArgumentException("BitMaskClear",3,len,0,31);

        // For example, len = 3, start = 4 gives 0b111 << 4 = 0x70, so bits 4 to 6 are cleared. len
        // = 0 gives m = 0 and returns num unchanged. len = 31 gives (1 << 31) - 1 = 0x7FFFFFFF.
        int m = ((1 << len) - 1) << start;
        return num & ~m;
    }

    public static int BitMaskRead( int num, int start, int len)
    {
        if( start > 31 || start < 0) throw new InvalidArgumentException("BitMaskRead",2,start,0,31);
        if( len > 31 || len < 0) throw new InvalidArgumentException("BitMaskRead",3,len,0,31);

        // The shift is arithmetic, so a negative num brings in sign bits, but the len-bit mask
        // drops them. For example, num = 0xF0, start = 4, len = 4 gives 0xF.
        return (num >> start) & ((1 << len) - 1);
    }

    public static int BitMaskSet( int num, int mask, int start, int len)
    {
        // The range checks report argument positions 3 and 4 because mask is the second argument
        // here.
        if( start > 31 || start < 0) throw new InvalidArgumentException("BitMaskSet",3,start,0,31);
        if( len > 31 || len < 0) throw new InvalidArgumentException("BitMaskSet",4,len,0,31);

        int m = ((1 << len) - 1) << start;
        // The mask is cut to len bits before shifting, so extra high bits in it cannot spill
        // outside the field. For example, num = 0, mask = 0xFF, start = 4, len = 4 gives 0xF0.
        mask &= ((1 << len) - 1);
        return (num & ~m) | (mask << start);
    }

//------------------------------------------------------------------------------------------------
//
// Random Functions
//
//------------------------------------------------------------------------------------------------
    private java.util.Random getRandGen(){
	// Randomize seeds whatever this returns. Without a page context each call builds a new
	// clock-seeded generator, so a seed set by Randomize does not carry over to a later Rand call.
	if(pageContext != null)
	    return pageContext.getRandomNumberGenerator();
	else
	    return new java.util.Random(System.currentTimeMillis());
    }

    private java.security.SecureRandom getRandGen(String algorithm){
	return coldfusion.runtime.SecureRandomGenerator.getRandomNumberGenerator(algorithm);
    }

    public final double Rand()
    {
        return Rand("CFMX_COMPAT");
    }

    public final double Rand(String algorithm)
    {
        // The name match ignores case; any name other than CFMX_COMPAT goes to
        // SecureRandomGenerator. A null algorithm throws NullPointerException here.
        if (algorithm.equalsIgnoreCase("CFMX_COMPAT"))
	   return  getRandGen().nextDouble();
       return  getRandGen(algorithm).nextDouble();
    }

    public final double Randomize(int num)
    {
        return Randomize(num, "CFMX_COMPAT");
    }
    public final double Randomize(int num, String algorithm) {
        if (algorithm.equalsIgnoreCase("CFMX_COMPAT")) {
            Random _rand = getRandGen();
            _rand.setSeed(num);
            return _rand.nextDouble();
        }
        // Other algorithms get the seed through the generator factory rather than through setSeed,
        // so the seed goes wherever SecureRandomGenerator applies it.
        java.security.SecureRandom _rand = coldfusion.runtime.SecureRandomGenerator.getRandomNumberGenerator(algorithm, num);
        return _rand.nextDouble();
    }

    public final int RandRange(int r1, int r2)
    {
        return RandRange(r1, r2, "CFMX_COMPAT");
    }

    public final int RandRange(int r1, int r2,String algorithm) {
        double d;

        if(algorithm.equalsIgnoreCase("CFMX_COMPAT"))
	   d = getRandGen().nextDouble();
       else
       d =  getRandGen(algorithm).nextDouble();

       // The bounds are swapped when given in reverse, so RandRange(6, 1) draws from the same
       // range as RandRange(1, 6).
       if (r1 > r2) {
           int tmp = r2;
           r2 = r1;
           r1 = tmp;
       }

       // d lies in [0, 1), so r1 + d * (r2 - r1 + 1) lies in [r1, r2 + 1) and the cast drops the
       // fraction. For example, r1 = 1, r2 = 6, d = 0.5 gives 1 + 0.5 * 6 = 4.0, so 4; d just
       // under 1 gives 6, so r2 can be drawn.
       int tmp = (int) (r1 + d * (r2 - r1 + 1));
       return tmp;
   }

//------------------------------------------------------------------------------------------------
//
// String Functions
//
//------------------------------------------------------------------------------------------------

    public  static int      Asc( String str ) { return  str.length() == 0 ? 0 : (int)str.charAt( 0 ); }

    /**
     * 0 maps to the empty string rather than a NUL character. The char cast keeps only the low 16
     * bits of c.
     */
    public  static String   Chr( int c )
    {
        if (c == 0) return "";
        if ( c < 0 ) throw new InvalidFunctionArgException("Chr", 1, c, RB.getString(CFPage.class, "CFPage.NonNegInteger"));
        if ( c == 10 ) return "\n";
        if ( c == 13 ) return "\r";
        else return String.valueOf( (char)c );
    }

    public  static String   CJustify( String str, int len ) { return StringFunc.Cjustify(str,len); }
    public  static String   LJustify( String str, int len ) { return StringFunc.Ljustify(str,len); }
    public  static String   RJustify( String str, int len ) { return StringFunc.Rjustify(str,len); }

    public  static int      Compare( String s1, String s2 ) { return StringFunc.compare(s1,s2,false); }

    public  static int      CompareNoCase( String s1, String s2 ) { return StringFunc.compare(s1,s2,true); }
    public  static int 	Find( String sub, String str ) { return StringFunc.Find(sub,str,1); }
    public  static int      Find( String sub,String str, int start) { return StringFunc.Find(sub,str,start); }

    /**
     * The underscore forms take the searched string first and the substring second, the reverse of
     * Find. Without a start they search from position 1.
     */
    public  static int      _find( String str,String sub, int start) { return Find(sub,str,start); }
    public  static int      _find( String str,String sub) { return Find(sub,str); }

    public  static int      _findNoCase( String str, String sub) { return FindNoCase(sub,str,1); }
    public  static int      _findNoCase( String str, String sub, int start) { return FindNoCase(sub,str,start); }

    public  static int      _findOneOf( String str, String set) { return FindOneOf(set,str,1); }
    public  static int      _findOneOf( String str, String set, int start) { return FindOneOf(set,str,start); }

    public  static String   _insert( String str,String sub, int pos ) { return Insert(sub, str, pos); }

    public  static int      FindNoCase( String sub, String str) { return StringFunc.FindNoCase(sub,str,1); }
    public  static int      FindNoCase( String sub, String str, int start) { return StringFunc.FindNoCase(sub,str, start); }

    public  static int      FindOneOf( String set,String str ) { return StringFunc.FindOneOf(set,str,1); }
    public  static int      FindOneOf( String set,String str,int start ) { return StringFunc.FindOneOf(set,str,start); }

    /**
     * Without a delimiter, tokens are split on CR, LF, tab and space.
     */
    public  static String   GetToken( String str, int index)
    {
        return StringFunc.GetToken(str, index, "\r\n\t ");
    }

    public  static String GetToken( String str, int index, String delimiter) { return StringFunc.GetToken(str,index, delimiter); }
    public  static String Insert( String sub, String str, int pos ) { return StringFunc.Insert(sub, str, pos); }

    /**
     * toLowerCase without a locale argument uses the JVM default locale, so results can differ
     * between locales.
     */
    public  static String   LCase( String str ) { return  str.toLowerCase(); }

    public  static String   UCase( String str ) { return  str.toUpperCase(); }

    public  static String    Left( String str, int count ) { return coldfusion.runtime.StringFunc.Left(str,count); }

    public  static String    Right( String str, int count ) { return coldfusion.runtime.StringFunc.Right(str,count); }

    public  static String   Mid( String str,int s, int c ) { return StringFunc.Mid(str, s, c); }

    /**
     * A byte array counts bytes, a String counts UTF-16 units, and anything else is first
     * converted with Cast._String.
     */
    public  static int     Len ( Object o )
    {
        if( o instanceof byte[]) return ( ( byte[]) o ).length;
        else
            if( o instanceof String ) return ( (String) o).length();
            else
                return Cast._String( o ).length();
    }

    public  static String   LTrim( String s ) { return  StringFunc.LTrim(s); }

    public  static String   RTrim( String s ) { return  StringFunc.RTrim(s); }

    /**
     * String.trim strips every character up to U+0020 at both ends. LTrim and RTrim go through
     * StringFunc instead.
     */
    public  static String   Trim( String s ) { return  s.trim(); }

    public  static String   RemoveChars( String str, int start,int count ) { return StringFunc.RemoveChars(str, start, count); }

    public  static String   RepeatString( String str, int count ) { return StringFunc.RepeatString(str, count); }

    public  static String   Replace( String str,String s1,String s2 )
    {
        // Without a scope, only the first match is replaced.
        return StringFunc.Replace(str,s1,s2,"ONE",true);
    }

    public  static String   Replace( String s,String s1,String s2, String scope)
    {
        return StringFunc.Replace(s,s1,s2,scope,true);
    }

    public  static String   ReplaceList( String s,String s1s,String s2s )
    {
        // Both replacement lists are split on commas.
        return StringFunc.ReplaceList(s,s1s,s2s,",",",",false);
    }

}
