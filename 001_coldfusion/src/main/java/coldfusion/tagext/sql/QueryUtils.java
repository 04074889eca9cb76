package coldfusion.tagext.sql;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.runtime.DatabaseException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.jsp.JspException;

/**
 * Runs SQL strings through a QueryTag, binding positional (?) or named (:name) parameters
 * described by plain values or by Maps with VALUE, CFSQLTYPE, SCALE, LIST, SEPARATOR, NULL and
 * MAXLENGTH keys.
 */
public class QueryUtils
{
	public static class QueryParseException extends ApplicationException
	{
		public String	message;

		public QueryParseException(String message)
		{
			this.message = message;
		}
	}

	public static class InvalidDataException extends DatabaseException
	{

		private static final long	serialVersionUID	= 1L;
		public Object	value;
		public int		maxlength;

		InvalidDataException(Object value, int maxlength)
		{
			this.value = value;
			this.maxlength = maxlength;
		}
	}

	public static class QueryExecuteException extends ApplicationException
	{
		public QueryExecuteException(java.lang.Exception e)
		{
			super(e);
			// The wrapped JspException's own cause becomes the root cause, so callers see the
			// underlying error.
			if (e instanceof JspException)
			{
				rootCause = ((JspException) e).getCause();
			}
		}
	}

	/**
	 * List of special characters after which a named parameter should be parsed
	 */
	public static final String	NAMED_PARAM_SEPARATORS	= " \n\r\f\t,()=<>&|+-=/*'^![]#~\\";

	/**
	 * Executes an SQL string without parameters.
	 * @param sql
	 *        SQL string
	 * @return the query result
	 */
	public static Object executeQuery(String sql)
	{
		// An empty options map gives the QueryTag its default settings.
		return executeQuery(sql, null, new HashMap());
	}

	/**
	 * Executes a parameterized SQL string - positional parameters (?) taken
	 * from a List in order, or named parameters (:name) taken from a Map.
	 * @param sql
	 * @param queryParams
	 * @return the query result
	 */
	public static Object executeQuery(String sql, Object queryParams)
	{
		return executeQuery(sql, queryParams, new HashMap());
	}

	/**
	 * Executes an SQL string, optionally parameterized, with the given query options.
	 * @param sql
	 * @param queryParams
	 * @param queryOptions
	 * @return the query result
	 */
	public static Object executeQuery(String sql, Object queryParams, Map queryOptions)
	{
		//Initialize QueryTag 
		QueryTag queryTag = new QueryTag(queryOptions);

		Object query = null;

		try
		{

			// Init DebugSetting
			queryTag.initDebugSetting();

			// The raw SQL is set first because the parameter passes read it back from the tag and
			// overwrite it with the rewritten text.
			queryTag.setSql(sql);

			//Consume Query Params
			if (queryParams != null)
				processQueryParam(sql, queryParams, queryTag);

			// Evaluate and Validate the query sql if required
			queryTag.doValidate();

			// set parsed sql back to the queryImpl after parsing
			queryTag.setSqlStringToImpl(queryTag.getSql());

			query = queryTag.startQueryExecution();
		}
		catch (JspException e)
		{
			// JspException is checked, so it is rethrown wrapped in an unchecked application
			// exception.
			throw new QueryExecuteException(e);
		}
		return query;
	}

	/**
	 * Binds the query parameters to the query tag and rewrites its SQL string accordingly
	 * @param queryParams
	 * @param queryTag
	 */

