/*
 * Converts runtime values such as structs, lists, Java arrays, queries, components, dates, XML and
 * plain Java objects into JSON text, and parses JSON text back into Structs, Arrays, numbers,
 * strings, booleans and null. Serialization enters through serializeJSON, which settles the query
 * format and the secure-JSON prefix and then recurses through serializeJSONBase; an
 * application-configured custom serializer gets first chance at every value. Deserialization trims
 * the text, may hand it to the custom serializer, strips the secure prefix and then runs a
 * recursive-descent parser that advances a shared ParserState cursor. isJSON reuses the same
 * parser with value building switched off. The current FusionContext shapes both directions
 * through application settings, the secure prefix, client-call mode and the object currently being
 * custom-serialized; in client-call mode components, dates and queries travel in special envelopes
 * that parseObject turns back into those types.
 */
package coldfusion.runtime;

import coldfusion.compiler.JSUtils;
import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.rest.JaxRsAppEventListener;
import coldfusion.rest.provider.SerializerProxyWrapper;
import coldfusion.runtime.xml.DocumentQueryBeanAdapter;
import coldfusion.runtime.xml.SerializationException;
import coldfusion.sql.QueryTable;
import coldfusion.sql.imq.Row;
import coldfusion.sql.imq.imqTable;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.DateUtils;
import coldfusion.util.Key;
import coldfusion.xml.XmlNodeList;
import coldfusion.xml.rpc.DocumentQueryBean;
import coldfusion.xml.rpc.QueryBean;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Holds no instance state: every method is static, and per-call state travels down the recursion
 * in a SerializerState or a ParserState.
 */
public class JSONUtils {
	public static final char OPEN_OBJECT  = '{';
	public static final char CLOSE_OBJECT = '}';
	public static final char OPEN_ARRAY   = '[';
	public static final char CLOSE_ARRAY  = ']';
	public static final char ELEMENT_SEP  = ',';
	public static final char KEYVAL_SEP   = ':';
	public static final char OPEN_STRING  = '"';
	public static final char CLOSE_STRING = '"';
	public static final char ESCAPE       = '\\';

	public static final String NULL       = "null";
	public static final String TRUE       = "true";
	public static final String FALSE      = "false";

	/**
	 * Key names of the query envelope; the _STR forms are looked up in parsed Structs by
	 * convertToQuery, and the quoted forms are written straight into output.
	 */
	public static final String QUERY_COLUMNS_STR  = "COLUMNS";
	public static final String QUERY_ROWCOUNT_STR = "ROWCOUNT";
	public static final String QUERY_DATA_STR     = "DATA";
	public static final String QUERY_COLUMNS      = "\""+QUERY_COLUMNS_STR+"\"";
	public static final String QUERY_ROWCOUNT     = "\""+QUERY_ROWCOUNT_STR+"\"";
	public static final String QUERY_DATA         = "\""+QUERY_DATA_STR+"\"";

	/**
	 * The three query layouts resolveQueryFormat accepts; serializeJSONBase compares against them
	 * ignoring case.
	 */
	public static final String ROW_QUERY_FORMAT    = "row";
	public static final String DEFAULY_QUERY_FORMAT = ROW_QUERY_FORMAT;
	public static final String COLUMN_QUERY_FORMAT = "column";
	public static final String STRUCT_QUERY_FORMAT = "struct";
	/**
	 * Pattern for dates outside client-call mode: full month name, comma, two-digit day,
	 * four-digit year and 24-hour time, applied with Locale.ENGLISH so month names do not follow
	 * the server locale.
	 */
	public static final String JS_DATE_FORMAT      = "MMMMM, dd yyyy HH:mm:ss";
	private static final Logger logger = CFLogs.SERVER_LOG;
	//
	// Serialization methods
	//

	public static String serializeJSON( Object o ) {
            // Needs a current FusionContext; the format is the application's serializeQueryFormat
            // setting, falling back to row when no application scope is registered under the
            // request's application name.
            ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope( FusionContext.getCurrent().getApplicationName() );
            String format = (appScope == null)? ROW_QUERY_FORMAT : appScope.getApplicationSettings().getSerializeQueryFormat();
            return serializeJSON(o, format);
	}

	public static String serializeJSON( Object o, Object queryFormat ) {
        // The prefix is used only when a current context exists and has secure JSON turned on, so
        // calls without a context get plain output.
        boolean isSecure = false;
        FusionContext fc = FusionContext.getCurrent();
        if(fc != null && fc.isSecureJSON()) {
            isSecure = true;
        }
        return serializeJSON( o, queryFormat, isSecure, true );
	}

	public static String serializeJSON( Object o, Object queryFormat, boolean secure) {
		return serializeJSON( o, queryFormat, secure, true );
	}
	public static String serializeJSON( Object o, Object queryFormat, boolean secure, boolean useCustomSerializer) {
		// With no custom serializer configured the flag is forced off, so no value takes the
		// custom path and string query cells are quoted directly.
		SerializerProxyWrapper serializerProxy = getSerializerProxy();
		if (null == serializerProxy) {
			useCustomSerializer = false;
		}

		StringBuffer json = new StringBuffer();

        // The prefix goes ahead of the value; deserializeJSON and isJSON remove it again when the
        // text starts with it.
        if( secure ) {
            json.append(  FusionContext.getCurrent().getSecureJSONPrefix() );
        }
        // A fresh SerializerState per top-level call carries the resolved query format and a
        // lazily built date formatter through the whole recursion.
        SerializerState ss = new SerializerState();
        ss.serializeQueryAs = resolveQueryFormat( queryFormat );
		serializeJSONBase( o, json, ss, null, useCustomSerializer);
		return json.toString();
    }

	/**
	 * Example: Boolean.TRUE or the string "true" gives column, "false" gives row, "Struct" is
	 * returned unchanged with its case kept (later comparisons ignore case) and "grid" raises
	 * InvalidSerializeQueryTypeException. Any other type, null included, raises
	 * InvalidSerializeQueryObjectException.
	 */
	private static String resolveQueryFormat( Object serializeQueryAs) {
        String queryAs = ROW_QUERY_FORMAT;
        if (serializeQueryAs instanceof Boolean) {
            boolean serializeQueryByColumns = ((Boolean) serializeQueryAs).booleanValue();
            return (serializeQueryByColumns) ?  COLUMN_QUERY_FORMAT : ROW_QUERY_FORMAT;
        } else if (serializeQueryAs instanceof String){
            queryAs = (String) serializeQueryAs;
            boolean serializeQueryByColumns = false;
            try{
                // Boolean-like strings are tried first; only when Cast._boolean rejects the text
                // is it matched against the three layout names.
                serializeQueryByColumns = Cast._boolean(queryAs);
                return (serializeQueryByColumns) ? COLUMN_QUERY_FORMAT : ROW_QUERY_FORMAT;
            }catch(Cast.BooleanStringConversionException e){
                if (queryAs.equalsIgnoreCase(ROW_QUERY_FORMAT) || queryAs.equalsIgnoreCase(COLUMN_QUERY_FORMAT) || queryAs.equalsIgnoreCase(STRUCT_QUERY_FORMAT)){
                    return queryAs;
                }else{
                    throw new InvalidSerializeQueryTypeException();
                }
            }
        }else{
            throw new InvalidSerializeQueryObjectException();
        }
    }

	/**
	 * Thrown when a query-format string is neither boolean-like nor one of row, column or struct.
	 */
	public static class InvalidSerializeQueryTypeException extends ApplicationException {
	    private static final long serialVersionUID = 1L;
	}
	/**
	 * Thrown when the query format is neither a Boolean nor a String.
	 */
	public static class InvalidSerializeQueryObjectException extends ApplicationException {
	    private static final long serialVersionUID = 1L;
	}


	//
	// Deserialization methods
	//

	/**
	 * deserializeJSON
	 *	@param jsonObj JSON text
	 *
	 */
	public static Object deserializeJSON( Object jsonObj ) {
		// Strict by default, so query-shaped structs come back as Structs, and the custom
		// serializer may be consulted.
		return deserializeJSON( jsonObj, true );
	}

	/**
	 * deserializeJSON
	 *	@param jsonObj JSON text
	 *  @param strictTypes If false, structs shaped like serialized queries are converted back to queries.
	 */
	public static Object deserializeJSON( Object jsonObj, boolean strictTypes ) {
		return deserializeJSON( jsonObj, strictTypes, true );
	}
	/**
	 * Turns the input into trimmed text, offers it to a configured custom serializer, strips the
	 * secure prefix and otherwise parses it with the built-in parser, building values as it goes.
	 */
	public static Object deserializeJSON( Object jsonObj, boolean strictTypes, boolean useCustomSerializer ) {
		String json;
		try {
			// The trim matters: parseJSON skips no whitespace after the top-level value, so
			// trailing blanks would otherwise fail.
			json = Cast._String( jsonObj ).trim();
		}
		catch( Exception ex ) {
			// Any failure converting the input to a String is reported as an invalid type, with no
			// parse position.
			throw new JSONParseInvalidTypeException();
		}
		if (useCustomSerializer){
			SerializerProxyWrapper serializerProxy = getSerializerProxy();
			if (null != serializerProxy) {
				Object currentSerializedData = FusionContext.getCurrent().getCurrentSerializedData();
				try {
					// The custom serializer is skipped when the text equals the object recorded as
					// currently being custom-serialized, so a custom serializer that calls back
					// here with that same value reaches the built-in parser instead of itself.
					if ( ((null == currentSerializedData) || ((null != currentSerializedData) && (false == (currentSerializedData.equals(jsonObj))))) &&  serializerProxy.canDeSerialize("JSON")){
						return serializerProxy.deserialize( json,"JSON", "");
					}
				} catch (Throwable e) {
					// Any failure inside the custom serializer is only logged, and parsing falls
					// through to the built-in parser below.
					logger.error(e);
				}
			}
		}
		FusionContext fc = FusionContext.getCurrent();
		//strip secureJSONPrefix
		if(fc != null && fc.isSecureJSON() && json.startsWith(fc.getSecureJSONPrefix())) {
			json = json.substring(fc.getSecureJSONPrefix().length());
		}

		// construct=true makes the parse methods build Structs, Arrays and Strings;
		// strictTypes=false lets parseObject try convertToQuery on every parsed object.
		ParserState state = new ParserState( json, true, strictTypes );
		try {
			Object o = parseJSON( state );
			return o;
		}
		catch( JSONParseException e ) {
			// Parse errors already carry their position and pass on unchanged; any other failure,
			// for instance the NumberFormatException from a lone "-", is logged and wrapped with
			// the current offset.
			throw e;
		}
		catch( Throwable t ) {
			logger.error("Error parsing JSON string", t );
			throw new JSONParseException( state, t );
		}
	}



