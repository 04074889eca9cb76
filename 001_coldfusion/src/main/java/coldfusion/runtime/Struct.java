/*
 * Struct is a synchronized hash table keyed by Key objects, and it also holds the static CFML
 * struct functions, which work on any Map. For Java serialization, writeReplace swaps the struct
 * for a StructWrapper that holds only its Serializable values under their key strings. A Struct
 * rebuilt from such a wrapper starts uninitialized, and its first get turns nested StructWrapper
 * values back into Struct instances through the shared static structWrapperMap. The closure
 * functions (StructEach, StructMap, StructReduce, StructFilter) take the current page from
 * FusionContext and call the UDF once per entry. StructFindKey and StructFindValue recurse through
 * nested maps and arrays, building dotted paths.
 */
package coldfusion.runtime;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.memory.MemoryTrackable;
import coldfusion.monitor.memory.MemoryTrackerProxy;
import coldfusion.runtime.java.AbstractMethodHandleMapper;
import coldfusion.runtime.java.StructHandleMapper;
import coldfusion.util.FastHashtable;
import coldfusion.util.Key;
import coldfusion.util.RuntimeWrapper;

import java.io.Serializable;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.WeakHashMap;

/**
 * mtProxy, used by the memory-tracking accessors below, is not declared here, so it is inherited
 * from FastHashtable.
 */