	public static void processQueryParam(String sql, Object queryParams, QueryTag queryTag)
	{
		if (queryParams instanceof Map)
		{
			// Named parameters are first rewritten to '?' in the tag's SQL. The SQL is then
			// re-read so the positional pass scans the rewritten text, not the caller's original.
			queryParams = convertQueryParamsMapToList((Map) queryParams, queryTag);
			sql = queryTag.getSql();
		}

		if (queryParams instanceof List)
		{
			List qParamsList = (List) queryParams;
			int paramCount = 0;
			// each unquoted '?' consumes the next parameter from the List, in order
			int stringLength = sql.length();
			String formattedSql = "";
			for (int index = 0; index < stringLength; index++)
			{
				char c = sql.charAt(index);
				if (c == '?')
				{
					// A '?' counts as quoted when the next separator after it is not before the
					// next quote. Such a '?' is copied as text and consumes no parameter.
					boolean quoted = isCharQuoted(sql, NAMED_PARAM_SEPARATORS, index + 1);

					if (quoted)
					{
						formattedSql += c;
						continue;
					}
					Object param = null;

					try
					{
						// Running past the end of the List throws IndexOutOfBoundsException, which
						// is reported as too few parameters.
						param = qParamsList.get(paramCount++);
					}
					catch (Exception e)
					{
						throw new QueryParseException("Lesser number (" + ((List) queryParams).size() + ") of positional parameters are defined for sql query':' [" + sql + "]");
					}

					// A list-valued parameter expands to several placeholders, so formattedSql can
					// grow by more than one character per '?'.
					String conditionStr = parseAndAddParam(queryTag, param);
					formattedSql += conditionStr;
				}
				else
				{
					formattedSql += c;
				}
				// reset sqlstring with the sql formatted so far
				queryTag.setSql(formattedSql);
			}

			// Every List entry must match a '?'. Leftover entries are an error, not ignored.
			if (((List) queryParams).size() > paramCount)
			{
				throw new QueryParseException("Excess number (" + ((List) queryParams).size() + ") of positional parameters are defined for sql query':' [" + sql + "]");
			}
		}
	}

	/**
	 *  For named parameterized queries, this method removes the names from 
	 *  the new sql generated and createa a new List with values from Map in sequence
	 * @param paramsMap
	 * @param queryTag
	 * @return List with values from Map in sequence
	 */
	private static List convertQueryParamsMapToList(Map paramsMap, QueryTag queryTag)
	{
		// The trailing space keeps every parameter name followed by a separator, so
		// firstIndexOfChar never returns -1 here and charAt(chopLocation) below stays in range.
		String formattedSql = queryTag.getSql().trim() + " ";
		String sqlString = formattedSql;
		int stringLength = formattedSql.length();
		List paramList = new ArrayList(paramsMap.size());
		Map replaceList = new HashMap(paramsMap.size());//NOPMD
		java.util.Set paramKeys = paramsMap.keySet();
		String paramName;
		Object paramObj;
		int offset = 0;
		for (int index = 0; index < stringLength; index++)
		{
			char c = sqlString.charAt(index);

			// A ':' directly followed by '=' is the ":=" operator, not a parameter prefix.
			if (c == ':' && (index + 1 >= stringLength || sqlString.charAt(index + 1) != '='))
			{
				int right = firstIndexOfChar(sqlString, NAMED_PARAM_SEPARATORS, index + 1);
				// A name is skipped when its terminating separator lies at or after the next
				// quote.
				boolean quoted = isCharQuoted(sqlString, index + 1, right);
				if (quoted)
				{
					index = right + 1;
					continue;
				}
				int chopLocation = (right < 0) ? sqlString.length() : right;
				paramName = sqlString.substring(index + 1, chopLocation);
				if (paramName == null || paramName.length() == 0)
				{
					throw new QueryParseException("Space is not allowed after parameter prefix ':' [" + sqlString + "]");
				}
				paramObj = paramsMap.get(paramName);
				if (paramObj == null)
				{
					// A name missing from the Map, or mapped to null, is left as ":name" in the
					// SQL and binds nothing.
					continue;
				}
				paramList.add(paramObj);
				// Only this ":name" is rewritten, at its position shifted by the text removed so
				// far. Later occurrences of the name are still found in the unmodified sqlString and
				// add the value again, so the List keeps one entry per '?' in order.
				formattedSql = formattedSql.substring(0, index - offset) + "?" + formattedSql.substring(chopLocation - offset);
				offset += paramName.length();
				// The loop increment then lands on the separator itself, so a separator that is a
				// ':' still starts the next name.
				index = chopLocation - 1;
			}
		}
		queryTag.setSql(formattedSql);
		return paramList;

	}

	//Returns the index of the first search character match at or after startindex, or -1
	private static int firstIndexOfChar(String sqlString, String string, int startindex)
	{
		int matchAt = -1;
		// The minimum over all candidates gives the earliest separator of any kind. For example,
		// in "a b,c" from index 0 it returns 1.
		for (int i = 0; i < string.length(); i++)
		{
			int curMatch = sqlString.indexOf(string.charAt(i), startindex);
			if (curMatch >= 0)
			{
				if (matchAt == -1)
				{
					matchAt = curMatch;
				}
				else
				{
					matchAt = Math.min(matchAt, curMatch);
				}
			}
		}
		return matchAt;
	}