	/**
	 * isJSON
	 * @param o value to test
	 */
	public static boolean isJSON( Object o ) {
		String s;
		try {
			s = Cast._String( o ).trim();
		}
		catch( Exception ex ) {
			return false;
		}

		if ( s.length() == 0 ) {
			return false;
		}

		FusionContext fc = FusionContext.getCurrent();
		//strip secureJSONPrefix
		if(fc != null && fc.isSecureJSON() && s.startsWith( fc.getSecureJSONPrefix() ) ) {
			s = s.substring( fc.getSecureJSONPrefix().length() );
		}
		// construct=false only scans the text: no Struct, Array or String is built, and
		// strictTypes=true keeps query conversion off.
		ParserState state = new ParserState( s, false, true );
		boolean isValid;
		try {
			parseJSON( state );
			isValid = true;
		} catch( JSONParseException jsonEx ) {
			isValid = false;
		} catch( Throwable t ) {
			logger.error("Error parsing JSON string", t );
			throw new JSONParseException( state, t );
		}

		return isValid;
	}

	//
	// Internal
	//

	private static void serializeJSONBase( Object o, StringBuffer json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		// The custom serializer, when enabled and willing, gets every value first, nested ones
		// included, and its output replaces the built-in encoding.
		if(serializeUsingCustomSerializer(o,json, ss, cfcSerialized, useCustomSerializer)){
			return;
		}

		if( o == null ) {
			json.append( NULL );
		}
		else if( o instanceof String ) {
			String s = (String)o;
			// Strings are coerced: "yes" is written as true, "12" as 12 and "007" stays the string
			// "007"; only when neither check writes anything is the text escaped and quoted.
			if (!checkStringAsBoolean( s, json ) && !checkStringAsNumber(s, json)) {
				json.append('"').append(escape((String) o)).append('"');
			}
		} else if( o instanceof Character ){
			json.append( o.toString() );
		} else if( o instanceof Number ) {
			json.append( o.toString() );
		} else if( o instanceof Boolean ) {
			json.append( o.toString() );
		} else if( o.getClass().isArray() ) {
			serializeArrayToJSON(o, json, ss, cfcSerialized, useCustomSerializer);
		} else if( o instanceof TemplateProxy ) {
			serializeJSONProxy( (TemplateProxy)o, json, ss, cfcSerialized, useCustomSerializer);
		}
		else if( o instanceof Map ) {
			serializeJSONMap( (Map)o, json, ss, cfcSerialized, useCustomSerializer );
		}
		else if( o instanceof List ) {
			serializeJSONList( (List)o, json, ss, cfcSerialized, useCustomSerializer );
		}
		else if( o instanceof imqTable ) {
			imqTable table = (imqTable)o;
			// Only imqTable honours the requested layout; the QueryBean branches below always use
			// rows.
			if (ss.serializeQueryAs.equalsIgnoreCase(COLUMN_QUERY_FORMAT)){
	            serializeQueryByColumns(table, json, ss, cfcSerialized, useCustomSerializer);
			}else if (ss.serializeQueryAs.equalsIgnoreCase(STRUCT_QUERY_FORMAT)){
                serializeQueryByStruct(table, json, ss, cfcSerialized, useCustomSerializer);
	        }else{
			    serializeQueryByRows( table, json, ss, cfcSerialized, useCustomSerializer );
			}
		} else if( o instanceof QueryBean ) {
			QueryBean table = (QueryBean)o;
			serializeQueryByRows( table, json, ss, cfcSerialized, useCustomSerializer );
		} else if( o instanceof DocumentQueryBean ) {
			// The adapter is passed where a QueryBean is expected, so the same row writer serves
			// both bean types.
			QueryBean table = new DocumentQueryBeanAdapter((DocumentQueryBean)o);
            serializeQueryByRows( table, json, ss, cfcSerialized, useCustomSerializer );
        }
		else if( o instanceof Date ) {
			String formattedDate = null;
			// In client-call mode a date becomes {"_date_": epoch milliseconds}, the shape
			// parseObject turns back into a Date; otherwise it is written as formatted text.
			if ( FusionContext.getCurrent().isCFClientCall() ) {
			    Struct dateStruct = new Struct();
				dateStruct.put( "_date_", Long.valueOf( ((Date)o).getTime() ) );
				serializeJSONBase( dateStruct, json, ss, cfcSerialized, useCustomSerializer);
			}
			else {
				SimpleDateFormat formatter = ss.getDateFormatter();
				// An OleDateTime is formatted in the time zone of its own calendar; the zone is
				// set on the SerializerState's formatter, which is reused for later dates in the
				// same call.
				if(o instanceof OleDateTime){
					formatter.setTimeZone(((OleDateTime)o).getCalendar().getTimeZone());
				}
				formattedDate = formatter.format((java.util.Date)o);
				// The formatted text goes back through this method as a String; it starts with a
				// month name, so neither the boolean nor the number check matches and it ends up
				// quoted.
				serializeJSONBase( formattedDate, json, ss, cfcSerialized, useCustomSerializer);
			}
		}
        else if( o instanceof Calendar ) {
			SimpleDateFormat formatter = ss.getDateFormatter();
			// A Calendar is formatted in its own time zone with the same formatter.
			formatter.setTimeZone(((Calendar) o).getTimeZone());
			String formattedDate = formatter.format(((Calendar) o).getTime());
			serializeJSONBase( formattedDate, json, ss, cfcSerialized, useCustomSerializer);
		}
		else if ( o instanceof XmlNodeList ) {
			// A node list is written as its string form, which then passes the boolean and number
			// checks like any String.
			serializeJSONBase( o.toString(), json, ss, cfcSerialized, useCustomSerializer);
		}
		else if ( o instanceof Document ) {
			try {
				// A DOM document becomes XML text and then takes the String branch; a
				// SerializationException is rethrown unchecked.
				serializeJSONBase( XMLizerUtils.serializeXML( o, false ), json, ss, cfcSerialized, useCustomSerializer );
			}
			catch( SerializationException e ) {
				throw new RuntimeException( e );
			}
		}
		else if( o instanceof Key ) {
			// Key values are always quoted, skipping the boolean and number coercion applied to
			// plain Strings.
			json.append('"').append(escape(o.toString())).append('"');
		}
		else {
			// Any other object is viewed through a StructBean and written as an object;
			// serializeJSONMap turns a failure in any of its values into
			// JSONSerializeComplexJavaException.
			StructBean sb = new StructBean( o );
			serializeJSONMap( sb, json, ss, cfcSerialized, useCustomSerializer );
		}
	}

	/**
	 * Writes elements in index order, comma-separated; there is no error handling here, so a
	 * failing element aborts the whole call.
	 */
	private static void serializeJSONList( List list, StringBuffer json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer ) {
		int listSize = list.size();
		json.append( OPEN_ARRAY );
		for( int i=0; i < listSize; i++ ) {
			Object value = list.get( i );
			if( i != 0 ) json.append( ELEMENT_SEP );
			// Each component element gets its own copy of the path list, so names added while
			// writing one element are not seen by its siblings; the list only ever records
			// ancestors.
			if( value instanceof TemplateProxy && cfcSerialized != null) {
				serializeJSONBase( value, json, ss, new ArrayList(cfcSerialized), useCustomSerializer );
			}
			else {
				serializeJSONBase( value, json, ss, cfcSerialized, useCustomSerializer );
			}
		}
		json.append( CLOSE_ARRAY );
	}

	/**
	 * Writes entries in the map's iteration order with keys stringified, escaped and upper-cased
	 * unless preserveStructKeyCase says otherwise. valueStart remembers where each value began so
	 * a failed value can be rolled back.
	 */
	private static void serializeJSONMap( Map map, StringBuffer json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		json.append( OPEN_OBJECT );
		boolean first = true;
		boolean upperKeys = !preserveStructKeyCase();
		Iterator entries = map.entrySet().iterator();
		while( entries.hasNext() ) {
			Map.Entry entry = (Map.Entry)entries.next();
			String key = entry.getKey().toString();
			if( upperKeys ) key = key.toUpperCase();
			Object value = entry.getValue();

			if( !first ) json.append( ELEMENT_SEP );
			json.append(OPEN_STRING).append(escape(key)).append(CLOSE_STRING).append(KEYVAL_SEP);
			int valueStart = json.length();
			try {
				if( value instanceof TemplateProxy && cfcSerialized != null ) {
					serializeJSONBase( value, json, ss, new ArrayList(cfcSerialized), useCustomSerializer );
				}
				else {
					serializeJSONBase( value, json, ss, cfcSerialized, useCustomSerializer );
				}
			}
			catch( Exception e ) {
				// StructBean failures are fatal and binary data is never silently dropped; any
				// other exception rolls the buffer back to valueStart and writes null, so
				// {"A":1,"B":<failing value>} comes out as {"A":1,"B":null}.
				if( map instanceof StructBean ) {
					throw new JSONSerializeComplexJavaException( e );
				}
				else if( e instanceof JSONSerializeBinaryException ) {
					throw (JSONSerializeBinaryException)e;
				}
				else {
					json.setLength( valueStart );
					json.append( NULL );
				}
			}
			catch( StackOverflowError e ) {
				// Deep recursion through a structure that contains itself ends in
				// StackOverflowError, which is reported as a cyclic-object error.
				throw new JSONCyclicObjectException( e );
			}
			first = false;
		}
		json.append( CLOSE_OBJECT );
	}

