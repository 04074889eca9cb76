/*
 * Reads one application's settings from the map given to the constructor and turns each into a
 * typed value. Each getter resolves its value on the first call, caches it in a field and returns
 * the cached value on later calls. A null field means the value has not been resolved yet. When a
 * setting is missing, some getters fall back to server-wide values from the runtime service and
 * others use fixed defaults. Nested sections such as the session cookie, auth cookie, security,
 * serialization and in-memory file system are themselves maps, looked up with the key constants.
 * loadAppDatasources is the exception: it caches nothing and registers datasources with the
 * factory on every call.
 */
package coldfusion.runtime;

import coldfusion.log.CFLogs;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CFDataSource;
import coldfusion.sql.DataSourceDef;
import coldfusion.sql.DataSourceFactory;
import coldfusion.util.CaseInsensitiveMap;
import coldfusion.util.UUIDUtils;
import coldfusion.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class ApplicationSettings {
	
	public static final String INVOKE_ACCESSOR = "invokeimplicitaccessor";
	public static final String INMEMORY_FILESYSTEM = "inmemoryfilesystem";
	public static final String INMEMORY_FILESYSTEM_ENABLED = "enabled";
	public static final String INMEMORY_FILESYSTEM_SIZE = "size";

	public static final String SESSION_COOKIE = "SESSIONCOOKIE";
	public static final String AUTH_COOKIE = "AUTHCOOKIE";
	
	public static final String DOMAIN = "DOMAIN";	
	public static final String TIMEOUT = "TIMEOUT";	
	public static final String SECURE = "SECURE";
	public static final String HTTPONLY = "HTTPONLY";	
	public static final String DISABLEUPDATE = "DISABLEUPDATE";
	
	public static final String SECURITY = "SECURITY";	
	public static final String ANTISAMY_POLICY_FILE = "ANTISAMYPOLICY";
	
	public static final String SERIALIZE_QUERY_AS = "SERIALIZEQUERYAS";
	public static final String PRESERVE_CASE_FOR_STRUCT_KEY = "PRESERVECASEFORSTRUCTKEY";
	public static final String PRESERVE_CASE_FOR_QUERY_COLUMN = "PRESERVECASEFORQUERYCOLUMN";	
	public static final String SERIALIZATION = "SERIALIZATION";
	
	public static final String DATASOURCES = "datasources";
	public static final String COMPILEEXTFORINCLUDE = "compileextforinclude";
	public static final String STRICTNUMBERVALIDATION = "STRICTNUMBERVALIDATION";
	public static final boolean DEFAULT_STRICTNUMBERVALIDATION = true;
	
	private Map settingsMap;
	/**
	 * The SERIALIZATION sub-map is captured once, in the constructor. It is null when that section
	 * is absent, which is why every serialization getter checks it before use.
	 */
	private Map serializationsettingMap;
	/**
	 * In each of these wrapper fields, null means "not resolved yet". Once a getter sets the
	 * field, the value stays fixed for the life of this object.
	 */
	private Boolean invokeAccessor = null;
	private Boolean applicationInMemoryEnabled = null;
	private Integer applicationInMemorySize = null;
	private Boolean httpOnlySessionCookie = null;
	private Boolean secureSessionCookie = null ;
	private Integer sessionCookieTimeout = null;
	private Integer authCookieTimeout = null;
	private String sessionCookieDomain = null;
	private Boolean sessionCookieDisableUpdate = null;
	private Boolean authCookieDisableUpdate = null;
	private String antiSamyPolicyFile = null;
	private Boolean preserveCaseForSerialize = null;
	private Boolean preserveCaseForQueryColumn = null;
	private String compileExtForInclude = null;
	private Boolean strictNumberValidation = null;
	private Boolean enableScriptProtect = null;

	/**
	 * Becomes true only when isInMemoryEnabled finds an explicit enabled value that parses as
	 * true. The default-on cases leave it false.
	 */
	private boolean isExplicitInMemoryFileSystem = false;
	private String serializeQueryAs = null;
	
	public ApplicationSettings(Map settings) {
	
		settingsMap = settings;
		serializationsettingMap = (Map) settingsMap.get(SERIALIZATION);
	}

	/**
	 * Returns null when there is no datasources section. Otherwise it returns a case-insensitive
	 * map from each name to its registered datasource. Each entry is filled with defaults, given a
	 * connection urlmap, wrapped in a DataSourceDef and registered with the factory. Failing
	 * entries are logged and skipped, so the result can hold fewer names than the input.
	 */
	public Map loadAppDatasources() {
		Map datasources = (Map) settingsMap.get(DATASOURCES);
		if (datasources == null)
			return null;

		Map appDatasources = new CaseInsensitiveMap();
		for (Object dsn : datasources.keySet()) {
				CFDataSource ds = null;
				String name = dsn.toString();
				try {
					// If an entry is null or not a Map, this cast or the put below throws. The
					// catch then logs the failure, and only that datasource is skipped.
					Map m = (Map)datasources.get(name);
					m.put("name", name);
					// Each operation permission defaults to true and each disable flag to false,
					// but only when the key is absent. Values the application set explicitly are
					// kept.
					if(!m.containsKey("alter")){m.put("alter", true);}
					if(!m.containsKey("update")){m.put("update", true);}
					if(!m.containsKey("delete")){m.put("delete", true);}
					if(!m.containsKey("storedproc")){m.put("storedproc", true);}
					if(!m.containsKey("insert")){m.put("insert", true);}
					if(!m.containsKey("drop")){m.put("drop", true);}
					if(!m.containsKey("create")){m.put("create", true);}
					if(!m.containsKey("revoke")){m.put("revoke", true);}
					if(!m.containsKey("select")){m.put("select", true);}
					if(!m.containsKey("grant")){m.put("grant", true);}
					if(!m.containsKey("disable")){m.put("disable", false);}
					if(!m.containsKey("disable_blob")){m.put("disable_blob", false);}
					if(!m.containsKey("disable_clob")){m.put("disable_clob", false);}
					if(!m.containsKey("urlmap")){m.put("urlmap", new HashMap());} 

					// The connection fields are copied from the entry's top level and overwrite
					// any same-named values in a supplied urlmap. The name is replaced by a fresh
					// UUID on every call.
					Map urlMap = (Map)m.get("urlmap");
					urlMap.put("host", m.get("host"));
					urlMap.put("name", UUIDUtils.createUUID(false));
					urlMap.put("database", m.get("database"));
					urlMap.put("port", m.get("port"));
					urlMap.put("class", m.get("class"));
					urlMap.put("type", m.get("type"));
					urlMap.put("DRIVER", m.get("DRIVER"));
					urlMap.put("username", m.get("username"));
					urlMap.put("password", m.get("password"));

					DataSourceDef def = new DataSourceDef(m);
					def.encryptPassword();
					def.setDynamic(true);
					// A JDBC URL is built from the definition only when the application gave none.
					if (def.getUrl() == null) {
						def.setUrl(DataSourceDef.getJDBCUrl(def));
					}
					ds = DataSourceFactory.getInstance().setDataSource(name, def);

				} catch (Exception e) {
					CFLogs.APPLICATION_LOG.error("Datasource could not be registered: " + name, e);
				}
			
			// ds is still null when the try block failed, so failed entries never reach the
			// result.
			if(ds != null) {
				appDatasources.put(name, ds);
			}
		}

		return appDatasources;
	}
	
	public boolean isInvokeAccessorEnabled() {
		// Boolean.valueOf is true only for "true" in any letter case. A missing key or text such
		// as "yes" gives false.
		if (invokeAccessor == null) {
			String key = (String) settingsMap.get(INVOKE_ACCESSOR);
			invokeAccessor = Boolean.valueOf(key);
		}
		return invokeAccessor;
	}
	
	public String getAntiSamyPolicyFile() {
		// If the section or the key is missing, the field stays null, so this lookup runs again on
		// every call.
		if (antiSamyPolicyFile == null) {
			Map security = (Map) settingsMap.get(SECURITY);
			if (security != null) {
				antiSamyPolicyFile = (String) security.get(ANTISAMY_POLICY_FILE);
			}
		}
		return antiSamyPolicyFile;
	}
	
	public boolean isInMemoryEnabled() {
		// The file system is enabled unless an explicit enabled value fails to parse as "true". A
		// missing section or a missing key gives TRUE. The value is turned into text first, so
		// both a Boolean true and the string "TRUE" count.
		if (applicationInMemoryEnabled==null) {
			Map inmemoryfilesystem = (Map) settingsMap.get(INMEMORY_FILESYSTEM);
			if (inmemoryfilesystem != null) {
				String key = inmemoryfilesystem.get(INMEMORY_FILESYSTEM_ENABLED) == null ? null : String.valueOf(inmemoryfilesystem.get(INMEMORY_FILESYSTEM_ENABLED));
				if (key != null) {
					applicationInMemoryEnabled = Boolean.valueOf(key);
					if (applicationInMemoryEnabled) {
						isExplicitInMemoryFileSystem = true;
					}
				}
				else {
					applicationInMemoryEnabled = Boolean.TRUE;
				}
			} else {
				applicationInMemoryEnabled = Boolean.TRUE;
			}

		} 
		return applicationInMemoryEnabled;		
	}
	
	public int getInMemorySize() {
		// The heap check comes before the clamp, so a size above the JVM's maximum heap throws
		// even though it would otherwise be clamped. When that happens nothing is cached, and the
		// next call tries again. A negative size, or one above the server's per-application limit,
		// becomes that limit. For example, with a limit of 100, a size of 150 or -1 gives 100, and
		// a size of 40 stays 40.
		if (applicationInMemorySize==null) {
			Map inmemoryfilesystem = (Map) settingsMap.get(INMEMORY_FILESYSTEM);
			int appLimit = ServiceFactory.getRuntimeService().getInMemoryFileSystemAppLimit();
			if (inmemoryfilesystem != null) {
				Object key = inmemoryfilesystem.get(INMEMORY_FILESYSTEM_SIZE);
				if (key != null) {
					int size = Cast._int(key);
					if(size > Utils.getMaxHeapSize()) 
						throw new InMemoryFileSystemAppLimitException();
					else if (size < 0 || size > appLimit ){						
						applicationInMemorySize = new Integer(appLimit);						
					}
					else {					
						applicationInMemorySize = new Integer (size);
						
					}
				} else {
					applicationInMemorySize = new Integer(appLimit);
				}
			} else {
				applicationInMemorySize = new Integer(appLimit);
			}
		}
		return applicationInMemorySize;
	}

	public int getAuthCookieTimeout() {
		// A positive timeout is given in days and converted to whole seconds: 0.5 gives 43200 and
		// 2 gives 172800. The double-to-int cast saturates, so anything above about 24855 days
		// becomes Integer.MAX_VALUE. Zero and negative values are truncated toward zero, so -1.7
		// becomes -1. A missing value gives -1.
		if (authCookieTimeout == null) {
			Map authCookie = (Map) settingsMap.get(AUTH_COOKIE);
			if (authCookie != null) {
				Object val = authCookie.get(TIMEOUT);
				if (val != null) {
					Double value = Cast._double(val);
					if (value > 0) {
						//value is in days, we should convert it to seconds.
						authCookieTimeout = (int) (value * 24 * 60 * 60);
					}
					else {
						authCookieTimeout = value.intValue();
					}
					// Returning early here skips the -1 default assigned below.
					return authCookieTimeout;
				}
			}

			authCookieTimeout = -1;
		}
		return authCookieTimeout;
	}
	
	public boolean isSessionCookieUpdateDisabled() {
		// When the session cookie section or its DISABLEUPDATE key is missing, this falls back to
		// the server-wide internal-cookie setting.
		if (sessionCookieDisableUpdate == null) {
			Map sessionCookie = (Map) settingsMap.get(SESSION_COOKIE);
			if (sessionCookie != null) {
				Object val = sessionCookie.get(DISABLEUPDATE);
				if (val != null) {
					// Any non-String value here throws ClassCastException; the same cast appears
					// in isAuthCookieUpdateDisabled and getSessionCookieDomain.
					String value = (String) val;
					sessionCookieDisableUpdate = Cast._boolean(value);
					return sessionCookieDisableUpdate;
				}
			}
			sessionCookieDisableUpdate = ServiceFactory.getRuntimeService().isCFInternalCookiesDisableUpdate();
		}
		return sessionCookieDisableUpdate;
	}

	public boolean isAuthCookieUpdateDisabled() {
		// Uses the same server-wide fallback as the session cookie, so a single server setting
		// covers both cookies when neither is configured.
		if (authCookieDisableUpdate == null) {
			Map authCookie = (Map) settingsMap.get(AUTH_COOKIE);
			if (authCookie != null) {
				Object val = authCookie.get(DISABLEUPDATE);
				if (val != null) {
					String value = (String) val;
					authCookieDisableUpdate = Cast._boolean(value);
					return authCookieDisableUpdate;
				}
			}
			authCookieDisableUpdate = ServiceFactory.getRuntimeService().isCFInternalCookiesDisableUpdate();
		}
		return authCookieDisableUpdate;
	}
	
	public boolean isHttpOnlySessionCookie() {
		// Unlike the disable-update getters, the value goes through Cast._String rather than a
		// String cast before it is parsed as a boolean.
		if (httpOnlySessionCookie == null) {
			Map sessionCookie = (Map) settingsMap.get(SESSION_COOKIE);
			if (sessionCookie != null) {
				Object val = sessionCookie.get(HTTPONLY);
				if (val != null) {
					String value = Cast._String(val);
					httpOnlySessionCookie = Cast._boolean(value);
					return httpOnlySessionCookie;
				}
			}
			httpOnlySessionCookie = ServiceFactory.getRuntimeService().isHttpOnlySessionCookie();
		}
		return httpOnlySessionCookie;
	}
	
	public boolean isSecureSessionCookie() {
		if (secureSessionCookie == null) {
			Map sessionCookie = (Map) settingsMap.get(SESSION_COOKIE);
			if (sessionCookie != null) {
				Object val = sessionCookie.get(SECURE);
				if (val != null) {
					String value = Cast._String(val);
					secureSessionCookie = Cast._boolean(value);
					return secureSessionCookie;
				}
			}

			secureSessionCookie = ServiceFactory.getRuntimeService().isSecureSessionCookie();
		}
		return secureSessionCookie;
	}

	public int getSessionCookieTimeout() {
		// Converts days to seconds in the same way as the auth cookie, so 1 gives 86400. The
		// fallback is the server's session cookie timeout rather than -1.
		if (sessionCookieTimeout == null) {
			Map sessionCookie = (Map) settingsMap.get(SESSION_COOKIE);
			if (sessionCookie != null) {
				Object val = sessionCookie.get(TIMEOUT);
				if (val != null) {
					Double value = Cast._double(val);
					if (value > 0) {
						//value is in days, we should convert it to seconds.
						sessionCookieTimeout = (int) (value * 24 * 60 * 60);
					} else {
						sessionCookieTimeout = value.intValue();
					}
					return sessionCookieTimeout;
				}
			}

			sessionCookieTimeout = ServiceFactory.getRuntimeService().getSessionCookieTimeout();
		}
		return sessionCookieTimeout;

	}
	
	public String getSessionCookieDomain() {
		// The configured domain is trimmed, so " .example.com " is stored as ".example.com". If
		// the server-wide fallback is null, the field stays null and the lookup runs again on
		// every call.
		if (sessionCookieDomain == null) {
			Map sessionCookie = (Map) settingsMap.get(SESSION_COOKIE);
			if (sessionCookie != null) {
				Object val = sessionCookie.get(DOMAIN);
				if (val != null) {
					String value = (String) val;
					sessionCookieDomain = value.trim();
					return sessionCookieDomain;
				}
			}
			sessionCookieDomain = ServiceFactory.getRuntimeService().getSessionCookieDomain();  
		}
		return sessionCookieDomain;
	}
	
	// Defaults to "row" when not configured
	public String getSerializeQueryFormat() {
		if (serializeQueryAs == null) {
			if (serializationsettingMap!=null) {
				serializeQueryAs = (String) serializationsettingMap.get(SERIALIZE_QUERY_AS);
			}
			
			if(serializeQueryAs==null) {
				serializeQueryAs = "row";
			}
		}
		
		return serializeQueryAs;			
	}
	
	public boolean getPreserveCaseForQueryColumn() {
		// String.valueOf accepts either a Boolean or a string. The default is a fixed false,
		// unlike getPreserveCaseForSerialize, which falls back to the server setting.
		if (preserveCaseForQueryColumn == null) {
			String val = null;
			if (serializationsettingMap!=null) {
				val = serializationsettingMap.get(PRESERVE_CASE_FOR_QUERY_COLUMN) == null ? null : String.valueOf(serializationsettingMap.get(PRESERVE_CASE_FOR_QUERY_COLUMN));
			}
			if (val!=null) {
				preserveCaseForQueryColumn = Cast._boolean(val);
			} else {
				preserveCaseForQueryColumn = false;
			}
		}
		return preserveCaseForQueryColumn;			
	}
	
	public boolean getPreserveCaseForSerialize() {
		// A value found in the serialization section takes precedence; otherwise the server-wide
		// struct-key setting applies.
		if (preserveCaseForSerialize == null) {
			String val = null;
			if (serializationsettingMap!=null) {
				val = serializationsettingMap.get(PRESERVE_CASE_FOR_STRUCT_KEY) == null ? null : String.valueOf(serializationsettingMap.get(PRESERVE_CASE_FOR_STRUCT_KEY));
			} 
			
			if (val!=null) {
				preserveCaseForSerialize = Cast._boolean(val);
			} else {
				preserveCaseForSerialize = ServiceFactory.getRuntimeService().getPreserveCaseForSerialize();
			}
		}
		return preserveCaseForSerialize;			
	}
	
	public String getCompileExtForInclude() {
		
		// A non-empty value is upper-cased and its comma-separated duplicates are removed. A
		// whitespace-only value ends up as an empty string and is cached as it is; it does not
		// fall back to the server setting.
		if (compileExtForInclude == null) {
			String value = (String) settingsMap.get(COMPILEEXTFORINCLUDE);
			if (value != null) {
				value = value.trim();
				if (!value.equals(""))
					value = Utils.removeDuplicates(value.toUpperCase(), ",");
				compileExtForInclude = value;
			} else {
				compileExtForInclude = ServiceFactory.getRuntimeService().getCompileExtForInclude();
			}
		}
		return compileExtForInclude;
	}
	
	public boolean getStrictNumberValidation() {
		if (strictNumberValidation==null) {
			String value = (String) settingsMap.get(STRICTNUMBERVALIDATION);
			// The value is trimmed here. A missing or blank value gives the default true; anything
			// else is parsed after trimming.
			if(value == null || ((value= value.trim()).length()<=0)){
				strictNumberValidation = DEFAULT_STRICTNUMBERVALIDATION;				
			}
			else strictNumberValidation = Cast._boolean(value); 
		}
		return strictNumberValidation;
	}

	/**
	 * This reflects only what isInMemoryEnabled has already found. It returns false if called
	 * before that method has run.
	 */
	public boolean isExplicitInMemoryFileSystem() {
		return isExplicitInMemoryFileSystem;
	}

	/**
	 * Thrown by getInMemorySize when the requested size exceeds the JVM's maximum heap.
	 */
	public static class InMemoryFileSystemAppLimitException extends ApplicationException{}
}