	/**
	 * Determines whether the first occurrence of any of the chars is within double/single quotes
	 * @param sqlString
	 * @param string the chars to search for
	 * @param startindex
	 * @return For Example: Returns false for select COL_1, COL_2 from TST_TAB
					   true  for select COL_1 from TST_TAB where COL_1 = ":param1" 
	 */
	private static boolean isCharQuoted(String sqlString, String string, int startindex)
	{
		int permissibleCharMatch = firstIndexOfChar(sqlString, string, startindex);
		return isCharQuoted(sqlString, startindex, permissibleCharMatch);
	}

	// Returns true unless permissibleCharIndex comes before the next quote at or after startindex
	private static boolean isCharQuoted(String sqlString, int startindex, int permissibleCharIndex)
	{
		int indexOfDoubleQuote = sqlString.indexOf('"', startindex);
		indexOfDoubleQuote = (indexOfDoubleQuote > 0) ? indexOfDoubleQuote : sqlString.length();

		int indexOfSingleQuote = sqlString.indexOf('\'', startindex);
		indexOfSingleQuote = (indexOfSingleQuote > 0) ? indexOfSingleQuote : sqlString.length();

		int QuoteMatchAt = Math.min(indexOfDoubleQuote, indexOfSingleQuote);

		if (permissibleCharIndex < QuoteMatchAt)
		{
			return false;
		}
		return true;
	}

	// A parameter's setting as text (a number the template gives as 2, not 2.0); null stays null
	private static String string(Object setting)
	{
		return setting == null ? null : Cast._String(setting);
	}

	// Binds a single parameter and returns the placeholder text to put in the sql
	private static String parseAndAddParam(QueryTag queryTag, Object param)
	{
		// A plain value that is not a Map always binds as CF_SQL_CHAR with scale 0.
		String sqltype_name = "CF_SQL_CHAR";
		int sqltype = Types.CHAR;
		int scale = 0;

		String sqlCondition = "?";
		String scaleParam;
		Object listParam;

		if (param instanceof Map)
		{
			Map paramMap = (Map) param;
			Object value = paramMap.get("VALUE");
			sqltype_name = string(paramMap.get("CFSQLTYPE"));
			sqltype = resolveSqlType(sqltype_name);

			// An unknown or absent CFSQLTYPE resolves to Types.NULL and falls back to CF_SQL_CHAR,
			// so a typo binds as CHAR without an error.
			if (sqltype_name == null || sqltype == Types.NULL)
			{
				sqltype_name = "CF_SQL_CHAR";
				sqltype = Types.CHAR;
			}
			scaleParam = string(paramMap.get("SCALE"));
			if (scaleParam != null)
			{
				try
				{
					// A non-numeric SCALE leaves the scale at 0.
					scale = Integer.parseInt(scaleParam);
				}
				catch (NumberFormatException e)
				{
					// Nothing to do here.
				}
			}
			listParam = paramMap.get("LIST");
			boolean isList = (listParam == null ? false : Cast._boolean(listParam));

			// LIST is honoured only for String values. Any other value binds as a single parameter
			// even when LIST is true.
			if (isList && (value instanceof String))
			{
				sqlCondition = setInListParam(value, sqltype, scale, sqltype_name, queryTag, paramMap);
			}
			else
			{
				setInParam(value, sqltype, scale, sqltype_name, queryTag, paramMap);
			}

		}
		else
		{
			setInParam(param, sqltype, scale, sqltype_name, queryTag, null);
		}
		return sqlCondition;
	}

	// Binds each list element separately and returns a matching "?,?,..." placeholder list
	private static String setInListParam(Object value, int sqltype, int scale, String sqltype_name, QueryTag queryTag, Map paramProps)
	{
		String sep = string(paramProps.get("SEPARATOR"));

		StringBuffer sb = new StringBuffer();

		if (sep == null)
		{
			sep = ",";
		}
		// StringTokenizer treats each character of the separator as a delimiter and drops empty
		// tokens, so "a,,b" yields 2 values and "?,?".
		StringTokenizer tok = new StringTokenizer((String) value, sep);
		int i = 0, count = tok.countTokens();

		if (count == 0)
		{
			// list is empty, bind a single empty string
			sb.append('?');
			// An empty or all-separator list still binds one value, so the SQL keeps a valid "IN
			// (?)".
			setInParam("", Types.CHAR, scale, sqltype_name, queryTag, paramProps);
		}
		else
		{
			while (tok.hasMoreTokens())
			{
				String token = tok.nextToken();
				sb.append('?');
				if (i < count - 1)
				{
					sb.append(',');
				}
				setInParam(token, sqltype, scale, sqltype_name, queryTag, paramProps);
				i++;
			}
		}
		return sb.toString();
	}