	/** The application's serialization.preserveCaseForStructKey, else the server's preserveCaseForSerialize (unset: keys as they are). */
	private static boolean preserveStructKeyCase() {
		FusionContext fc = FusionContext.getCurrent();
		ApplicationScope appScope = fc == null ? null : ApplicationScopeTracker.getApplicationScope( fc.getApplicationName() );
		coldfusion.server.RuntimeService runtime = coldfusion.server.ServiceFactory.getRuntimeService();
		// With no runtime service available keys keep their case.
		if( runtime == null ) return true;
		if( appScope != null && appScope.getApplicationSettings() != null ) {
			return appScope.getApplicationSettings().getPreserveCaseForSerialize();
		}
		return runtime.getPreserveCaseForSerialize() == null || runtime.getPreserveCaseForSerialize().booleanValue();
	}

	/**
	 * Writes a component as an object of its data fields. Persistent components are tracked in
	 * cfcSerialized to cut repeats, declared property types force the JSON type of matching
	 * values, and in client-call mode the fields are wrapped in a _metadata/_variables envelope
	 * that convertToTemplateProxy reads back.
	 */
	private static void serializeJSONProxy(TemplateProxy cfc, StringBuffer json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		// The path list starts here for the outermost component.
		if( cfcSerialized == null ) { cfcSerialized = new ArrayList(5); }

		AttributeCollection CFCMetaData = (AttributeCollection) cfc.getRuntimeMetadata();
		String persistentStr = (String) CFCMetaData.get("PERSISTENT");
		Object[] props = (Object[]) CFCMetaData.get( Key.PROPERTIES );
		// Maps upper-cased property name to its declared TYPE; properties without a TYPE are left
		// out and their values are written by type alone.
		Map<String, String> columnVsDataType = new HashMap<String, String>();

		if( (props != null) && (props.length > 0) ) {
			for(int i=0;i<props.length;i++){
				AttributeCollection attr = (AttributeCollection)props[i] ;
				String name = (String) attr.get(Key.NAME);
				String type = (String) attr.get("TYPE");
				if(type != null){
					columnVsDataType.put( name.toUpperCase(), type );
				}
			}
		}

		boolean persistent = ((persistentStr != null) && (persistentStr.equalsIgnoreCase("true") || persistentStr.equalsIgnoreCase("yes")));
		if( persistent ) {
			// Example: with path [A, B], meeting A again finds index 0, below the last index 1,
			// and writes {}; meeting B finds the last entry, so it is written and the path becomes
			// [A, B, B], after which a further B writes {}.
			int cfcIndex = cfcSerialized.indexOf( cfc.getCfcFullyQualifiedName() );
			if( ( cfcIndex > -1 ) && ( cfcIndex < (cfcSerialized.size()-1) ) ) {
				json.append( OPEN_OBJECT ).append( CLOSE_OBJECT );
				return;
			}
			else {
				cfcSerialized.add( cfc.getCfcFullyQualifiedName() );
			}
		}

		// Values come from getCFCDataAsMap: data entries without methods, plus the properties that
		// allow remote fetching.
		Map<String, Object> map = getCFCDataAsMap( cfc );

		boolean first = true;
        json.append( OPEN_OBJECT );
        // Client-call envelope:
        // {"_metadata":{"name":...,"classname":...},"_variables":{...fields...}}; the fields loop
        // below writes inside _variables.
        if(FusionContext.getCurrent().isCFClientCall()){
            json.append(OPEN_STRING).append("_metadata").append(CLOSE_STRING).append(KEYVAL_SEP);
            json.append(OPEN_OBJECT);
            json.append(OPEN_STRING).append("name").append(CLOSE_STRING).append(KEYVAL_SEP);
            // name is the JS file name JSUtils derives from the component's PATH metadata.
            String path = JSUtils.getJSFileName(new File((String) ((Map) cfc.getMetadata()).get("PATH")));
            json.append(OPEN_STRING).append(escape(path)).append(CLOSE_STRING);
            json.append(ELEMENT_SEP);
            json.append(OPEN_STRING).append("classname").append(CLOSE_STRING).append(KEYVAL_SEP);
            StringBuffer cfcPathBuffer = new StringBuffer();
            String contextPath = FusionContext.getCurrent().getRequest().getContextPath();
            if (contextPath != null && contextPath.length() > 0) {
                cfcPathBuffer.append(contextPath);
            }
            String fullName = (String) ((Map) cfc.getMetadata()).get("FULLNAME");
            // Example: FULLNAME a.b.Widget under context path /app gives /app/a/b/Widget.cfc, the
            // form convertToTemplateProxy maps back to a file.
            cfcPathBuffer.append("/"+ fullName.replace(".", "/")).append(".cfc");
            String name = cfcPathBuffer.toString();
            json.append(OPEN_STRING).append(escape(name)).append(CLOSE_STRING);
            json.append(CLOSE_OBJECT);
            json.append(ELEMENT_SEP);
            json.append(OPEN_STRING).append("_variables").append(CLOSE_STRING).append(KEYVAL_SEP);
            json.append(OPEN_OBJECT);
        }
		for (String key : map.keySet()){
			Object value = map.get( key );

			if( !first ) json.append( ELEMENT_SEP );
			json.append(OPEN_STRING).append(escape(key)).append(CLOSE_STRING).append(KEYVAL_SEP);

			// Nested components get a copy of the path list, and their declared property type is
			// not consulted.
			if( value instanceof TemplateProxy && cfcSerialized != null) {
				first = false;
				serializeJSONBase( value, json, ss, new ArrayList(cfcSerialized), useCustomSerializer);
			}
			else {
				String propertyType = columnVsDataType.get( key.toUpperCase() );
				first = false;
				if ( propertyType != null ) {
					// string, guid and uuid properties are always quoted; String.valueOf turns a
					// null value into the text null inside quotes.
					if( propertyType.equalsIgnoreCase("string") ||
							propertyType.equalsIgnoreCase("guid") ||
							propertyType.equalsIgnoreCase("uuid") ) {
						json.append(OPEN_STRING).append(escape(String.valueOf(value))).append(CLOSE_STRING);
						continue;
					} else if( propertyType.equalsIgnoreCase("numeric")  && (value instanceof String) ) {
						String val_string = (String) value;
						if(val_string.contains("E") || val_string.contains("e")) {
							value = Double.parseDouble(val_string);
						}
						json.append(value.toString()) ;
						continue;
					} else if( propertyType.equalsIgnoreCase("boolean") && (value instanceof String) )  {
						// A boolean property string such as "yes" is written as true; text that is
						// not boolean-like falls through to normal serialization.
						if (checkStringAsBoolean((String) value, json)) {
							continue;
						}
					} else if( propertyType.equalsIgnoreCase("date") && (value instanceof String) )  {
						// A date property held as a String is parsed into a date first, so it is
						// written in the date format rather than as raw text.
						value = DateUtils.parseDateTime((String)value);
					}
				}
				serializeJSONBase( value, json, ss, cfcSerialized, useCustomSerializer );
			}
		}
		// Closes the _variables object opened above; the next brace closes the outer object.
		if(FusionContext.getCurrent().isCFClientCall())
		    json.append( CLOSE_OBJECT );//close _variables for cfclientcall
		json.append( CLOSE_OBJECT );
	}

	/**
	 * Collects a component's data into a case-insensitive map. Entries whose values are UDFMethod
	 * are skipped. Then each declared property allowed by isRemotingFetch is read through its
	 * GET<NAME> method if the component resolves one, or else from the variables scope when its
	 * GETTER attribute is absent, true or yes. A non-null result replaces any same-named entry.
	 */
	public static Map<String, Object> getCFCDataAsMap(TemplateProxy cfc ) {
		Map<String, Object> map = new CaseInsensitiveMap();
		AttributeCollection CFCMetaData = (AttributeCollection) cfc.getMetadata();
		Iterator entries = cfc.entrySet().iterator();

		while( entries.hasNext() ) {
			Map.Entry entry = (Map.Entry)entries.next();
			Object value = entry.getValue();
			if( value instanceof UDFMethod ) continue;
			map.put( entry.getKey().toString(), value );
		}
		// add in any properties
		MetadataUtils.getAllProperties(CFCMetaData);
		Map properties = (Map)CFCMetaData.get( Key.PROPERTY_STRUCT );
		if( properties != null ) {
			for( Object o : properties.keySet() ) {
				String propertyName = (String)o;
				AttributeCollection prop = (AttributeCollection)properties.get( propertyName );
				if(prop.containsKey("NAME")){
					String name = (String) prop.get("NAME");
					boolean remoteFetch;
					Object val = null;
					//Check "remotingFetch" and "fieldType" for this property
					remoteFetch = isRemotingFetch(CFCMetaData, prop);
					if( remoteFetch ) {
						UDFMethod getter = findGetMethod(cfc, name);
						if( getter != null ) {
							try {
								// The getter runs with no arguments; NeoException passes through
								// and other throwables are wrapped unchecked, so a failing getter
								// aborts serialization of the component.
								val = getter.invoke( cfc, "GET" + name.toUpperCase(), cfc.page, new Object[0] );
							}catch( NeoException ex ) {
								throw ex;
							}catch( Throwable ex ) {
								throw new RuntimeException( ex );
							}
						}
						else {
							String getterProp = (String) prop.get("GETTER");
							if (getterProp == null || getterProp.equalsIgnoreCase("true") || getterProp.equalsIgnoreCase("yes")) {
								val = cfc.page.pageContext.getVariableScope().get( name );
							}

							// A method found in the variables scope is not data and is dropped.
							if(val instanceof UDFMethod ) val = null;
						}
						if( val != null ) map.put( name, val );
					}
				}
			}
		}
		return map;
	}