public final class Struct 
extends FastHashtable
implements CloneableMap, MemoryTrackable, CFComparable {
  
    /**
     * True by default; only the StructWrapper constructor sets it false, and it stays false until
     * the first get runs resolveCircularReference.
     */
    private boolean initialized = true ;

    /**
     * Static, so all instances share it; resolveCircularReference looks up each nested wrapper
     * here to find its Struct, and getStructWrapperMap exposes it so callers can fill it.
     */
    private static WeakHashMap structWrapperMap = new WeakHashMap();
    
    public Struct() {
    }
    
    public Struct( int capacity ) {
        super(capacity) ;
    }
    
    /**
     * Copies the wrapper's entries as they are, so nested StructWrapper values stay unresolved
     * until the first get.
     */
    public Struct(StructWrapper structWrapper){
        this.initialized = false ;
        this.initFromWrapper(structWrapper);
    }
    
    private void initFromWrapper(StructWrapper structWrapper){
        Map map = structWrapper.getMap();
        // The wrapper's keys are the plain key strings written by filterKeyValue.
        putAll(map);
    }
    
    /**
     * Synchronized so that only one thread runs the lazy wrapper resolution before the first
     * lookup returns.
     */
    public synchronized Object get(Object key){
        if ( !this.initialized ) {
            resolveCircularReference();
            this.initialized = true ;
        }
        return super.get(key);
    }
    
    public WeakHashMap getStructWrapperMap( )
    {
        return structWrapperMap;    
    }
    
    /**
     * Replaces each StructWrapper value with the Struct mapped to it in structWrapperMap,
     * resolving that Struct first.
     */
    private void resolveCircularReference(){
        if ( this.initialized )
            return ;
        // The flag is set before the loop so that a cycle ends: if A holds B and B holds A, the
        // call on B reaches A again and returns at once.
        this.initialized = true ;
        Iterator iter = this.map.entrySet().iterator();
        Map.Entry entry;
        Object obj;
        while ( iter.hasNext() ) {
            entry = (Map.Entry) iter.next();
            obj = entry.getValue();
            if ( obj instanceof StructWrapper ) {
                Struct ref = (Struct) structWrapperMap.get(obj);
                ref.resolveCircularReference();
                ref.initialized = true ;
                // setValue changes only the value, not the table's structure, so it is allowed
                // while the entry iterator is open.
                entry.setValue(ref);   
            }
        }
    }
    
    /**
     * Java serialization calls this hook, so the serialized stream holds a StructWrapper rather
     * than this Struct.
     */
    public Object writeReplace( )
    {
        StructWrapper structWrapper = new StructWrapper();
        Map tempMap = filterKeyValue();
        structWrapper.setMap( tempMap );
        return structWrapper;
    }
    
    /**
     * Non-Serializable values are dropped without notice, and each key must be a Key, because its
     * string form becomes the wrapper's key.
     */
    private Map filterKeyValue()
    {
        Map tempMap = new HashMap();
        Iterator iter = this.map.entrySet().iterator();
        Map.Entry entry;
        Object obj;
        while(iter.hasNext()){
            entry = (Map.Entry) iter.next();
            obj = entry.getValue();
            if( obj instanceof Serializable ) {
                tempMap.put(((Key) entry.getKey()).getKeyString(), obj);
            }
        }         
        return tempMap;    
    }
    
    /**
     * Any key is turned into its string and then a Key before lookup, and the lookup goes through
     * get, so it also triggers lazy resolution. A key mapped to null reports false.
     */
    public boolean containsKey( Object key ) {
    	Object result = get( Key.getInstance( key.toString() ) );
    	if ( result != null ) {
    		return true;
    	} else {
    		return false;
    	}
    }
    
    /**
     * The copy is put in refCache before the values are copied, so ObjectDuplicator, which gets
     * the same cache, can map a reference back to this struct onto the copy. Keys are reused and
     * values are duplicated.
     */
    public synchronized Map duplicate(IdentityHashMap refCache) throws IllegalAccessException {
    	Struct result = new Struct( this.size() );
    	
    	if (refCache == null)
    		refCache = new IdentityHashMap();
    	refCache.put(this, result);

    	for (Iterator i = this.map.entrySet().iterator(); i.hasNext(); ) {
    		Map.Entry e = (Map.Entry) i.next();
    		result.put((Key)e.getKey(), ObjectDuplicator.duplicate(
    				e.getValue(), refCache));
    	}
    	
    	return result;
    }
    
    /**
     * Any Map counts as a struct, not only Struct.
     */
    public static boolean IsStruct(Object variable) {
    	return (variable instanceof Map);
    }
    
    public static boolean StructAppend(Map m, Map n, boolean overWriteFlag) {
    
	Iterator i = n.entrySet().iterator();
	
	while (i.hasNext()) {
		
        Map.Entry entry = (Map.Entry)i.next();
		Object key = entry.getKey();
		Object value = entry.getValue();
		
		// This reduces to overWriteFlag || !m.containsKey(key). Example: m={a:1}, n={a:2,b:3},
		// flag false gives m={a:1,b:3}; flag true gives m={a:2,b:3}.
		if ((!overWriteFlag && (!m.containsKey(key))) || overWriteFlag) {
			m.put(key, value);
		}
	}
    
	return true;
    }
        
   /**
    * A LocalScope is emptied with clearVariables instead of Map.clear; the result is always true.
    */
   public static boolean StructClear(Map m) {

	if (m instanceof LocalScope) {
	    ((LocalScope) m).clearVariables();
	}
	else {
	   m.clear();
	}

	return true;
    }
    
    /**
     * Only Cloneable maps can be copied. A CloneNotSupportedException becomes
     * UnsupportedStructFunctionException naming the map's class, and a non-Cloneable map raises
     * NoSuchMethodException("clone").
     */
    public static Map StructCopy(Map struct) throws Throwable{
    	if (struct instanceof Cloneable) {
    		try {
    			Map result = (Map) Cloner.clone((Cloneable)struct);
    			return result;
    		} catch(CloneNotSupportedException ce) {
    			String className = struct.getClass().getName();
    			throw new UnsupportedStructFunctionException("StructCopy",className);
    		}
    	} else {
    		throw new NoSuchMethodException("clone");
    	}
    }
    
    
    /**
     * Shallow copy of the struct; nested (non-native) arrays get their own copy.
     */
    public Object clone(){
        Map copy = StructNew() ;
        for( Iterator i = this.entrySet().iterator(); i.hasNext(); ){
            Map.Entry e = (Map.Entry) i.next();
            Object val = e.getValue();
            // Only List-based arrays get a new copy through Array.copy. Native Java arrays, nested
            // structs and other values are shared with the original.
            if ( CFPage.IsArray(val) && !val.getClass().isArray()) {
                copy.put( e.getKey(), Array.copy((List)val) );
            } else {
                copy.put(e.getKey(), val );
            }
        }
        return copy ;
    }

    public static int StructCount(Map m) {
		return m.size();
    }

    /**
     * Returns true when a non-null value was removed or when indicateNotExisting is false.
     * Example: missing key with flag true gives false; with flag false it gives true.
     */
    public static boolean StructDelete(Map s, String key, boolean indicateNotExisting) {
    	return s.remove(key) != null || !indicateNotExisting;
    }   
    
    /**
     * Keys are cast to String, so a map with other key types fails with ClassCastException. The
     * UDF gets (key, value), and any Throwable it raises stops the loop, wrapped in
     * RuntimeWrapper.
     */
    public static void StructEach(Map s, UDFMethod closureFunc) {
        
	Map struct = s;
	Iterator i = struct.entrySet().iterator();
	FusionContext fusionContext = FusionContext.getCurrent();
    CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();
    
	while (i.hasNext()) {
	    Map.Entry e = (Map.Entry) i.next();
	    String keyname = (String) e.getKey();
	    Object value = e.getValue();
	    try {
	        CFPage._invokeUDF(closureFunc, closureFunc.getName(),
	                cfpage, new Object[]{keyname, value});
	    } catch (final Throwable throwable) {
	    	throw new RuntimeWrapper(throwable);
	    }
	}
    }
    
    /**
     * The UDF gets (key, value, whole struct), and its return value is stored in a new Struct
     * under the same key; the input map is not changed.
     */
    public static Map StructMap(Map struct, UDFMethod mapFunc) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Map result = new Struct();

        Iterator iter = struct.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();
            try {
                Object retVal = cfpage._invokeUDF(mapFunc, mapFunc.getName(), cfpage, new Object[] {
                        keyname, value, struct });
                result.put(keyname, retVal);
            } catch (final Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }

        return result;
    }

    /**
     * The accumulator is threaded through each call as (accumulator, key, value, struct); an empty
     * map returns initialValue unchanged.
     */
    public static Object StructReduce(Map struct, UDFMethod reduceFunc, Object initialValue) {
        FusionContext fusionContext = FusionContext.getCurrent();
        CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

        Object result = initialValue;

        Iterator iter = struct.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry e = (Map.Entry) iter.next();
            String keyname = (String) e.getKey();
            Object value = e.getValue();

            try {
                result = cfpage._invokeUDF(reduceFunc, reduceFunc.getName(), cfpage, new Object[] {
                        result, keyname, value, struct });
            } catch (final Throwable throwable) {
                throw new RuntimeWrapper(throwable);
            }
        }

        return result;
    }
    
    /**
     * Keeps each entry whose UDF result converts to true, storing the original value in a new
     * Struct; the UDF gets (key, value, struct).
     */
    public static Map StructFilter(Map s, UDFMethod closureFunc) {
    	
    FusionContext fusionContext = FusionContext.getCurrent();
	Map struct = s;
	Map result_Struct = new Struct() ;
	Object retVal = null;
	CFPage cfpage = (CFPage) fusionContext.pageContext.getPage();

	Iterator i = struct.entrySet().iterator();
	while (i.hasNext()) {
	    Map.Entry e = (Map.Entry) i.next();
	    String keyname = (String) e.getKey();
	    Object value = e.getValue();
	    try {
	        retVal = CFPage._invokeUDF(closureFunc, closureFunc.getName(),
	                cfpage, new Object[]{keyname, value, s});
	        // A null result, or one Cast._boolean cannot convert, raises
	        // InvalidReturnTypeForStructFilterException.
	        if ( retVal == null ) {
	            throw new InvalidReturnTypeForStructFilterException();
	        } 
	        else if( Cast._boolean(retVal) ){
	               result_Struct.put( keyname, value ) ;
	        }          
	    } catch ( Cast.BooleanConversionException ex )	{
	        throw new InvalidReturnTypeForStructFilterException() ;
	    } catch ( Cast.BooleanStringConversionException ex ) {
	        throw new InvalidReturnTypeForStructFilterException() ;
	    } catch (final Throwable throwable) {
	        // NeoExceptions pass through unchanged, while any other Throwable is wrapped in
	        // RuntimeWrapper.
	        if( throwable instanceof NeoException )
	            throw (NeoException)throwable ;
	    	throw new RuntimeWrapper(throwable);
	    }
	}
	
	return result_Struct ;
    }
    
	public static Object StructFind(Map s, String key) {

		// A key mapped to null is treated the same as a missing key and raises
		// IllegalStructAccessException.
		Object val = ((Map) s).get(key);

		if (val != null) {
			return val;
		}

		else {
			throw new IllegalStructAccessException(key);
		}
	}
	
	public static Array StructFindKey(Map s, String key, String scope) {	
		// The path starts empty, so a match at the top level is reported with path ".key".
		return StructFindKeyRecursive(s, key, scope, "");
	}
	
	
	/**
	 * Each hit is a struct of value, path and owner. The key is first looked up directly in this
	 * map, and then the search descends into arrays of structs and nested structs. Example: "id"
	 * inside the second element of items gives path ".items[2].id", since indexes in paths start
	 * at 1.
	 */
	static private Array StructFindKeyRecursive(Map s, String key, String scope, String path) {
		Array array = new Array();
		boolean stopAtFirstFind = false;
	
		// The scope is checked again at every level without regard to case, and anything but ONE
		// or ALL raises InvalidSearchScopeException.
		if (scope.equalsIgnoreCase("ONE")) {
			stopAtFirstFind = true;	
		 }
		else if (!scope.equalsIgnoreCase("ALL")) {
			throw new InvalidSearchScopeException(scope);
		}

		Object tvalue = s.get(key);
		if (tvalue != null) {
			Map m = StructNew();
			m.put("value", tvalue);
			m.put("path", path + "." + key);
			m.put("owner", s);
			array.addElement(m);
			if (stopAtFirstFind)
				return array;
		}

		Iterator i = s.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			String keyname = (String) e.getKey();
			Object value = e.getValue();
			if (CFPage.IsArray(value)) {
				int aLen = CFPage.ArrayLen(value);
				for (int x = 0; x < aLen; x++) {
					Object aVal;
					// List-based arrays are read with get, and native Java arrays through
					// reflection, so primitive arrays also work here.
					if (value instanceof List) {
						aVal = ((List) value).get(x);
					} else {
						aVal = java.lang.reflect.Array.get(value, x);
					}

					if (IsStruct(aVal)) {
						Array deeper = StructFindKeyRecursive((Map) aVal, key, scope,
								path + "." + keyname + "[" + (x + 1) + "]");
						int size = deeper.size();
						for (int xx = 0; xx < size; xx++) {
							array.addElement(deeper.get(xx));
							// In ONE mode, a deeper search returns at most one hit, and it is
							// returned as soon as it is copied up.
							if (stopAtFirstFind)
								return array;
						}
					}
				}
			}

			if (IsStruct(value)) {
				Array deeper = StructFindKeyRecursive((Map) value, key, scope, path
						+ "." + keyname);
				int size = deeper.size();
				for (int x = 0; x < size; x++) {
					array.addElement(deeper.get(x));
					if (stopAtFirstFind)
						return array;
				}
			}
		}
		return array;
	}
	
	public static Array StructFindValue(Map s, String val, String scope) {
		return StructFindValueRecursive(s, val, scope, "");	
	}
	
	/**
	 * Each hit is a struct of key, path and owner. Only simple values are compared, by their
	 * toString without regard to case, so searching for "abc" matches "ABC".
	 */
	static private Array StructFindValueRecursive(Map s, String val, String scope, String path) {
		Array array = new Array();
		boolean stopAtFirstFind = false;
	
		if (scope.equalsIgnoreCase("ONE")) {
			stopAtFirstFind = true;	
		 }
		else if (!scope.equalsIgnoreCase("ALL")) {
			throw new InvalidSearchScopeException(scope);
		}

		Iterator i = s.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			String keyname = (String) e.getKey();
			Object value = e.getValue();

			
			if (CFPage.IsSimpleValue(value) && value.toString().equalsIgnoreCase(val)) {
				Map m = StructNew();
				m.put("key", keyname);
				m.put("path", path + "." + keyname);
				m.put("owner", s);
				array.addElement(m);
				if (stopAtFirstFind)
					return array;
			}
			
			if (CFPage.IsArray(value)) {
				int aLen = 0;
				// Native arrays are cast to Object[] here, so this path works only for arrays of
				// objects, not primitive arrays.
				if (value.getClass().isArray()) {
					 aLen = ((Object[])value).length;
				} else {
					aLen = CFPage.ArrayLen(value);
				}
				
				for (int x = 0; x < aLen; x++) {				
					Object aVal = null;
					
					if (value.getClass().isArray()) {
						aVal = ((Object[])value)[x];
					} else {
						aVal = ((List) value).get(x);
					}
					
					if (IsStruct(aVal)) {
						Array deeper = StructFindValueRecursive((Map) aVal, val, scope,
								path + "." + keyname + "[" + (x + 1) + "]");
						int size = deeper.size();
						for (int xx = 0; xx < size; xx++) {
							array.addElement(deeper.get(xx));
							if (stopAtFirstFind)
								return array;
						}
					}
				}
			}

			if (IsStruct(value)) {
				Array deeper = StructFindValueRecursive((Map) value, val, scope, path
						+ "." + keyname);
				int size = deeper.size();
				for (int x = 0; x < size; x++) {
					array.addElement(deeper.get(x));
					if (stopAtFirstFind)
						return array;
				}
			}
		}
		return array;
	}
	

	/**
	 * Raises StructInsertException when the key already exists and allowOverwrite is false;
	 * otherwise it puts the value, overwriting if allowed, and returns true.
	 */
	public static boolean StructInsert(Map s, String key, Object value, boolean allowOverwrite) {
		if ((!allowOverwrite) && (s.containsKey(key))) {
			throw new StructInsertException(key);
		} else {
			s.put(key, value);
		}

		return(true);
	}
    
    public static boolean StructIsEmpty(Map s) {
	return s.isEmpty();
    }
    	
    /**
     * Keys are added in the map's own iteration order.
     */
    public static Array StructKeyArray(Map struct) {
	Iterator i = struct.keySet().iterator();
	Array array = new Array(1, struct.size());
	while (i.hasNext()) {
	    array.addElement(i.next());
	}
	return array;
    }
    
    /**
     * A value of "" is checked again with containsKey, so that result follows the map's
     * containsKey. A null from get is treated as absent, so a key mapped to null reports false.
     */
    static boolean StructKeyExists(Map struct, String key) {
		Object o = struct.get(key);
		if ("".equals(o)) {
			return struct.containsKey(key);
		}
		else if (o == null) {
			return false;
		}
		return true;
	}
    
    public static String StructKeyList(Map struct) {
	return Array.ArrayToList(struct.keySet(), ",");
    }
    
    public static String StructKeyList(Map struct, String delimiter) {
	return Array.ArrayToList(struct.keySet(), delimiter);
    }
    
    /**
     * Always returns a new Struct, typed as FastHashtable.
     */
    public static FastHashtable StructNew() {
	return new Struct();
    }
	
    /**
     * Returns the keys ordered by their values. With an empty path each value must be simple. With
     * a path such as "info.age", each value must be a map; the walk goes info then age, and the
     * leaf becomes its string "30".
     */
    public static Array StructSort(Map struct, String sortType, String sortOrder, String path, boolean localeSensitive) {
		if (struct.isEmpty()) {
			return new Array();
		}
		
		Array value_arr = new Array();
		Map value_map = new HashMap();
		boolean blankPath = (path.length() == 0);
		StringTokenizer tPath = null;
		
		Iterator i = struct.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			String keyname = (String) e.getKey();
			Object value = e.getValue();
			
			if (blankPath) {
				if (!CFPage.IsSimpleValue(value)) {
					throw new StructSortValueNotSimpleException(keyname);
				}
			}
			else {
				Map pointer = (Map) value;
				String token;
				Object newValue;
				
				tPath = new StringTokenizer(path, ".");
				
				while (tPath.hasMoreTokens()) {
					token = tPath.nextToken();
					newValue = pointer.get(token);
					
					if (newValue == null) {
						throw new IllegalStructAccessException(token);
					}
					else if (tPath.hasMoreTokens()) {
						pointer = (Map) newValue;
					}
					else if (!CFPage.IsSimpleValue(newValue)) {
						throw new StructSortValueNotSimpleException(keyname);
					}
					else {
						value = newValue.toString();
					}
				}
			}
						
			// For numeric sorts, the cast only checks that each value is numeric; its result is
			// discarded, and a non-numeric value throws.
			if (sortType.equalsIgnoreCase("numeric")) {
				Cast._double(value);
			}
			
			// Keys with equal values share one list, and each distinct value is sorted once.
			// Example: {a:3,b:1,c:3} ascending gives b, then a and c in iteration order.
			Array arr = (Array) value_map.get(value);
			
			if (arr == null) {
				arr = new Array(1, 1);
				value_arr.addElement(value);
				value_map.put(value, arr);
			}
			
			arr.addElement(keyname);
	    }
		
		Array.ArraySort(value_arr, sortType, sortOrder, localeSensitive);
		Array m;
		int j;
		int msize;
		int x;
		int size;
		Array result_arr = new Array();
		
		for (x = 0, size = value_arr.size(); x < size; x++) {
			m = (Array) value_map.get(value_arr.get(x));
			for (j = 0, msize = m.size(); j < msize; j++) {
				result_arr.addElement(m.get(j));
			}
		}
		
		return result_arr;
    }
    
    /**
     * Same grouping as the sort above, but path is fixed to "", so every value must be simple, and
     * the distinct values are ordered by sortFunc.
     */
    public static Array StructSort(Map struct, UDFMethod sortFunc) 
	{
		
		Array value_arr = new Array();
		Map value_map = new HashMap();
		String path = "";
		boolean blankPath = (path.length() == 0);
		StringTokenizer tPath = null;
		
		Iterator i = struct.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			String keyname = (String) e.getKey();
			Object value = e.getValue();
			
			if (blankPath) {
				if (!CFPage.IsSimpleValue(value)) {
					throw new StructSortValueNotSimpleException(keyname);
				}
			}
			else {
				Map pointer = (Map) value;
				String token;
				Object newValue;
				
				tPath = new StringTokenizer(path, ".");
				
				while (tPath.hasMoreTokens()) {
					token = tPath.nextToken();
					newValue = pointer.get(token);
					
					if (newValue == null) {
						throw new IllegalStructAccessException(token);
					}
					else if (tPath.hasMoreTokens()) {
						pointer = (Map) newValue;
					}
					else if (!CFPage.IsSimpleValue(newValue)) {
						throw new StructSortValueNotSimpleException(keyname);
					}
					else {
						value = newValue.toString();
					}
				}
			}
						
			
			Array arr = (Array) value_map.get(value);
			
			if (arr == null) {
				arr = new Array(1, 1);
				value_arr.addElement(value);
				value_map.put(value, arr);
			}
			
			arr.addElement(keyname);
	    }

		Array.ArraySort(value_arr, sortFunc);

		Array m;
		int j;
		int msize;
		int x;
		int size;
		Array result_arr = new Array();
		
		for (x = 0, size = value_arr.size(); x < size; x++) {
			m = (Array) value_map.get(value_arr.get(x));
			for (j = 0, msize = m.size(); j < msize; j++) {
				result_arr.addElement(m.get(j));
			}
		}
		
		return result_arr;
    }
    
    
    /**
     * Raises IllegalStructAccessException unless the key is already present, so this never adds a
     * key.
     */
    static boolean StructUpdate(Map struct, String key, Object value){
        if( !struct.containsKey(key) ){
            throw new IllegalStructAccessException(key);
        } 
        struct.put(key, value);
        return true;
    }
    
    public int getScopeType(){
    	return -1;
    }

	public MemoryTrackerProxy getMemoryTrackerProxy() {
		return mtProxy;
	}

	
	public void setMemoryTrackerProxy( MemoryTrackerProxy mtp ) {
		this.mtProxy = mtp;
	}

	public Iterator valuesIterator() {
		return this.values().iterator();
	}
	
	/**
	 * Returns true for itself, and false for a non-Map or a map of a different size. Per key: a
	 * null value matches only a present null, Strings compare without regard to case, CFComparable
	 * values get circularReferenceMap passed on, and other values use equals. Example:
	 * {name:"Bob"} equals {name:"BOB"}.
	 */
	public boolean objectEquals( Object o, IdentityHashMap<Object, Map> circularReferenceMap ) {
		if( o == this )
			return true;
		if( !( o instanceof Map ) )
			return false;
		Map t = (Map) o;
		if( t.size() != this.size() )
		    return false;

        try{
            Iterator i = entrySet().iterator();
            while( i.hasNext() ){
                Map.Entry e = (Map.Entry) i.next();
                Object key = e.getKey();
                Object value = e.getValue();
                Object otherVal = t.get(key);
                if (value == null)
                {
                    if (otherVal != null || !t.containsKey(key))
                    {
                         return false;
                    }
                }
                else if (otherVal == null)
                 	return false;
                else if( value instanceof String && otherVal instanceof String ){
                	if( !value.toString().equalsIgnoreCase( otherVal.toString() ) )
                		return false;
                } 
                else if( value instanceof CFComparable ){
                	 if(!( (CFComparable) value ).objectEquals( otherVal, circularReferenceMap ) )    
                         return false ;    
                } else {
	                if( !value.equals(otherVal) )
	                    return false ;    
                }
               }
        	return true ;
        } catch(ClassCastException unused)   {
        	return false ;
        } catch(NullPointerException unused) {
        	return false ;
        }
	}
	
    /**
     * Reports the error under "StructFilter", or under the mapped member-function name when the
     * call came in as a member function, so the message names the form the caller used.
     */
    public static class InvalidReturnTypeForStructFilterException 
    extends ApplicationException {
        public String functionName = "StructFilter";

        /**
         * Static, so all instances share one StructHandleMapper for the name lookup.
         */
        static AbstractMethodHandleMapper methodMapper = new StructHandleMapper();
        public InvalidReturnTypeForStructFilterException() {
            if (FusionContext.getCurrent().isMemberFuncCallInProcess()) {
            	functionName = methodMapper.getMemberFuncForCFFunc(functionName);
            }
        }
    }
}