	protected static void setInParam(Object v, int sqltype, int sc, String stype_name, QueryTag queryTag, Map paramProps)
	{
		if (paramProps != null && paramProps.size() > 0)
		{
			int maxlength = -1;
			String sNull, sMaxLength;

			if (paramProps.get("NULL") == null)
			{
				sNull = null;
			}
			else
			{
				sNull = paramProps.get("NULL") + "";
			}

			sMaxLength = string(paramProps.get("MAXLENGTH"));

			// A true NULL flag wins over MAXLENGTH: the value becomes null and its length is not
			// checked.
			if (sNull != null && Cast._boolean(sNull))
			{
				v = null;
				sc = -1;
			}
			else
			{
				if (sMaxLength != null)
				{
					// A non-numeric MAXLENGTH throws NumberFormatException. A negative value
					// disables the length check.
					maxlength = Integer.parseInt(sMaxLength);

					if ((maxlength >= 0 && ((v instanceof String && ((String) v).length() > maxlength) || (v instanceof char[] && ((char[]) v).length > maxlength))))
					{
						throw new InvalidDataException(v, maxlength);
					}
				}
			}
		}

		// Scale is passed on only for DECIMAL and NUMERIC. Every other type gets -1.
		if (sqltype != Types.DECIMAL && sqltype != Types.NUMERIC)
		{
			sc = -1;
		}

		// If the argument is of Timestamp, Time or Date type then we need to go for special processing to get the correct object value
		if ((sqltype == Types.TIMESTAMP || sqltype == Types.TIME || sqltype == Types.DATE) && (v != null))
		{
			v = QueryTag.processSpecialSqlTypes(v, sqltype);
		}

		queryTag.getSqlImpl().setInParam(v, sqltype, sc, stype_name, null);
	}