	/**
	 * Non-persistent components allow every property. For persistent ones an explicit
	 * remotingFetch attribute decides, with text Cast._boolean rejects counting as false; without
	 * it the relationship field types one-to-many, one-to-one, many-to-one and many-to-many are
	 * excluded and everything else is allowed.
	 */
	private static boolean isRemotingFetch(AttributeCollection CFCMetaData,
			AttributeCollection prop) {
		String persistentStr = (String) CFCMetaData.get("PERSISTENT");
		boolean persistent = ((persistentStr != null) && (persistentStr.equalsIgnoreCase("true") || persistentStr.equalsIgnoreCase("yes")));
		boolean rFetchBoolean = true;
		if( persistent ) {
			//Based on "remotingFetch" orm property
			String rFetch = (String) prop.get("remotingFetch");
			if(rFetch != null ){
				try {
					rFetchBoolean = Cast._boolean( rFetch );
				} catch (Exception e) {
					rFetchBoolean = false;
				}
			}
			else {
				//Based on "fieldType" in cfproperty tag
				String fieldType = (String) prop.get("fieldType");
				if(fieldType != null && (fieldType.equalsIgnoreCase("one-to-many") || fieldType.equalsIgnoreCase("one-to-one") ||
						 fieldType.equalsIgnoreCase("many-to-one") || fieldType.equalsIgnoreCase("many-to-many") ))
					rFetchBoolean = false;
			}
		}
		return rFetchBoolean;
	}

	/**
	 * char[] is written as one string and byte[] throws JSONSerializeBinaryException, which
	 * serializeJSONMap lets propagate. Other primitive arrays are appended element by element
	 * through StringBuffer.append, e.g. int[]{1,2} as [1,2] and double[]{1} as [1.0], with no
	 * string coercion. Object arrays recurse through serializeJSONBase.
	 */
	private static void serializeArrayToJSON(Object o, StringBuffer json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		Class componentClass = o.getClass().getComponentType();
		if( componentClass.isPrimitive() ) {
			if( componentClass == char.class ) {
				serializeJSONBase( new String( (char[])o ), json, ss, cfcSerialized, useCustomSerializer );
			}
			else if( componentClass == byte.class ) {
				throw new JSONSerializeBinaryException();
			}
			else {
				json.append( OPEN_ARRAY );
				for(int i=0; i< java.lang.reflect.Array.getLength(o); i++ ) {
					Object value = java.lang.reflect.Array.get( o, i );
					if( i != 0 ) json.append( ELEMENT_SEP );
					json.append( value );
				}
				json.append( CLOSE_ARRAY );
			}
		}
		else {
			Object[] oArr = (Object[])o;
			json.append( OPEN_ARRAY );
			for( int i=0; i < oArr.length; i++ ) {
				if( i != 0 ) json.append( ELEMENT_SEP );
				serializeJSONBase( oArr[i], json, ss, cfcSerialized, useCustomSerializer);
			}
			json.append( CLOSE_ARRAY );
		}
	}

	/**
	 * Looks up GET plus the upper-cased property name, e.g. GETNAME for name; any resolution
	 * failure yields null so the caller falls back to the variables scope.
	 */
	private static UDFMethod findGetMethod( TemplateProxy cfc, String property ) {
		String methodName = "GET" + property.toUpperCase();
		UDFMethod method;
		try {
			method = cfc.resolveMethod(methodName);
		} catch ( Exception ex) {
			method =  null;
		}
		return method;
	}



	/**
	 * Queries serialized with a column focus, like this:
	 * {
	 * 		"ROWCOUNT": 2,
	 * 		"COLUMNS": ["NAME","OTHERNAME"],
	 *      "DATA": {
	 *      				"NAME": ["Joe","Bob"],
	 *      				"OTHERNAME": ["Jim","Steve"]
	 *      }
	 * }
	 */
	private static void serializeQueryByColumns( imqTable table, StringBuffer json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer ) {
		json.append( OPEN_OBJECT );

		int rowCount = table.getRowCount();
		json.append( QUERY_ROWCOUNT ).append( KEYVAL_SEP ).append(rowCount).append( ELEMENT_SEP );

		String[] colNames = table.getMeta().getColumnLabels();
		int colCount = colNames.length;
		StringBuffer[] serializedColData = new StringBuffer[colCount];

		// Serialize column names
		json.append( QUERY_COLUMNS ).append( KEYVAL_SEP );
		json.append( OPEN_ARRAY );
		// With no application scope the labels are upper-cased.
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
		boolean preserveColumnCase = ( appScope == null ) ? false : appScope.getApplicationSettings().getPreserveCaseForQueryColumn();
		if( !preserveColumnCase ) {
			for (int i = 0; i < colNames.length; i++) {
				colNames[i] = colNames[i].toUpperCase();
			}
		}
		for( int i=0; i < colCount; i++ ) {
			if( i != 0 ) json.append( ELEMENT_SEP );
			json.append(OPEN_STRING).append(colNames[i]).append(CLOSE_STRING);
			serializedColData[i] = new StringBuffer();
		}
		json.append( CLOSE_ARRAY );
		json.append( ELEMENT_SEP ); // End column names

		// Serialize data
		json.append( QUERY_DATA ).append( KEYVAL_SEP ).append( OPEN_OBJECT );

		Row row;
		Object colData;
		for( int i=0; i < rowCount; i++ ) {
		    row = table.getRow(i);
			for( int j=0; j < colCount; j++ ) {
				// Every value except those of the first row is preceded by a comma, so each buffer
				// ends up as a comma-separated list.
				if( i != 0 ) serializedColData[j].append( ELEMENT_SEP );
				colData = row.getColumn(j);
				// Without a custom serializer String cells are quoted directly, skipping the
				// coercion in serializeJSONBase, so a cell holding "true" stays the string "true".
				if(!useCustomSerializer && colData instanceof String){
					serializedColData[j].append('"').append(escape((String) colData)).append('"');
				} else {
					serializeJSONBase( colData, serializedColData[j], ss, cfcSerialized, useCustomSerializer );
				}
			}
		}

		for( int i=0; i < colCount; i++ ) {
			if( i != 0 ) json.append( ELEMENT_SEP );
			json.append(OPEN_STRING).append(colNames[i]).append(CLOSE_STRING)
				.append(KEYVAL_SEP).append( OPEN_ARRAY )
				.append(serializedColData[i]).append( CLOSE_ARRAY );
		}
		json.append( CLOSE_OBJECT );
		json.append( CLOSE_OBJECT );
	}

	/**
	 * Queries serialized with a row focus, like this:
	 * {
	 * 		"COLUMNS": ["NAME","OTHERNAME"],
	 * 		"DATA": [ ["Joe","Jim"], ["Bob","Steve"] ]
	 * }
	 */
	private static void serializeQueryByRows( imqTable table, StringBuffer json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer ) {
		json.append( OPEN_OBJECT );

		String[] colNames = table.getMeta().getColumnLabels();
		int colCount = colNames.length;

		// Serialize column names
		json.append( QUERY_COLUMNS ).append( KEYVAL_SEP );
		json.append( OPEN_ARRAY );

		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
		boolean preserveColumnCase = ( appScope == null ) ? false : appScope.getApplicationSettings().
			getPreserveCaseForQueryColumn();

		if( !preserveColumnCase ) {
			for (int i = 0; i < colNames.length; i++) {
				colNames[i] = colNames[i].toUpperCase();
			}
		}

		for( int i=0; i < colCount; i++ ) {
			if( i != 0 ) json.append( ELEMENT_SEP );
			json.append(OPEN_STRING).append(colNames[i]).append(CLOSE_STRING);
		}

		json.append( CLOSE_ARRAY );
		json.append( ELEMENT_SEP ); // End column names

		// Serialize data
		json.append( QUERY_DATA ).append( KEYVAL_SEP );
		Row row;
		Object colData;
		int rowCount = table.getRowCount();
		json.append( OPEN_ARRAY );
		for( int i=0; i < rowCount; i++ ) {
			row = table.getRow(i);
			if( i != 0 ) json.append( ELEMENT_SEP );
			json.append( OPEN_ARRAY );
			for( int j=0; j < colCount; j++ ) {
				if( j != 0 ) json.append( ELEMENT_SEP );
				colData = row.getColumn(j);
                if(!useCustomSerializer && colData instanceof String){
                    json.append('"').append(escape((String) colData)).append('"');
                } else {
                    serializeJSONBase( colData, json, ss, cfcSerialized, useCustomSerializer );
                }
			}
			json.append( CLOSE_ARRAY );
		}
		json.append( CLOSE_ARRAY );

		json.append( CLOSE_OBJECT );
	}

	/**
	 * Same layout as the imqTable version, but labels come from getColumnList and the data is the
	 * Object[][] from getData, so the row count is the array length.
	 */
	private static void serializeQueryByRows( QueryBean table, StringBuffer json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer ) {
        json.append( OPEN_OBJECT );

        String[] colNames = table.getColumnList();
        int colCount = colNames.length;

        // Serialize column names
        json.append( QUERY_COLUMNS ).append( KEYVAL_SEP );
        json.append( OPEN_ARRAY );

        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
        boolean preserveColumnCase = ( appScope == null ) ? false : appScope.getApplicationSettings().
            getPreserveCaseForQueryColumn();

        if( !preserveColumnCase ) {
            for (int i = 0; i < colCount; i++) {
                colNames[i] = colNames[i].toUpperCase();
            }
        }

        for( int i=0; i < colCount; i++ ) {
            if( i != 0 ) json.append( ELEMENT_SEP );
            json.append(OPEN_STRING).append(colNames[i]).append(CLOSE_STRING);
        }

        json.append( CLOSE_ARRAY );
        json.append( ELEMENT_SEP ); // End column names

        // Serialize data
        json.append( QUERY_DATA ).append( KEYVAL_SEP );

        Object colData;
        Object[][] data = table.getData();
        int rowCount = data.length;
        json.append( OPEN_ARRAY );
        for( int i=0; i < rowCount; i++ ) {
            if( i != 0 ) json.append( ELEMENT_SEP );
            json.append( OPEN_ARRAY );
            for( int j=0; j < colCount; j++ ) {
                if( j != 0 ) json.append( ELEMENT_SEP );
                colData = data[i][j];
                if(!useCustomSerializer && colData instanceof String){
                    json.append('"').append(escape((String) colData)).append('"');
                } else {
                    serializeJSONBase( colData, json, ss, cfcSerialized, useCustomSerializer );
                }
            }
            json.append( CLOSE_ARRAY );
        }
        json.append( CLOSE_ARRAY );

        json.append( CLOSE_OBJECT );
    }

	/**
	  * Queries serialized with struct focus, like this:
	  * [
	  *    { "COLUMNNAME": "value", "COLUMNNAME2": "value2" }, ...
	  * ]
	  */
	private static void serializeQueryByStruct( imqTable table, StringBuffer json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer ) {
	    json.append( OPEN_ARRAY );

	    String[] colNames = table.getMeta().getColumnLabels();
	    int colCount = colNames.length;
	    int rowCount = table.getRowCount();

	    ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(FusionContext.getCurrent().getApplicationName());
	    boolean preserveColumnCase = ( appScope == null ) ? false : appScope.getApplicationSettings().
	                                         getPreserveCaseForQueryColumn();

	    if( !preserveColumnCase ) {
	        for (int i = 0; i < colCount; i++) {
	            colNames[i] = colNames[i].toUpperCase();
	        }
	    }

	    Row row;
        for( int i=0; i < rowCount; i++ ) {
            row = table.getRow(i);
            if( i != 0 ) json.append( ELEMENT_SEP );
            json.append( OPEN_OBJECT );
            for( int j=0; j < colCount; j++ ) {
                if( j != 0 ) json.append( ELEMENT_SEP );
                Object colData = row.getColumn(j);
                json.append(OPEN_STRING).append(colNames[j]).append(CLOSE_STRING)
                    .append(KEYVAL_SEP);
                // String cells are always quoted directly here, whether or not a custom serializer
                // is active.
                if(colData instanceof String){
                    json.append('"').append(escape((String) colData)).append('"');
                } else {
                    serializeJSONBase( colData, json, ss, cfcSerialized, useCustomSerializer );
                }

            }

            json.append( CLOSE_OBJECT );
        }

	    json.append( CLOSE_ARRAY );
	}

	/**
	 * Writes true or false and returns true when s equals true or yes, or false or no, ignoring
	 * case; otherwise writes nothing and returns false. Only the emptiness test trims, so " yes"
	 * with a leading blank is not boolean.
	 */
	public static boolean checkStringAsBoolean( String s, StringBuffer json ) {
		if(s.trim().length() == 0)
			return false;
		switch( s.charAt(0) ) {
		case 'T':
		case 't':
			if( s.equalsIgnoreCase(TRUE) ) {
				json.append( TRUE );
				return true;
			}
			break;
		case 'F':
		case 'f':
			if( s.equalsIgnoreCase(FALSE) ) {
				json.append( FALSE );
				return true;
			}
			break;
		case 'Y':
		case 'y':
			if( s.equalsIgnoreCase("yes") ) {
				json.append( TRUE );
				return true;
			}
			break;
		case 'N':
		case 'n':
			if( s.equalsIgnoreCase("no") ) {
				json.append( FALSE );
				return true;
			}
			break;
		}

		return false;
	}

	/**
	 * Writes s as a JSON number and returns true when it parses; otherwise writes nothing and
	 * returns false so the caller quotes it. The digit cases fall through into the '-' and '.'
	 * case, so any string starting with a digit, minus or dot gets the parse attempt.
	 */
	public static boolean checkStringAsNumber(String s, StringBuffer json) {
		if(s.trim().length() == 0)
			return false;
		switch( s.charAt(0) ) {
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
            
		case '-':
        case '.':
            
            
            
			try {
			    // A trailing dot, as in "5.", leaves the value as a string.
			    if( s.charAt(s.length()-1) == '.') {
			        return false;
			    }
				// If this parse throws a RuntimeException, the catch below swallows it and false
				// is returned.
				double d = CFDouble.parseDouble( s.trim() );
				// With json.numberasdouble unset and s not starting with a dot, the original text
				// is kept, so 42 and -5 are copied exactly as written.
				if ( (! System.getProperty("json.numberasdouble", "false").equalsIgnoreCase("true") &&  s.charAt(0) != '.' ) ) {
//					String:  "00", "01", etc parseDouble returns 0.0 or 1.0 so check for this
	                if ( !( s.length() <= 1 ) && (s.startsWith("0") || s.startsWith("+") || s.startsWith("-0")) && !( ( (d < 1) && (d >= -1) && ( s.contains(".") && !s.contains("00.") )) ) && System.getProperty("json.numberasdouble", "false").equalsIgnoreCase("false") ) {
	                    json.append('"').append(s).append('"');
	                }
	                else {
                        json.append(s);
	                }
				}
				else {
	                // When json.numberasdouble is true or s starts with a dot, the parsed double
	                // is written instead, e.g. ".5" as 0.5 and "5" as 5.0; an infinite value
	                // raises Cast.NumberConversionException here.
	                if (Double.isInfinite(d)) {
	                    throw new Cast.NumberConversionException(s);
	                }
					json.append( d );
				}
				return true;
			}
			catch( RuntimeException ex ) {
			}
			break;
		}

		return false;
	}

	/**
	 * Carries a copy of the input, a 1-based position (offset + 1) and the character found there,
	 * or 0 when the end was reached; an error at offset 4 reports position 5.
	 */
	public static class JSONParseException extends ApplicationException {
		public String json;
		public int offset;
		public char character;

		/**
		 * For subclasses that have no parser position, such as JSONParseInvalidTypeException.
		 */
		protected JSONParseException() {}
		public JSONParseException( ParserState state ) {
			this.json = new String(state.json);
			offset = state.offset + 1;
			character = state.isComplete() ? 0 : state.currentChar();
		}
		public JSONParseException( ParserState state, Throwable e ) {
			super(e);
			this.json = new String(state.json);
			offset = state.offset + 1;
			character = state.isComplete() ? 0 : state.currentChar();
		}
	}

	/**
	 * Thrown when the input cannot be turned into a String at all.
	 */
	public static class JSONParseInvalidTypeException extends JSONParseException {}

	/**
	 * Records the single character required at the failure point, e.g. ':' after a struct key.
	 */
	public static class JSONParseInvalidCharException extends JSONParseException {
	    public char expected;

	    public JSONParseInvalidCharException( ParserState state, char expected ) {
	        super(state);
	        this.expected = expected;
	    }
	}

	/**
	 * Records the two acceptable characters, e.g. ',' or '}' after a struct value.
	 */
	public static class JSONParseInvalidCharsException extends JSONParseException {
	    public char expectedOne;
	    public char expectedTwo;

	    public JSONParseInvalidCharsException( ParserState state, char expectedOne, char expectedTwo ) {
            super(state);
            this.expectedOne = expectedOne;
            this.expectedTwo = expectedTwo;
        }
	}

	/**
	 * Wraps the failure from decoding the four hex digits after a backslash-u escape.
	 */
	public static class JSONParseInvalidUnicodeSequenceException extends JSONParseException {
	    public JSONParseInvalidUnicodeSequenceException( ParserState state, Throwable t ) {
	        super(state, t);
	    }
	}

	/**
	 * Raised by ParserState when reading or advancing past the end, as with an unclosed string or
	 * array.
	 */
	public static class JSONParseOverflowException extends JSONParseException {
	    public JSONParseOverflowException( ParserState state ) {
	        super(state);
	    }
	}

	/**
	 * Thrown for byte[] values, which have no JSON form here.
	 */
	public static class JSONSerializeBinaryException extends ApplicationException {}

	/**
	 * Carries only the message of the custom serializer's failure; the cause itself is not passed
	 * on.
	 */
	public static class JSONSerializeException extends ApplicationException {
		public final String message;
		public JSONSerializeException(String message){
			this.message = message;
		}
	}

	/**
	 * Wraps a failure while writing one value of a plain Java object viewed through StructBean.
	 */
	public static class JSONSerializeComplexJavaException extends ApplicationException {
	    public JSONSerializeComplexJavaException( Exception e ) {
            super( e );
        }
    }

	/**
	 * Wraps the StackOverflowError caught while writing a map value.
	 */
	public static class JSONCyclicObjectException extends ApplicationException {
	    public JSONCyclicObjectException( Throwable t ) {
	        super( t );
	    }
	}

	/**
	 * Cursor over the input characters; offset points at the next unread character.
	 * construct=false makes parse methods scan without building values, strictTypes=false enables
	 * query conversion, and bb is a 4-byte scratch buffer for unicode escapes.
	 */
	private static class ParserState {
		char[] json;
		int offset = 0;
		boolean construct;
		boolean strictTypes;
		ByteBuffer bb;