	/**
	 * Resolve SQL Type i.e. CF_SQL_VARCHAR=12 etc
	 */
	protected static int resolveSqlType(String s)
	{
		int sqltype = java.sql.Types.CHAR;
		if (s == null)
			sqltype = java.sql.Types.NULL;
		else if ("CF_SQL_BIGINT".equalsIgnoreCase(s) || "BIGINT".equalsIgnoreCase(s))
			sqltype = java.sql.Types.BIGINT;
		else if ("CF_SQL_ARRAY".equalsIgnoreCase(s) || "ARRAY".equalsIgnoreCase(s))
			sqltype = java.sql.Types.ARRAY;
		else if ("CF_SQL_BINARY".equalsIgnoreCase(s) || "BINARY".equalsIgnoreCase(s))
			sqltype = java.sql.Types.BINARY;
		else if ("CF_SQL_BIT".equalsIgnoreCase(s) || "BIT".equalsIgnoreCase(s))
			sqltype = java.sql.Types.BIT;
		else if ("CF_SQL_BLOB".equalsIgnoreCase(s) || "BLOB".equalsIgnoreCase(s))
			sqltype = java.sql.Types.BLOB;
		else if ("CF_SQL_CHAR".equalsIgnoreCase(s) || "CHAR".equalsIgnoreCase(s))
			sqltype = java.sql.Types.CHAR;
		else if ("CF_SQL_CLOB".equalsIgnoreCase(s) || "CLOB".equalsIgnoreCase(s))
			sqltype = java.sql.Types.CLOB;
		else if ("CF_SQL_DATE".equalsIgnoreCase(s) || "DATE".equalsIgnoreCase(s))
			sqltype = java.sql.Types.DATE;
		else if ("CF_SQL_DECIMAL".equalsIgnoreCase(s) || "DECIMAL".equalsIgnoreCase(s))
			sqltype = java.sql.Types.DECIMAL;
		else if ("CF_SQL_DISTINCT".equalsIgnoreCase(s) || "DISTINCT".equalsIgnoreCase(s))
			sqltype = java.sql.Types.DISTINCT;
		else if ("CF_SQL_DOUBLE".equalsIgnoreCase(s) || "DOUBLE".equalsIgnoreCase(s))
			sqltype = java.sql.Types.DOUBLE;
		else if ("CF_SQL_MONEY4".equalsIgnoreCase(s) || "MONEY4".equalsIgnoreCase(s))
			sqltype = java.sql.Types.DOUBLE;
		else if ("CF_SQL_FLOAT".equalsIgnoreCase(s) || "FLOAT".equalsIgnoreCase(s))
			sqltype = java.sql.Types.FLOAT;
		else if ("CF_SQL_MONEY".equalsIgnoreCase(s) || "MONEY".equalsIgnoreCase(s))
			sqltype = java.sql.Types.DOUBLE;
		else if ("CF_SQL_INTEGER".equalsIgnoreCase(s) || "INTEGER".equalsIgnoreCase(s))
			sqltype = java.sql.Types.INTEGER;
		else if ("CF_SQL_IDSTAMP".equalsIgnoreCase(s) || "IDSTAMP".equalsIgnoreCase(s))
			sqltype = java.sql.Types.CHAR;
		else if ("CF_SQL_LONGVARBINARY".equalsIgnoreCase(s) || "LONGVARBINARY".equalsIgnoreCase(s))
			sqltype = java.sql.Types.LONGVARBINARY;
		else if ("CF_SQL_LONGVARCHAR".equalsIgnoreCase(s) || "LONGVARCHAR".equalsIgnoreCase(s))
			sqltype = java.sql.Types.LONGVARCHAR;
		else if ("CF_SQL_NULL".equalsIgnoreCase(s) || "NULL".equalsIgnoreCase(s))
			sqltype = java.sql.Types.NULL;
		else if ("CF_SQL_NUMERIC".equalsIgnoreCase(s) || "NUMERIC".equalsIgnoreCase(s))
			sqltype = java.sql.Types.NUMERIC;
		else if ("CF_SQL_OTHER".equalsIgnoreCase(s) || "OTHER".equalsIgnoreCase(s))
			sqltype = java.sql.Types.OTHER;
		else if ("CF_SQL_REAL".equalsIgnoreCase(s) || "REAL".equalsIgnoreCase(s))
			sqltype = java.sql.Types.REAL;
		else if ("CF_SQL_REFCURSOR".equalsIgnoreCase(s) || "REFCURSOR".equalsIgnoreCase(s))
			sqltype = java.sql.Types.REF;
		else if ("CF_SQL_SMALLINT".equalsIgnoreCase(s) || "SMALLINT".equalsIgnoreCase(s))
			sqltype = java.sql.Types.SMALLINT;
		else if ("CF_SQL_STRUCT".equalsIgnoreCase(s) || "STRUCT".equalsIgnoreCase(s))
			sqltype = java.sql.Types.STRUCT;
		else if ("CF_SQL_TIME".equalsIgnoreCase(s) || "TIME".equalsIgnoreCase(s))
			sqltype = java.sql.Types.TIME;
		else if ("CF_SQL_TIMESTAMP".equalsIgnoreCase(s) || "TIMESTAMP".equalsIgnoreCase(s))
			sqltype = java.sql.Types.TIMESTAMP;
		else if ("CF_SQL_TINYINT".equalsIgnoreCase(s) || "TINYINT".equalsIgnoreCase(s))
			sqltype = java.sql.Types.TINYINT;
		else if ("CF_SQL_VARBINARY".equalsIgnoreCase(s) || "VARBINARY".equalsIgnoreCase(s))
			sqltype = java.sql.Types.VARBINARY;
		else if ("CF_SQL_VARCHAR".equalsIgnoreCase(s) || "VARCHAR".equalsIgnoreCase(s))
			sqltype = Types.VARCHAR;
		else if ("CF_SQL_NCHAR".equalsIgnoreCase(s) || "NCHAR".equalsIgnoreCase(s))
			sqltype = Types.NCHAR;
		else if ("CF_SQL_NVARCHAR".equalsIgnoreCase(s) || "NVARCHAR".equalsIgnoreCase(s))
			sqltype = Types.NVARCHAR;
		else if ("CF_SQL_LONGNVARCHAR".equalsIgnoreCase(s) || "LONGNVARCHAR".equalsIgnoreCase(s))
			sqltype = Types.LONGNVARCHAR;
		else if ("CF_SQL_NCLOB".equalsIgnoreCase(s) || "NCLOB".equalsIgnoreCase(s))
			sqltype = Types.NCLOB;
		else if ("CF_SQL_SQLXML".equalsIgnoreCase(s) || "SQLXML".equalsIgnoreCase(s))
			sqltype = Types.SQLXML;
		else if ("CF_SQL_ROWID".equalsIgnoreCase(s) || "ROWID".equalsIgnoreCase(s))
			sqltype = Types.ROWID;
		else
			sqltype = java.sql.Types.NULL;
		return sqltype;
	}
}