		ParserState( String s, boolean construct, boolean strictTypes ) {
			this.json = s.toCharArray();
			this.construct = construct;
			this.strictTypes = strictTypes;
		}

		/**
		 * Reading at or past the end throws JSONParseOverflowException, so loops that read without
		 * checking isComplete turn truncated input into a parse error.
		 */
		public char currentChar() {
			if( offset >= json.length ) {
				throw new JSONParseOverflowException(this);
			}
			return json[offset];
		}

		/**
		 * Peeks one character ahead without moving; also throws at the end, e.g. when an exponent
		 * marker is the last character.
		 */
		public char nextChar() {
			if( offset + 1 >= json.length ) {
				throw new JSONParseOverflowException(this);
			}
			return json[offset+1];
		}

		public boolean isComplete() {
			return offset >= json.length;
		}

		public void incrementOffset() {
			incrementOffset( 1, true );
		}

		public void incrementOffset(int incr) {
			incrementOffset( incr, true );
		}

		public void incrementOffset( boolean throwOnOverflow ) {
			incrementOffset( 1, throwOnOverflow );
		}

		/**
		 * Throws once the new offset reaches the end, unless throwOnOverflow is false; callers
		 * pass false only when stepping past the last character of a token, which may legitimately
		 * end the text. For "[1]" the bracket sits at offset 2, and stepping to 3 must not throw.
		 */
		public void incrementOffset( int incr, boolean throwOnOverflow ) {
			offset += incr;
			if( offset >= json.length && throwOnOverflow ) {
				throw new JSONParseOverflowException(this);
			}
		}

		/**
		 * Returns the same buffer each time, cleared so the next two puts start at position 0.
		 */
		public ByteBuffer getByteBuffer() {
			if( bb == null ) {
				bb = ByteBuffer.allocate( 4 );
			}
			else {
				bb.clear();
			}
			return bb;
		}
	}

	/**
	 * Per-call settings: the query layout, row unless set, and a date formatter created on first
	 * use and kept for the rest of the call.
	 */
	private static class SerializerState {
        String serializeQueryAs = ROW_QUERY_FORMAT;
        SimpleDateFormat dateFormatter;

        public SimpleDateFormat getDateFormatter() {
            if (dateFormatter == null) {
                dateFormatter = new SimpleDateFormat(JS_DATE_FORMAT, Locale.ENGLISH);
            }
            return dateFormatter;
        }
	}

	/**
	 * Parses exactly one value; any character left after it, whitespace included, is an error,
	 * e.g. "1 2" fails at position 2.
	 */
	private static Object parseJSON( ParserState state ) {
		Object cfml = parseObject( state );
		if( !state.isComplete() ) {
			throw new JSONParseException( state );
		}
		return cfml;
	}

	/**
	 * Skips leading whitespace and dispatches on the first character; strings need double quotes,
	 * and a leading '+', '.' or capital letter is rejected. Objects are checked after parsing for
	 * client-call markers and, when not strict, for query shapes.
	 */
	private static Object parseObject( ParserState state ) {
		Object cfml;
		walkWhitespace( state );

		switch( state.currentChar() ) {
		case OPEN_OBJECT:
			cfml = parseStruct( state );
            FusionContext fc = FusionContext.getCurrent();
            Struct cfmlStruct =(Struct)cfml;
            // In client-call mode a struct with _metadata is rebuilt as a component, one whose
            // only key is _DATE_ becomes a Date from its epoch milliseconds, and one with
            // __QUERY__ true becomes a query, tested in that order.
            if( fc != null && fc.isCFClientCall() && cfmlStruct.get("_metadata") != null ){
                cfml = convertToTemplateProxy( (Struct) cfml );
            }else if( fc != null && fc.isCFClientCall() && cfmlStruct.get("_DATE_") != null && cfmlStruct.size() == 1){
                long timeInMillis = ((Long) cfmlStruct.get("_DATE_")).longValue();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(timeInMillis);
                cfml = cal.getTime();
            }else if( fc != null && fc.isCFClientCall() && cfmlStruct.get("__QUERY__") != null && isCFClientQuery((Struct) cfmlStruct)){
                cfml = convertToQuery((Struct) cfml, true);
            }else if (cfml != null && !state.strictTypes){
                cfml = convertToQuery((Struct) cfml);
            }
			break;
		case OPEN_ARRAY:
			cfml = parseArray( state );
			break;
		case OPEN_STRING:
			cfml = parseString( state );
			break;
		case '-':
			// A leading minus has not supplied a digit yet, so foundNumber starts false and "-e5"
			// is rejected at the exponent.
			cfml = parseNumber( state, false );
			break;
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			cfml = parseNumber( state, true );
			break;
		case 't':
			cfml = parseBoolean( state, true );
			break;
		case 'f':
			cfml = parseBoolean( state, false );
			break;
		case 'n':
			cfml = parseNull( state );
			break;
		default:
			throw new JSONParseException( state );
		}

		return cfml;
	}

	/**
	 * Advances over spaces, tabs, line breaks, form feeds and backspaces; stepping onto the end of
	 * the text while skipping throws JSONParseOverflowException.
	 */
	private static void walkWhitespace( ParserState state ) {
		boolean isWhitespace = true;
		while( !state.isComplete() && isWhitespace ) {
			switch( state.currentChar() ) {
			case ' ':
			case '\n':
			case '\r':
			case '\t':
			case '\f':
			case 8:
				state.incrementOffset();
				break;
			default:
				isWhitespace = false;
			}
		}
	}

	/**
	 * Expects offset on '{' and leaves it just past the matching '}'. Keys must be double-quoted
	 * strings; a trailing comma, as in {"a":1,}, fails because the next key must start with '"'.
	 */
	private static Struct parseStruct( ParserState state ) {
		Struct struct = null;
		if( state.construct ) {
			struct = new Struct();
		}

		state.incrementOffset();
		boolean done = false;

		walkWhitespace( state );
		if( state.currentChar() == CLOSE_OBJECT ) {
			done = true;
		}

		while( !done ) {
			if( state.currentChar() != OPEN_STRING ) {
				throw new JSONParseInvalidCharException( state, OPEN_STRING );
			}

			String key = parseString( state );

			walkWhitespace( state );
			if( state.currentChar() != KEYVAL_SEP ) {
				throw new JSONParseInvalidCharException( state, KEYVAL_SEP );
			}

			state.incrementOffset();

			Object value = parseObject( state );
			if( state.construct ) {
				struct.put( key, value );
			}

			walkWhitespace( state );
			switch ( state.currentChar() ) {
			case ELEMENT_SEP:
				state.incrementOffset();
				walkWhitespace( state );
				break;
			case CLOSE_OBJECT:
				done = true;
				break;
			default:
				throw new JSONParseInvalidCharsException( state, ELEMENT_SEP, CLOSE_OBJECT );
			}
		}
		// Steps past '}' without the overflow check, since a struct may end the text.
		state.incrementOffset( false );

		return struct;
	}

	/**
	 * Same scheme as parseStruct for bare values: [] is empty, and [1,] fails because ']' cannot
	 * start a value.
	 */
	private static Array parseArray( ParserState state ) {
		Array array = null;
		if( state.construct ) {
			array = new Array();
		}

		state.incrementOffset();
		boolean done = false;

		walkWhitespace( state );
		if( state.currentChar() == CLOSE_ARRAY ) {
			done = true;
		}

		while( !done ) {
			Object value = parseObject( state );
			if( state.construct ) {
				array.add( value );
			}

			walkWhitespace( state );
			switch ( state.currentChar() ) {
			case ELEMENT_SEP:
				state.incrementOffset();
				walkWhitespace( state );
				break;
			case CLOSE_ARRAY:
				done = true;
				break;
			default:
				throw new JSONParseInvalidCharsException( state, ELEMENT_SEP, CLOSE_ARRAY );
			}
		}
		// Steps past ']' without the overflow check, since an array may end the text.
		state.incrementOffset( false );

		return array;
	}

	/**
	 * Expects offset on the opening quote and leaves it just past the closing one. Unescaped runs
	 * are copied in bulk: stringStartIndex marks the start of the pending run, which is flushed
	 * before each escape and at the end; for a\nb, a is copied, a newline appended, then b copied.
	 */
	private static String parseString( ParserState state ) {
		state.incrementOffset();
		int stringStartIndex = state.offset;
		StringBuffer s = null;
		if( state.construct ) {
			s = new StringBuffer();
		}

		while( state.currentChar() != CLOSE_STRING ) {
			if( state.currentChar() == ESCAPE ) {
				if( state.construct ) {
					s.append( state.json, stringStartIndex, state.offset - stringStartIndex );
				}
				state.incrementOffset();
				switch( state.currentChar() ) {
				case 'u':
					state.incrementOffset();

					char c;
					try {
						byte b1 = (byte)Integer.parseInt( new String(state.json, state.offset, 2), 16 );
						byte b2 = (byte)Integer.parseInt( new String(state.json, state.offset+2, 2), 16 );

						ByteBuffer bb = state.getByteBuffer();
						bb.put( b1 ).put( b2 );
						c = bb.getChar( 0 );
					}
					catch( Throwable t ) {
						throw new JSONParseInvalidUnicodeSequenceException( state, t );
					}
					if( state.construct ) {
						s.append( c );
					}
					// The cursor is on the first hex digit; moving 3 lands on the last one, and
					// the loop's increment below steps past it.
					state.incrementOffset( 3 );
					break;
				case 'b':
					if( state.construct ) {
						s.append( '\b' );
					}
					break;
				case 't':
					if( state.construct ) {
						s.append( '\t' );
					}
					break;
				case 'n':
					if( state.construct ) {
						s.append( '\n' );
					}
					break;
				case 'f':
					if( state.construct ) {
						s.append( '\f' );
					}
					break;
				case 'r':
					if( state.construct ) {
						s.append( '\r' );
					}
					break;
				case '\\':
					if( state.construct ) {
						s.append( '\\' );
					}
					break;
				case '/':
					if( state.construct ) {
						s.append( '/' );
					}
					break;
				case CLOSE_STRING:
					if( state.construct ) {
						s.append( '"' );
					}
					break;
				// An escaped single quote is accepted as well.
				case '\'':
					if( state.construct ) {
						s.append( '\'' );
					}
					break;
				default:
					// Any other escaped character is an error at its position.
					throw new JSONParseException( state );
				}
				// The next plain run begins right after the escape sequence.
				stringStartIndex = state.offset + 1;
			}
			state.incrementOffset();
		}

		String str = null;
		if( state.construct ) {
			int stringLength = state.offset - stringStartIndex;
			if( stringLength > 0 ) {
				s.append( state.json, stringStartIndex, stringLength );
			}
			str = s.toString();
		}
		state.incrementOffset( false );

		return str;
	}

	/**
	 * Scans digits, at most one decimal point before any exponent, and one exponent with an
	 * optional sign, stopping at whitespace, ',', '}', ']' or the end and leaving offset on that
	 * terminator. Leading zeros are accepted, so 007 gives Integer 7. With construct=false nothing
	 * is built and null is returned.
	 */
	private static Number parseNumber( ParserState state, boolean foundNumber ) {
		int numberStartIndex = state.offset;
		boolean isNumber = true;
		boolean foundE = false;
		boolean foundDecimal = false;

		state.incrementOffset( false );

		while( isNumber && !state.isComplete() ) {
			switch( state.currentChar() ) {
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				foundNumber = true;
				break;
			case '.':
				if( foundDecimal || foundE ) {
					throw new JSONParseException( state );
				}
				foundDecimal = true;
				break;
			case 'e':
			case 'E':
				if( foundE || !foundNumber ) {
					throw new JSONParseException( state );
				}
				foundE = true;
				// A sign right after e or E is stepped onto here and the increment below moves
				// past it, so 1e-5 and 1E+5 are read as one number.
				if( ( state.nextChar() == '+' ) || ( state.nextChar() == '-' ) ) {
				    state.incrementOffset();
				}
				break;
			case '\b':
			case ' ':
			case '\t':
			case '\n':
			case '\f':
			case '\r':
			case ELEMENT_SEP:
			case CLOSE_OBJECT:
			case CLOSE_ARRAY:
				isNumber = false;
				break;
			default:
				throw new JSONParseException( state );
			}
			if( isNumber ) {
				state.incrementOffset( false );
			}
		}

		//
		// Integral values become Integer or Long unless json.numberasdouble is set;
		// everything else becomes Double
		//
		Double d = null;
		Integer i = null;
		if( state.construct ) {
			String numberStr = new String(state.json, numberStartIndex, state.offset-numberStartIndex );
			// A decimal point, an exponent or json.numberasdouble=true gives a Double; otherwise
			// Integer, then Long, then Double is tried, so 42 gives Integer, 3000000000 gives Long
			// and 99999999999999999999 gives Double.
			if( ( foundDecimal || foundE ) || System.getProperty("json.numberasdouble", "false").equalsIgnoreCase("true") ) {
				d = Double.valueOf( numberStr );
				return d;
			}
			try {
				i = Integer.valueOf( numberStr );
				return i;
			}
			catch( Exception e ) {
				try {
					long l = Long.valueOf( numberStr );
					return l;
				}
				catch( Exception ex ) {}
				d = Double.valueOf( numberStr );
			}
		}

		return d;
	}

	/**
	 * parseObject already matched the first letter; the rest must follow exactly, so "tru" at the
	 * end overflows and "trUe" fails at the capital U. Trailing letters, as in "truex", are
	 * rejected by the caller.
	 */
	private static Boolean parseBoolean( ParserState state, boolean expected ) {
		String compareTo = expected ? TRUE : FALSE;
		for( int i=1; i < compareTo.length(); i++ ) {
			state.incrementOffset();
			if( state.currentChar() != compareTo.charAt(i) ) {
				throw new JSONParseException( state );
			}
		}
		state.incrementOffset( false );

		Boolean b = expected ? Boolean.TRUE : Boolean.FALSE;
		return b;
	}

	/**
	 * Same letter-by-letter check for null; the result is Java null.
	 */
	private static String parseNull( ParserState state ) {
		for( int i=1; i < NULL.length(); i++ ) {
			state.incrementOffset();
			if( state.currentChar() != NULL.charAt(i) ) {
				throw new JSONParseException( state );
			}
		}
		state.incrementOffset( false );
		return null;
	}

	/**
	 * Prepares text for placement between double quotes: backslash, quote and the \b \f \n \r \t
	 * characters get two-character escapes. Unchanged runs are copied in bulk from unescapeIdx;
	 * for a"b, a is copied, backslash-quote appended, and b flushed after the loop. Forward
	 * slashes and non-ASCII characters are left as they are.
	 */
	private static String escape( String s ) {
		StringBuffer escaped = new StringBuffer();
		char[] chars = s.toCharArray();
		int i, unescapeIdx = 0;
		for( i=0; i < chars.length; i++ ) {
			int c = chars[i];

			// Control characters without a short escape are dropped
		    if (( c>0x00 && c <= 0x07) || c==0x0B || (c>0x0D && c <= 0x1F)) {
				escaped.append( chars, unescapeIdx, i - unescapeIdx );
				unescapeIdx = i + 1;
				continue;
			}

			switch( chars[i] ) {
			case '\\':
				escaped.append( chars, unescapeIdx, i - unescapeIdx ).append( ESCAPE ).append( '\\' );
				unescapeIdx = i + 1;
				break;
			case CLOSE_STRING:
				escaped.append( chars, unescapeIdx, i - unescapeIdx ).append( ESCAPE ).append( CLOSE_STRING );
				unescapeIdx = i + 1;
				break;
			case '\b':
				escaped.append( chars, unescapeIdx, i - unescapeIdx ).append( ESCAPE ).append( 'b' );
				unescapeIdx = i + 1;
				break;
			case '\f':
				escaped.append( chars, unescapeIdx, i - unescapeIdx ).append( ESCAPE ).append( 'f' );
				unescapeIdx = i + 1;
				break;
			case '\n':
				escaped.append( chars, unescapeIdx, i - unescapeIdx ).append( ESCAPE ).append( 'n' );
				unescapeIdx = i + 1;
				break;
			case '\r':
				escaped.append( chars, unescapeIdx, i - unescapeIdx ).append( ESCAPE ).append( 'r' );
				unescapeIdx = i + 1;
				break;
			case '\t':
				escaped.append( chars, unescapeIdx, i - unescapeIdx ).append( ESCAPE ).append( 't' );
				unescapeIdx = i + 1;
				break;
			}
		}
		// After the loop i equals the length, so this flushes the characters after the last
		// escaped or dropped one.
		if( unescapeIdx <= i ) {
			escaped.append( chars, unescapeIdx, chars.length - unescapeIdx );
		}

		return escaped.toString();
	}

	/**
	 * Tests the four characters after startIndex for hex digits; the caller must ensure those four
	 * indices exist.
	 */
	private static boolean isUnicodeChar( char[] chars, int startIndex ) {
		for( int j=1; j < 5; j++ ) {
			char c = chars[startIndex + j];
			// number or a-f/A-F
			if( ( ( c > '/' && c < ':' ) ||
					( c > '@' && c < 'G' ) || ( c > '`' && c < 'g' ) ) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Rebuilds a component from a client-call envelope: maps _metadata.classname to a server path,
	 * resolves the component file and copies _variables into its variables scope. Any failure
	 * leaves the plain struct as the result.
	 */
	private static Object convertToTemplateProxy( Struct s ) {
		Object ret = s;
		try {
			Object metadata = s.get("_metadata");
			FusionContext context = FusionContext.getCurrent();
			if(metadata == null)
				return ret;

			String serverClass = (String) ((Map)metadata).get("classname");
			String contextPath = context.getRequest().getContextPath();
			if(!serverClass.startsWith("/")){
				serverClass = serverClass.substring(serverClass.indexOf( "//" ) + 2);
				serverClass = serverClass.substring(serverClass.indexOf("/") +1);
			}
			// A leading context path is removed, so /app/a/b.cfc under context /app becomes
			// /a/b.cfc.
			if( contextPath != null && !"".equals(contextPath) && serverClass.startsWith(contextPath) ) {
				serverClass = serverClass.substring(contextPath.length());
			}
			// Only paths passing isComponentPath are mapped through getRealPath and resolved to a
			// component.
			if( !isComponentPath(serverClass) ) {
				return ret;
			}
			File pageFile = new File(context.getRealPath(serverClass, true));
			TemplateProxy tp =  TemplateProxyFactory.resolveFile(context.pageContext, pageFile);
			Object varObj = s.get( "_variables" );
			// A _variables object is copied into the new component's variables scope; an array
			// there is ignored.
			Map vars = varObj instanceof Array ? null  : (Map)varObj;
			if( vars != null ) {
			    tp.getVariableScope().putAll( vars );
			}
			ret = tp;
		}catch (Throwable throwable) {
		}
		return ret;
	}
	/**
	 * Accepts only forward-slash paths ending in .cfc in any case with no segment made only of
	 * dots and blanks: /a/b.cfc passes, while /a/../b.cfc, /a\b.cfc and /a/b.cfm fail.
	 */
	private static boolean isComponentPath( String path ) {
		if( path.indexOf('\\') >= 0 || path.indexOf('\0') >= 0 ) {
			return false;
		}
		for( String segment : path.split("/") ) {
			if( segment.length() > 0 && segment.replace(".", "").trim().length() == 0 ) {
				return false;
			}
		}
		return path.toLowerCase(Locale.ENGLISH).endsWith(".cfc");
	}

	/**
	 * Non-strict conversion without the client-call relaxations.
	 */
	private static Object convertToQuery( Struct s ) {
	    return convertToQuery(s, false);
	}

	/**
	 * True only when __QUERY__ holds Boolean true; a string or number there does not count.
	 */
	private static boolean isCFClientQuery(Struct s){
	    boolean b = ( s.get("__QUERY__") != null && ((s.get("__QUERY__") instanceof Boolean) ? ((Boolean) s.get("__QUERY__")).booleanValue() : false ) );
	    return b;
	}

	/**
	 * Turns a struct shaped like a serialized query back into a query, or returns it unchanged.
	 * The column shape needs ROWCOUNT, COLUMNS and a DATA struct of equal-length column arrays;
	 * the row shape needs COLUMNS and a DATA array of row arrays.
	 */
	private static Object convertToQuery( Struct s, boolean isCFClientQuery ) {
	    //default case: the struct is returned as is
	    Object ret = s;
	    Set keys = s.keySet();
	    // Two keys, or a client-call query whose DATA is an array, select the row shape in the
	    // else branch; otherwise the column shape is tried for three keys or a client-call query,
	    // and any other struct is returned as is.
	    if( keys.size() != 2 && !(isCFClientQuery && s.get("DATA") instanceof Array) ){
	        if (keys.size() == 3 || isCFClientQuery){
                int rowCount = 0;
                Object rowCountObj = s.get(QUERY_ROWCOUNT_STR);
                //check for ROWCOUNT
                if (rowCountObj == null || !(rowCountObj instanceof Number) || ((rowCount = ((Number) rowCountObj).intValue()) < 0)) {
                    return ret;
                }else{
                    Object columnsObj = s.get(QUERY_COLUMNS_STR);
                    //check for COLUMNS
                    if (columnsObj == null || !(columnsObj instanceof Array)) {
                        return ret;
                    }else{
                        boolean validQuery = true;
                        Array columnsArray = (Array) columnsObj;

                        String[] columns =  new String[columnsArray.size()];
                        for(int i=0;i<columnsArray.size();){
                            try{
                                // A non-string column name makes the cast fail and the struct is
                                // returned unchanged.
                                columns[i] = (String) columnsArray.get(i);
                                ++i;
                            }catch(ClassCastException e){
                                validQuery = false;
                                break;
                            }
                        }
                        if (validQuery){
                            Object dataObj = s.get(QUERY_DATA_STR);
                            //check for DATA
                            if (dataObj == null || !(dataObj instanceof Struct)) {
                                return ret;
                            }else{
                                //check that number of elements in the columsArray and the DATA Struct match
                                Struct data = (Struct) dataObj;
                                Set dataKeys = data.keySet();
                                // DATA must hold exactly one key per column name.
                                if(dataKeys.size() != columnsArray.size() || dataKeys.containsAll(columnsArray) == false){
                                    return ret;
                                }else{
                                    Collection dataValues = data.values();
                                    Iterator dataValuesItr = dataValues.iterator();
                                    //check that all values in data struct are arrays and that each array has the same length rowCount
                                    while(dataValuesItr.hasNext()){
                                        Object dataValue = dataValuesItr.next();
                                        if (dataValue instanceof Array == false) {
                                            validQuery = false;
                                            break;
                                        }else{
                                            // Every column array must have exactly ROWCOUNT
                                            // elements;
                                            // {"ROWCOUNT":2,"COLUMNS":["A"],"DATA":{"A":[1,2]}}
                                            // gives one column of two rows.
                                            if (((Array) dataValue).size() != rowCount){
                                                validQuery = false;
                                                break;
                                            }
                                        }
                                    }
                                    if (validQuery){
                                        JsonQuery jq = new JsonQuery(columns); //add columns
                                        //construct rows from the content stored in the data Struct
                                        for(int rowIndex=0;rowIndex<rowCount;++rowIndex){
                                                Object[] row = new Object[columns.length];
                                                for(int j=0;j<columns.length;++j){
                                                    Array colData = (Array)data.get(columns[j]);
                                                    row[j] = colData.get(rowIndex);
                                                }
                                                jq.addDataRow(row);
                                        }
                                        ret = jq;
                                    }
                                    return ret;
                                }
                            }
                        }else{
                            return ret;
                        }
                    }
                }

            }
        } else {
            // Row shape: {"COLUMNS":["A","B"],"DATA":[[1,2],[3,4]]} gives two rows of two values
            // each.
            Object columnsObj = s.get(QUERY_COLUMNS_STR);
            if (columnsObj == null || !(columnsObj instanceof Array)) {
                return ret;
            } else {
                Object dataObj = s.get(QUERY_DATA_STR);
                if (dataObj == null || !(dataObj instanceof Array)) {
                    return ret;
                } else {
                    boolean validQuery = true;
                    Array columnsArray = (Array) columnsObj;
                    String[] columns = new String[columnsArray.size()];
                    for (int i = 0; i < columnsArray.size();) {
                        try {
                            columns[i] = (String) columnsArray.get(i);
                            ++i;
                        } catch (ClassCastException e) {
                            validQuery = false;
                            break;
                        }
                    }
                    if (validQuery) {
                        //every row in DATA must be an array
                        Array data = (Array) dataObj;
                        JsonQuery jq = new JsonQuery(columns); //add columns
                        // construct rows from the row arrays stored in DATA
                        if (data.size() > 0){
                            for (int rowIndex = 0; rowIndex < data.size();++rowIndex) {
                                Object rowObj = data.get(rowIndex);
                                // A row that is not an array makes the whole struct come back
                                // unchanged, even though earlier rows were already added to the
                                // discarded query.
                                if (rowObj instanceof Array == false) {
                                    validQuery = false;
                                    break;
                                } else {
                                    //add the data to the query
                                    Object[] row = ((Array) rowObj).toArray();
                                    jq.addDataRow(row);
                                }
                            }
                        }
                        if (validQuery) {
                            ret = jq;
                        }
                        return ret;
                    } else {
                        return ret;
                    }
                }
            }
        }
	    return ret;

	}

	 /**
	  * Query built by convertToQuery: created with the parsed column names, then filled one row at
	  * a time through addDataRow.
	  */
	 private static class JsonQuery extends QueryTable {
	        public JsonQuery( String[] cols ) {
	            super(0, cols);
	        }
	        public void addDataRow(Object[] data){
	            addRow(data);
	        }
	    }
	/**
	 * Resolves the application's CustomSerializer setting to a component wrapper, or returns null
	 * with no current context, no application scope, no settings map or a blank name. The wrapper
	 * is built anew on every call and put into the settings map under CustomSerializerInstance; a
	 * name that cannot be resolved raises InvalidSerializerException naming it.
	 */
	public static SerializerProxyWrapper getSerializerProxy() {
		if (FusionContext.getCurrent() == null) {
			return null;
		}
        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope( FusionContext.getCurrent().getApplicationName() );
        String serializer = null;
        if ( appScope != null ) {
            Map appSettings = appScope.getApplicationSettingsMap();
            if (  appSettings != null) {
            	serializer = (String) appSettings.get("CustomSerializer");
            }
        }
        if (null != serializer && serializer.trim().length() > 0 ) {
        	try {
				SerializerProxyWrapper serializerProxy = new SerializerProxyWrapper(TemplateProxyFactory.resolveName(serializer, FusionContext.getCurrent().pageContext) );
		    	if ( appScope != null ) {
		            Map appSettings = appScope.getApplicationSettingsMap();
		            if (  appSettings != null) {
		            	appSettings.put("CustomSerializerInstance",serializerProxy );
		            }
		        }
				return serializerProxy;
			} catch (Throwable e) {
				throw new JaxRsAppEventListener.InvalidSerializerException(serializer,e);
			}
        }
        return null;
	}

	/**
	 * Appends the custom serializer's output and returns true only when the flag is on, a
	 * serializer is configured, it reports it can produce JSON and obj differs from the object it
	 * is already handling; a failing canSerialize is logged and counts as no.
	 */
	private static boolean serializeUsingCustomSerializer (Object obj,StringBuffer json, SerializerState ss, List cfcSerialized, boolean useCustomSerializer) {
		if (useCustomSerializer) {
			SerializerProxyWrapper serializerProxy = getSerializerProxy();
			if (null != serializerProxy) {
				boolean canSerialize = false;
				try {
					canSerialize = serializerProxy.canSerialize("JSON");
				} catch (Throwable e1) {
					logger.error(e1);
				}
				if ( canSerialize && isDifferentObjectToBeSerialized(obj) ) {
					FusionContext context = FusionContext.getCurrent();
					Object olddata = context.getCurrentSerializedData();
					String result = null;
					try {
						// obj is recorded as the current serialized data for the duration of the
						// call and the previous value restored in finally, so nested calls for
						// other objects still reach the custom serializer.
						context.setCurrentSerializedData(obj);
						result = serializerProxy.serialize( obj,"JSON" );
					} catch (Throwable e) {
						// Any failure becomes a JSONSerializeException carrying only its message.
						throw new JSONSerializeException(e.getMessage());
					} finally {
						context.setCurrentSerializedData(olddata);
					}
					json.append(result);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses equals rather than identity, so an equal but distinct object also goes to the built-in
	 * path.
	 */
	private static boolean isDifferentObjectToBeSerialized(Object obj) {
		Object currentSerializedData = FusionContext.getCurrent().getCurrentSerializedData();
		// if that same object is passed over and over it would keep the programmer from passing objects at all and would go into looping of serializers forever
        if ((null != currentSerializedData) && (false != (currentSerializedData.equals(obj))))
        {
            return false;
        }
		return true;
	}

}
