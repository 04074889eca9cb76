/*
 * Acts as the datasource service. It reads driver and datasource settings from two serialized
 * files, registers each datasource definition with DataSourceFactory, and writes both files back
 * whenever a ConfigMap it listens to reports a change. Query execution goes through the
 * executeQuery and executeCall overloads. They resolve a dsn name or CFDataSource to a
 * DataSourceDef, check the SQL against the keywords that definition permits, and fill in client
 * info. They then configure a JDBC statement and turn its results into QueryTable objects. Cached
 * query results live either in two internal LRU caches or in Ehcache-backed caches, chosen per
 * application, and cachedQueryMap tracks the latter by hashcode2. Password re-encryption follows
 * seed changes pushed by PasswordUtils.
 */
package coldfusion.sql;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.rds.RdsServlet;
import coldfusion.runtime.AppHelper;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.runtime.Array;
import coldfusion.runtime.Cast;
import coldfusion.runtime.DatabaseException;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.runtime.Struct;
import coldfusion.security.UserUtils;
import coldfusion.server.ConfigMap;
import coldfusion.server.DataSourceService;
import coldfusion.server.MetricsService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.j2ee.sql.JRunConnectionHandle;
import coldfusion.tagext.io.cache.CacheExceptions;
import coldfusion.tagext.io.cache.CacheTO;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.tagext.io.cache.GenericCache;
import coldfusion.tagext.io.cache.GenericCacheFactory;
import coldfusion.util.FastHashtable;
import coldfusion.util.LruCache;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RB;

import com.inzoom.jdbcado.IConnection;

import java.io.File;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.sql.DataSource;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

/**
 * Besides serving the datasource settings, the class observes PasswordUtils (update) and acts as
 * the ConfigMap listener for the datasources map, max_cache and each urlmap and clientinfo map.
 * Every reported change ends in store() rewriting the settings files.
 */
public class Executive extends ServiceBase implements DataSourceService, Observer {
	protected TwoFishCryptor cryptor = new TwoFishCryptor();
	/**
	 * Fallback old seed handed to PasswordUtils by getSMDatasources, and by
	 * reEncryptPasswordForMigration when the caller supplies no old seed for a non-AESS version.
	 */
	private static final String OLDSEEDVAL = "0yJ!@1$r8p0L@r1$6yJ!@1rj";
	FastHashtable ds_cache = new FastHashtable();
	/**
	 * Platform line separator, used by findSqlKeyword as a word delimiter; only the full separator
	 * sequence is matched, not a lone part of it.
	 */
	private static final String br = System.getProperty("line.separator");
	private String _rootDir;
	private File driversfile;
	private File datasourcefile;
	/**
	 * Index 0 of the Vector read from driversfile; defaults and adobe_driver_version are indexes 1
	 * and 2, and store writes them back in that same order.
	 */
	private ConfigMap drivers;
	/**
	 * Live datasource settings keyed by name, each value a ConfigMap. It is built in load and
	 * written to index 0 of the datasourcefile Vector by store.
	 */
	private ConfigMap datasources;
	private ConfigMap defaults;
	/**
	 * Index 1 of the datasourcefile Vector; its "maxcachecount" entry sizes query_cache in load
	 * and is replaced by setMaxQueryCount.
	 */
	private ConfigMap max_cache;
	private ConfigMap adobe_driver_version;
	/**
	 * Set only by update() when PasswordUtils publishes a non-empty String; getSeed falls back to
	 * PasswordUtils while this is still null.
	 */
	private String seed;
	/**
	 * Created lazily by setCachedQuery and used only when the application does not use the
	 * internal query cache. It maps QueryDetails.getHashcode2() to where the entry was stored, so
	 * entries can later be listed, removed or purged; a second put with the same hash replaces the
	 * first.
	 */
	private Map<Integer, CacheDetails> cachedQueryMap;
	private static final String SEMICOLON = ";";
	/**
	 * Holds the most recently constructed Executive, returned by getInstance; null until a
	 * constructor has run.
	 */
	private static Executive instance = null;

	/**
	 * Both files are registered for watching through ServiceBase before anything is loaded; the
	 * constructor itself reads neither file.
	 */
	public Executive(File driversfile, File datasourcefile, String rootDir) {
		this.driversfile = driversfile;
		this.datasourcefile = datasourcefile;
		_rootDir = rootDir;
		setEnableWatch(true);
		setWatchFile(driversfile);
		setWatchFile(datasourcefile);
		instance = this;
	}

	/**
	 * The observer is registered before store() so that seed changes arriving afterwards reach
	 * update(); store then rewrites both files from the maps currently held.
	 */
	public void start() throws ServiceException {
		super.start();
		PasswordUtils.getInstance().addObserver(this);
		store();
	}

	/**
	 * Callers authenticated through RdsServlet skip the admin check. Everyone else must pass
	 * authenticateAdmin, whose failure propagates. The live map is returned, so edits to it reach
	 * the listener callbacks below.
	 */
	public Map getDatasources() {
		if (!RdsServlet.getAuthenticated())
			ServiceFactory.getSecurityService().authenticateAdmin();

		return datasources;
	}

	@SuppressWarnings("unchecked")
	public Map getSMDatasources() {

		if (!RdsServlet.getAuthenticated())
			ServiceFactory.getSecurityService().authenticateAdmin();

		ConfigMap copy;
		try {
			// When duplication throws IllegalAccessException, the live datasources map is used in
			// place of the copy for the loop below.
			copy = ConfigMap.toConfigMap(datasources.duplicate(null));
		} catch (IllegalAccessException e1) {
			copy = datasources;
		}

		synchronized (copy) {
			Iterator<String> i = copy.keySet().iterator();
			while (i.hasNext()) {
				String dsn = null;
				try {
					dsn = (String) i.next();
					ConfigMap ds = (ConfigMap) copy.get(dsn);
					// A failure re-encrypting one password is logged and leaves that entry
					// unchanged; the loop still handles the remaining datasources.
					try {
						String oldPass = (String) ds.get("password");
						ds.put("password", PasswordUtils.reEncryptForSM(oldPass, seed, OLDSEEDVAL));
					} catch (Exception e) {
						CFLogs.SERVER_LOG.error(e);
					}
				} catch (Exception se) {
					CFLogs.SERVER_LOG.warn("Datasource Exception in Encryption with new Seed: " + dsn, se);
				}
			}
		}
		return copy;
	}

	public Map getDrivers() {
		return drivers;
	}

	public Map getDefaults() {
		return defaults;
	}

	/**
	 * The argument must be a ConfigMap, or the cast throws ClassCastException. The new defaults
	 * are written to disk at once, and any store failure surfaces as ServiceRuntimeException.
	 */
	public void setDefaults(Map defs) {
		defaults = (ConfigMap) defs;
		try {
			store();
		} catch (Exception ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	/**
	 * Names come from DataSourceFactory, so they reflect registered definitions, not the keys of
	 * the datasources map.
	 */
	public List getNames() {
		return DataSourceFactory.getInstance().getDataSourceNames();
	}

	public Number getMaxQueryCount() {
		return (Number) max_cache.get("maxcachecount");
	}

	public String getAdobeDriverVersion() {
		return (String) adobe_driver_version.get("adobedriverversion");
	}

	/**
	 * The count is stored as an Integer, pushed to AppHelper with forceSet true, then persisted. A
	 * store failure is rethrown unchecked after the in-memory value has already changed.
	 */
	public synchronized void setMaxQueryCount(Number count) {
		max_cache.put("maxcachecount", new Integer(count.intValue()));
		setMaxCacheQueryCount(((Number) max_cache.get("maxcachecount")).intValue(), true);
		try {
			store();
		} catch (Exception ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	public boolean isJadoZoomLoaded() {
		return ServiceFactory.getLicenseService().isJadoZoomLoaded();
	}

	/**
	 * Reads both files and fills drivers, defaults, adobe_driver_version, datasources and
	 * max_cache. Each datasource is registered with DataSourceFactory as it is read. Listeners on
	 * datasources and max_cache are attached only after every entry has been put. Any exception is
	 * printed and rethrown as ServiceException, leaving the fields partly filled.
	 */
	public void load() throws ServiceException {
		try {
			datasources = new ConfigMap(this, "datasources");

			// Each file holds a Vector of ConfigMaps in a fixed order; store writes them in the
			// same order, so the indexes here and there must stay in step.
			Vector vQuerySettings = (Vector) deserialize(driversfile);
			Vector vDataSource = (Vector) deserialize(datasourcefile);

			drivers = (ConfigMap) vQuerySettings.elementAt(0);
			defaults = (ConfigMap) vQuerySettings.elementAt(1);

			// Extract the adobedriver version from the properties..
			adobe_driver_version = (ConfigMap) vQuerySettings.elementAt(2);

			ConfigMap _datasources = (ConfigMap) vDataSource.elementAt(0);
			max_cache = (ConfigMap) vDataSource.elementAt(1);

			Iterator keys = _datasources.keySet().iterator();
			while (keys.hasNext()) {
				String name = (String) keys.next();
				ConfigMap c_M = (ConfigMap) _datasources.get(name);
				// The map loaded from disk is given this service as owner and the "datasource"
				// section name before a DataSourceDef is built from it.
				c_M.init(this, "datasource");
				DataSourceDef def = new DataSourceDef(c_M);

				// A definition the factory rejects is only logged; its settings are still put into
				// datasources below, so they remain editable and are saved again.
				try {
					DataSourceFactory.getInstance().setDataSource(name, def);
				} catch (Exception se) {
					CFLogs.SERVER_LOG.warn("Datasource not found: " + name, se);
				}

				datasources.put(name, c_M);
				ConfigMap urlmap = (ConfigMap) c_M.get("urlmap");

				// Older settings may lack these urlmap keys. Missing ones default to an empty spy
				// log file and spy logging off, and supportLinks defaults to true only for
				// datasources whose DRIVER is Oracle, case-insensitively.
				if (urlmap != null) {
					if (urlmap.get("spyLogFile") == null)
						urlmap.put("spyLogFile", "");
					if (urlmap.get("useSpyLog") == null)
						urlmap.put("useSpyLog", Boolean.FALSE);
					if ("Oracle".equalsIgnoreCase((String) c_M.get("DRIVER")) && urlmap.get("supportLinks") == null)
						urlmap.put("supportLinks", Boolean.TRUE);

					urlmap.init(this, "urlmap");
					urlmap.setConfigMapListener(this);
				}

				// Every datasource entry is expected to carry a clientinfo map; a missing one
				// throws NullPointerException here, which fails the whole load.
				ConfigMap clientinfo = (ConfigMap) c_M.get("clientinfo");
				clientinfo.init(this, "clientinfo");
				clientinfo.setConfigMapListener(this);
			}
			datasources.setConfigMapListener(this);
			max_cache.setConfigMapListener(this);
			// The internal LRU query cache takes its capacity from the saved maxcachecount.
			query_cache.setSize(((Number) max_cache.get("maxcachecount")).intValue());
		} catch (Exception ex) {
			ex.printStackTrace(System.err);
			throw new ServiceException(ex);
		}
	}

	private void setMaxCacheQueryCount(int count, boolean forceSet) {
		AppHelper.setMaxQueryCount(count, forceSet);
	}

	private DataSourceDef getDSDef(String dsn) {
		return DataSourceFactory.getInstance().getDataSourceDef(dsn);
	}

	public void mapModified() {
		try {
			store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	/**
	 * Called when a key is removed from a watched map. A removal from datasources unregisters that
	 * name from DataSourceFactory before the files are rewritten. A factory SQLException is thrown
	 * before store runs, so the file keeps the old entry.
	 */
	public void mapModified(ConfigMap map, Object key) {
		if (map == datasources) {
			try {
				removeDatasource(key.toString());
			} catch (SQLException sqle) {
				throw new ServiceRuntimeException(sqle);
			}
		}
		try {
			store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	/**
	 * Called when a value is put into a watched map. A new datasource is flagged ISJ2EE false and
	 * registered under the "name" inside its map, not under the put key. A registration failure
	 * throws DataSourceCreateException and skips the store.
	 */
	public void mapModified(ConfigMap map, Object key, Object value) {
		if (map == datasources) {
			ConfigMap m = (ConfigMap) value;
			m.put("ISJ2EE", Boolean.FALSE);
			String dsn = (String) m.get("name");
			DataSourceDef def = new DataSourceDef(m);
			try {
				DataSourceFactory.getInstance().setDataSource(dsn, def);
			} catch (SQLException sqle) {
				throw new DataSourceCreateException(sqle, dsn);
			}
		}
		try {
			store();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ServiceRuntimeException(ex);
		}
	}

	/**
	 * Admin authentication is required; the password is encrypted with the current seed field,
	 * which is null until update() has supplied one.
	 */
	public String encryptPassword(String p) {
		SecurityService security = ServiceFactory.getSecurityService();
		security.authenticateAdmin();
		return PasswordUtils.encryptPassword(p, seed);
	}

	/**
	 * Writes drivers, defaults and adobe_driver_version to driversfile, and the datasources plus
	 * max_cache to datasourcefile.
	 */
	public void store() throws ServiceException {
		Vector vDrivers = new Vector();
		Vector vDatasources = new Vector();

		vDrivers.addElement(drivers);
		vDrivers.addElement(defaults);
		vDrivers.addElement(adobe_driver_version);

		// The datasources map is locked only while it is copied, so concurrent edits cannot change
		// it mid-iteration. Each datasource map is copied shallowly with putAll into a fresh
		// ConfigMap, and only the copy is serialized.
		synchronized (datasources) {
			ConfigMap copy = new ConfigMap(this, "datasources");

			Iterator i = datasources.keySet().iterator();
			while (i.hasNext()) {
				Object dsn = i.next();

				ConfigMap ds = (ConfigMap) datasources.get(dsn);
				ConfigMap clon = new ConfigMap(this, "datasource");

				clon.putAll(ds);
				copy.put(dsn, clon);
			}

			vDatasources.addElement(copy);
		}

		vDatasources.addElement(max_cache);

		serialize(vDrivers, driversfile);
		serialize(vDatasources, datasourcefile);
	}

	public String getDbdir() {
		return _rootDir + "/db";
	}

	public void removeDatasource(String dsn) throws SQLException {
		DataSourceFactory.getInstance().removeDataSource(dsn);
	}

	public String checkAllowedFileExtensions(String file) {
		return DataSourceDef.checkAllowedFileExtensions(file);
	}

	/**
	 * Returns true when a connection can be opened, and false only if the driver hands back a null
	 * connection. A missing datasource is thrown inside the try, so the Throwable handler logs it
	 * and wraps it in a second ConnectionVerificationFailedException. An SQLException is first
	 * passed through getRealExceptionForDerby.
	 */
	public boolean verifyDatasource(String dsn) {
		Connection conn1 = null;
		try {
			DataSource ds = getDatasource1(dsn);
			if (ds == null) {
				throw new ConnectionVerificationFailedException(new Exception(
						"Datasource not found - Datasource may not be available to the server"));
			}
			conn1 = ds.getConnection();
			return conn1 != null;
		} catch (SQLException ex) {
			CFLogs.SERVER_LOG.error(ex);
			Throwable toThrow = getRealExceptionForDerby(ex);
			throw new ConnectionVerificationFailedException(toThrow);
		} catch (Throwable ex) {
			CFLogs.SERVER_LOG.error(ex);
			throw new ConnectionVerificationFailedException(ex);
		} finally {
			// The test connection is always closed; a failure to close is only warned about and
			// does not change the result.
			try {
				if (conn1 != null)
					conn1.close();
			} catch (SQLException ex) {
				warning(ex.getMessage());
			}
		}
	}

	/**
	 * Picks the Derby embedded exception out of a JDBC exception chain, preferring
	 * getNextException, then getCause, and otherwise returns ex itself. The check uses the class
	 * name, so no Derby classes need to be on the classpath.
	 */
	private Throwable getRealExceptionForDerby(SQLException ex) {
		Exception next = ex.getNextException();
		Throwable cause = ex.getCause();

		if (
			(next != null) &&
			next.getClass().getName().equals("org.apache.derby.impl.jdbc.EmbedSQLException")
		) {
			return next;
		} else if (
			(cause != null) &&
			cause.getClass().getName().equals("org.apache.derby.impl.jdbc.EmbedSQLException")
		) {
			return cause;
		} else {
			return ex;
		}
	}

	
	/**
	 * A caller that fails the admin check still gets the datasource, but wrapped in
	 * CFDataSourceProxy rather than the raw object; null for a datasource that does not exist.
	 */
	public DataSource getDatasource(String dsn) throws SQLException {
		// Callers authenticated through RdsServlet get the raw datasource without the admin check;
		// a failed admin check is caught here, not propagated.
		if (!RdsServlet.getAuthenticated()) {
			try {
				ServiceFactory.getSecurityService().authenticateAdmin();
			} catch (Throwable e) {
				DataSource ds = DataSourceFactory.getInstance().getDataSource(dsn);
				return ds == null ? null : new CFDataSourceProxy(ds);
			}
		}

		return (DataSourceFactory.getInstance().getDataSource(dsn));
	}

	/**
	 * Package-private lookup with no authentication check, used by verifyDatasource and
	 * datasourceExists.
	 */
	DataSource getDatasource1(String dsn) throws SQLException {
		return (DataSourceFactory.getInstance().getDataSource(dsn));
	}

	/**
	 * A lookup that throws SQLException is reported the same way as an unknown name, as false.
	 */
	public boolean datasourceExists(String dsn) {
		try {
			DataSource ds = getDatasource1(dsn);
			if (ds == null) {
				return false;
			} else {
				return true;
			}
		} catch (SQLException ex) {
			return false;
		}
	}

	/**
	 * Returns the first rowset, or the update count table, created as a result of executing "stmt".
	 */
	private Table getRowSet(
		Statement stmt,
		boolean results,
		int[] rset_list,
		Integer rows,
		int maxBlobSize,
		int maxClobSize,
		boolean useBlob,
		boolean useClob,
		boolean supportsMultipleResults,
		boolean supportsGeneratedKeys)
		throws SQLException {
		// An empty rset_list means the caller wants no result at all, so nothing is read; a null
		// list puts no limit on what is read.
		if (rset_list != null && rset_list.length == 0)
			return null;

		CFNoResultSetTable table = null;
		int updateCount = stmt.getUpdateCount();

		// JDBC signals the end of results when there is no result set and the update count is -1.
		// Each pass first checks the request timeout, so long result streams are cut off with
		// RequestTimedOutException.
		while (results || updateCount != -1) {
			if (RequestMonitor.isRequestTimedOut())
				throw new coldfusion.runtime.RequestTimedOutException("CFQUERY");

			// The first result set found ends the method at once: later results are not read, and
			// it wins over any update-count table built earlier. For example, "insert ...; select
			// ..." makes a count table for the insert and then returns the select's rows.
			if (results) {
				QueryTable queryTable = new QueryTable();

				Table curr = queryTable;

				queryTable.setMaxBlobSize(maxBlobSize);
				queryTable.setMaxClobSize(maxClobSize);
				queryTable.setBlobEnabled(useBlob);
				queryTable.setClobEnabled(useClob);

				ResultSet rset = stmt.getResultSet();

				if (rows != null)
					queryTable.populate(rset, rows.intValue());
				else
					queryTable.populate(rset);

				close(rset);
				return (curr);
			} else {
				// Only the first update count makes a table. Generated keys are tried first. When
				// the driver throws, or the keys map comes back null, a table holding just the
				// update count is used instead.
				if (table == null && updateCount > -1) {
					if (supportsGeneratedKeys) {
						try {
							table = new CFNoResultSetTable(stmt.getGeneratedKeys());

							if (table.getGeneratedKeysMap() == null)
								table = null;
						} catch (SQLException e) {
						} catch (ArrayIndexOutOfBoundsException e) {
						}
					}

					if (table == null)
						table = new CFNoResultSetTable(updateCount);
				}
			}

			// Drivers without multiple-result support stop after the first result, so
			// getMoreResults is never called on them.
			if (!supportsMultipleResults)
				break;

			results = stmt.getMoreResults();
			updateCount = stmt.getUpdateCount();
		}

		return table;
	}

	/**
	 * Reads every result of a stored procedure call, keeping the result sets selected by rset_list
	 * in a doubly linked chain of QueryTables and returning its head. Update counts are skipped. A
	 * null rset_list keeps every result set, and an empty one returns null at once.
	 */
	private Table getRowSets(
		Statement stmt,
		boolean results,
		int[] rset_list,
		int[] rset_rows,
		int maxBlobSize,
		int maxClobSize,
		boolean useBlob,
		boolean useClob)
		throws SQLException {
		if (rset_list != null && rset_list.length == 0)
			return null;

		QueryTable head = null;
		QueryTable prev = null;
		QueryTable curr;

		// iteration counts the result sets seen so far, from 0; index points at the next wanted
		// entry of rset_list and at the row limit in rset_rows.
		int iteration = 0;
		int index = 0;

		while (results || stmt.getUpdateCount() != -1) {
			if (RequestMonitor.isRequestTimedOut())
				throw new coldfusion.runtime.RequestTimedOutException("CFSTOREDPROC");

			// A result set is skipped when it is not the next listed position. rset_list must be
			// ascending, because index only moves on a match. With {0,2}, sets 0 and 2 are chained
			// and set 1 is skipped; with {2,0}, only set 2 is kept.
			if ((rset_list != null
				&& (index >= rset_list.length || rset_list[index] != iteration))
				|| !results) {
				// Skipped result sets are still populated (with limit 0 when rset_rows is given)
				// and closed, so the statement can move on to the next result.
				if (results) {
					curr = new QueryTable();
					curr.setMaxBlobSize(maxBlobSize);
					curr.setMaxClobSize(maxClobSize);
					curr.setBlobEnabled(useBlob);
					curr.setClobEnabled(useClob);
					ResultSet rset = stmt.getResultSet();

					if (rset_rows != null)
						curr.populate(rset, 0);
					else
						curr.populate(rset);

					iteration++;
					close(rset);
				}
			} else {
				curr = new QueryTable();
				curr.setMaxBlobSize(maxBlobSize);
				curr.setMaxClobSize(maxClobSize);
				curr.setBlobEnabled(useBlob);
				curr.setClobEnabled(useClob);
				ResultSet rset = stmt.getResultSet();

				// rset_rows is indexed by kept position, not by result set number: with rset_list
				// {0,2}, rset_rows[1] limits the third result set.
				if (rset_rows != null)
					curr.populate(rset, rset_rows[index]);
				else
					curr.populate(rset);

				iteration++;

				if (head == null)
					head = curr;
				else {
					curr.setPreviousTable(prev);
					prev.setNextTable(curr);
				}

				prev = curr;
				index++;
			}

			results = stmt.getMoreResults();
		}

		return head;
	}

	/**
	 * Close failures are logged at debug level and printed, never thrown, so they cannot mask the
	 * outcome of the query.
	 */
	private void close(ResultSet rs) {
		try {
			if (rs != null)
				rs.close();
		} catch (SQLException sqle) {
			debug(sqle.getMessage());
			sqle.printStackTrace();
		}
	}

	/**
	 * Definitions are looked up by lower-cased name. An unknown datasource returns false, so only
	 * a known, disabled one reports true.
	 */
	public boolean disableConnection(String dsn) {
		DataSourceDef bean = getDSDef(dsn.toLowerCase());

		return (bean != null && !bean.isConnectionEnabled);
	}

	/**
	 * Returns the first word of sql, meaning the text before the earliest space, tab or line
	 * separator, trimmed. The nested branches pick the smallest of the indexes that are not -1.
	 * For example, "SELECT\t* FROM t" has a tab at 6 and a space at 8, giving "SELECT".
	 */
	private String findSqlKeyword(String sql) {
		int index1 = sql.indexOf(' ');
		int index2 = sql.indexOf('\t');
		int index3 = sql.indexOf(br);

		if (index1 == -1) {
			if (index2 == -1) {
				if (index3 == -1) {
					index1 = -1;
				} else {
					index1 = index3;
				}
			} else {
				if (index3 == -1) {
					index1 = index2;
				} else {
					index1 = (index2 < index3 ? index2 : index3);
				}
			}
		} else {
			if (index2 == -1) {
				if (index3 != -1) {
					index1 = (index1 < index3 ? index1 : index3);
				}
			} else {
				if (index3 == -1) {
					index1 = (index1 < index2 ? index1 : index2);
				} else {
					index1 = (index1 < index2 ? index1 : index2);
					index1 = (index1 < index3 ? index1 : index3);
				}
			}
		}

		String token;

		// With no delimiter the whole string comes back untrimmed, so callers trim before calling.
		if (index1 != -1)
			token = sql.substring(0, index1).trim();
		else
			token = sql;

		return token;
	}

	public Table executeCall(
		Connection con,
		String sql,
		ParameterList params,
		int[] rset_rows,
		Integer timeout,
		Integer fetch,
		int[] rset_list,
		Object dsn, 
		Struct clientInfo) throws SQLException {

		// A dsn that is neither a String nor a CFDataSource, including null, returns null without
		// touching the connection.
		if (dsn instanceof String) {
			return executeCall(con, sql, params, rset_rows, timeout, fetch, rset_list, (String) dsn, clientInfo);
		}
		
		else if (dsn instanceof CFDataSource) {
			DataSourceDef def = ((CFDataSource) dsn).getDataSourceDef();
			return executeCall(
				con,
				sql,
				params,
				rset_rows,
				timeout,
				fetch,
				rset_list,
				def, clientInfo);
		}
		return null;
	}

	public Table executeCall(
		Connection con,
		String sql,
		ParameterList params,
		int[] rset_rows,
		Integer timeout,
		Integer fetch,
		int[] rset_list,
		String dsn,
		Struct clientInfo)
		throws SQLException {
		// A null dsn throws NullPointerException here; an unknown name yields a null definition,
		// which the next overload handles with built-in defaults.
		DataSourceDef bean = getDSDef(dsn.toLowerCase());

		return (
			executeCall(
				con,
				sql,
				params,
				rset_rows,
				timeout,
				fetch,
				rset_list,
				bean, clientInfo));
	}
	
	

	public Table executeCall(
		Connection con,
		String sql,
		ParameterList params,
		int[] rset_rows,
		Integer timeout,
		Integer fetch,
		int[] rset_list,
		DataSourceDef bean, 
		Struct clientInfo)
		throws SQLException {
		// With no definition, no stored-procedure permission is checked and client info is not
		// filled from datasource settings. Both large-object types are enabled with 64000 limits.
		if (bean == null)
			return (
				executeCall(
					con,
					sql,
					params,
					rset_rows,
					timeout,
					fetch,
					rset_list,
					64000,
					64000,
					true,
					true, clientInfo));

		// A missing "storedproc" setting allows the call, a Boolean decides, and any other value
		// type denies it with an SQLException.
		Object obj = bean.get("storedproc");
		boolean isAllowedSql;

		if (obj == null)
			isAllowedSql = true;
		else if (obj instanceof Boolean)
			isAllowedSql = ((Boolean) obj).booleanValue();
		else
			isAllowedSql = false;
		
		clientInfo = prepareClientInfo(bean, clientInfo);

		if (isAllowedSql)
			return (
				executeCall(
					con,
					sql,
					params,
					rset_rows,
					timeout,
					fetch,
					rset_list,
					bean.maxBlobSize,
					bean.maxClobSize,
					bean.isBlobEnabled,
					bean.isClobEnabled, clientInfo));
		else
			throw new SQLException(RB.getString(this, "Executive.1"));
	}

	/**
	 * Fills in the client info properties enabled on the datasource that the caller did not set.
	 */
	private Struct prepareClientInfo(DataSourceDef bean, Struct clientInfo) {
		if (clientInfo == null) {
			clientInfo = new Struct();
		}
		Struct clientInfoProperties = bean.getClientInfoProperties();
		if (Cast._boolean(clientInfoProperties.get("ClientHostName")) && !clientInfo.containsKey("ClientHostName")) {
			String host = FusionContext.getCurrent().getRequest().getServerName();
			clientInfo.put("ClientHostName", host);				
		}
		
		if (Cast._boolean(clientInfoProperties.get("ClientUser")) && !clientInfo.containsKey("ClientUser")) {
			clientInfo.put("ClientUser", coldfusion.security.UserUtils.getAuthUser());
		}
		
		if (Cast._boolean(clientInfoProperties.get("ApplicationName")) && !clientInfo.containsKey("ApplicationName")) {
			String appPrefix = Cast._String(clientInfoProperties.get("ApplicationNamePrefix"));
			
			if (appPrefix != null && appPrefix.length() > 0) {
				String appname = FusionContext.getCurrent().getApplicationName();
				clientInfo.put("ApplicationName", appPrefix + appname);
			}
		}
		return clientInfo;
	}




	/**
	 * Client info is applied before the statement is prepared, so its
	 * UnsupportedOperationException or ClientInfoException ends the call before any SQL is sent.
	 * Each statement tuning setter swallows every Throwable, so a driver lacking one setting still
	 * runs the call.
	 */
	public Table executeCall(
		Connection con,
		String sql,
		ParameterList params,
		int[] rset_rows,
		Integer timeout,
		Integer fetch,
		int[] rset_list,
		int maxBlobSize,
		int maxClobSize,
		boolean useBlob,
		boolean useClob, Struct clientInfo)
		throws SQLException, ClientInfoException, UnsupportedOperationException {
		setupClientInfo(con,clientInfo);

		CallableStatement stmt = null;
		long start = System.currentTimeMillis();
		try {
			sql = sql == null ? "" : sql.trim();

			stmt = con.prepareCall(sql);

			if (fetch != null)
				try {
					stmt.setFetchSize(fetch.intValue());
				} catch (Throwable ex) {
				}

			if (timeout != null)
				try {
					stmt.setQueryTimeout(timeout.intValue());
				} catch (Throwable ex) {
				}

			// Returns -1 when no row limits are given, and then setMaxRows is not called.
			int maxResultSize = getMaxResultSetSize(rset_rows);

			if (maxResultSize >= 0)
				try {
					stmt.setMaxRows(maxResultSize);
				} catch (Throwable excep) {
				}

			// When both large-object types are disabled, the field size is capped at the larger of
			// the two limits but never below 256. Blob 64000 and clob 32000 give 64000; both 100
			// give 256.
			if (!useBlob && !useClob) {
				try {
					int fieldsize = maxClobSize > maxBlobSize ? maxClobSize : maxBlobSize;

					if (fieldsize < 256)
						fieldsize = 256;

					stmt.setMaxFieldSize(fieldsize);
				} catch (Throwable ex) {
				}
			}

			if (params != null)
				params.setStatement(stmt);

			// Output parameters are read only after getRowSets has walked every result of the
			// call.
			Table curr = getRowSets(stmt, stmt.execute(), rset_list, rset_rows, maxBlobSize, maxClobSize, useBlob, useClob);

			if (params != null)
				params.setOutParameters(stmt);

			return curr;
		} finally {
			// The DBHits metric records elapsed milliseconds even when execution throws; a missing
			// metrics service is ignored. The statement is then closed and close errors are
			// dropped.
			try {
				MetricsService ms = ServiceFactory.getMetricsService();
				long end = System.currentTimeMillis();
				ms.updateMetric("DBHits", (int) (end - start));
			} catch (ServiceFactory.ServiceNotAvailableException ignore) {
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
		}
	}

	/**
	 * Folds per-result-set row limits into one statement limit. Any 0 or -1 entry returns 0, which
	 * JDBC treats as no limit; otherwise the largest value wins. {10, 50} gives 50, {10, -1, 50}
	 * gives 0, and null or empty gives -1.
	 */
	private int getMaxResultSetSize(int[] resultSetSize) {
		int maxSize = -1;

		if (resultSetSize != null) {
			for (int x = 0; x < resultSetSize.length; x++) {
				if (resultSetSize[x] == 0 || resultSetSize[x] == -1) {
					maxSize = 0;

					return maxSize;
				} else if (maxSize < resultSetSize[x])
					maxSize = resultSetSize[x];
			}
		}

		return maxSize;
	}

	public Table executeQuery(
		Connection con,
		String sql,
		ParameterList params,
		Integer rset_rows,
		Integer timeout,
		Integer fetch,
		int[] rset_list,
		Object dsn,
		Struct clientInfo)
		throws SQLException {
		// Same dispatch as executeCall: anything other than a String or CFDataSource returns null
		// without running the SQL.
		if (dsn instanceof String) {
			return executeQuery(con, sql, params, rset_rows, timeout, fetch, rset_list, (String) dsn, clientInfo);
		} else if (dsn instanceof CFDataSource) {
			DataSourceDef def = ((CFDataSource) dsn).getDataSourceDef();
			return executeQuery(
				con,
				sql,
				params,
				rset_rows,
				timeout,
				fetch,
				rset_list,
				def, clientInfo);
		}
		return null;
	}

	public Table executeQuery(
		Connection con,
		String sql,
		ParameterList params,
		Integer rset_rows,
		Integer timeout,
		Integer fetch,
		int[] rset_list,
		String dsn,
		Struct clientInfo)
		throws SQLException {
		DataSourceDef bean = getDSDef(dsn.toLowerCase());

		return (
			executeQuery(
				con,
				sql,
				params,
				rset_rows,
				timeout,
				fetch,
				rset_list,
				bean, clientInfo));
	}

	/**
	 * The SQL is trimmed here, so both the keyword check and the later overload see the trimmed
	 * text.
	 */
	public Table executeQuery(
		Connection con,
		String sql,
		ParameterList params,
		Integer rows,
		Integer timeout,
		Integer fetch,
		int[] rset_list,
		DataSourceDef bean, 
		Struct clientInfo)
		throws SQLException {
		sql = sql == null ? "" : sql.trim();

		boolean isAllowedSql = true;

		// Without a definition no keyword restriction applies. The built-in limits are used,
		// generated keys are not disabled, and client info is passed through unfilled.
		if (bean == null)
			return (
				executeQuery(
					con,
					sql,
					params,
					rows,
					timeout,
					fetch,
					rset_list,
					64000,
					64000,
					true,
					true,
					false, clientInfo));
		else if (bean.isSQLRestricted()) {
			// Every piece between semicolons is checked by its first word, including semicolons
			// inside string literals. The loop stops at the first piece whose keyword maps to
			// false or to a non-Boolean. With drop set to false, "select 1; drop table t" passes
			// select, fails drop, and ends in an SQLException.
			String[] sqlStmts = sql.split(SEMICOLON);
			int sqlStmtsLength = sqlStmts.length;

			for (int i = 0; i < sqlStmtsLength && isAllowedSql; i++) {
				String token = findSqlKeyword(sqlStmts[i].trim());
				Object obj = bean.get(token);

				if (obj == null)
					isAllowedSql = true;
				else if (obj instanceof Boolean)
					isAllowedSql = ((Boolean) obj).booleanValue();
				else
					isAllowedSql = false;
			}
		}
		
		clientInfo = prepareClientInfo(bean, clientInfo);


		if (isAllowedSql)
			return (
				executeQuery(
					con,
					sql,
					params,
					rows,
					timeout,
					fetch,
					rset_list,
					bean.maxBlobSize,
					bean.maxClobSize,
					bean.isBlobEnabled,
					bean.isClobEnabled,
					bean.disableAutogenKeys, clientInfo));
		else
			throw new SQLException(RB.getString(this, "Executive.2"));
	}

	/**
	 * Builds and runs one statement and returns the first result set, or a table holding the
	 * update count or generated keys. Driver quirks are detected from the physical connection
	 * behind a JRunConnectionHandle. The generated-keys decision also chooses which prepare and
	 * execute variants are used.
	 */
	public Table executeQuery(
		Connection con,
		String sql,
		ParameterList params,
		Integer rows,
		Integer timeout,
		Integer fetch,
		int[] rset_list,
		int maxBlobSize,
		int maxClobSize,
		boolean useBlob,
		boolean useClob,
		boolean disableAutogenKeys, Struct clientInfo)
		throws SQLException {
		setupClientInfo(con,clientInfo);
		Statement stmt = null;
		long start = System.currentTimeMillis();
		DatabaseMetaData dbmeta = con.getMetaData();
		boolean supportsMultipleResults = true;
		boolean supportsGeneratedKeys = false;
		boolean jadozoom = false;
		boolean isOracleThin = false;

		if (con instanceof JRunConnectionHandle) {
			Connection c = ((JRunConnectionHandle) con).getPhysicalConnection();
			String className = c.getClass().getName();
			debug(className);

			// For an IConnection, only the first result is read and the generated-keys probing
			// below is skipped.
			if (c instanceof IConnection) {
				jadozoom = true;
				debug("IS JADOZOOM");
				supportsMultipleResults = false;
			} else if (
				className.equals("oracle.jdbc.driver.T4CConnection")
					|| className.equals("oracle.jdbc.driver.T2CConnection")) {
				// Oracle T4C/T2C connections get the plain prepare and execute forms even when
				// generated keys are wanted.
				isOracleThin = true;
			} else if (className.equals("redbrick.jdbc.RBWConnection")) {
				try {
					supportsMultipleResults = dbmeta.supportsMultipleResultSets();
				} catch (Throwable t) {
				}
			}
		}

		if (!jadozoom) {
			try {
				String dbMetaClassName = dbmeta.getClass().getName();

				// Derby always asks for generated keys. The JRun handle class never does; PostgreSQL
				// (whose driver adds RETURNING * to the statement) asks for an insert only. Any
				// other driver decides through its metadata, and metadata errors leave the
				// setting off.
				if (
					dbMetaClassName.equals("org.apache.derby.impl.jdbc.EmbedDatabaseMetaData")
						|| dbMetaClassName.equals("org.apache.derby.impl.jdbc.EmbedDatabaseMetaData40")
						|| dbMetaClassName.equals("org.apache.derby.client.net.NetDatabaseMetaData")
						|| dbMetaClassName.equals("org.apache.derby.client.net.NetDatabaseMetaData40")) {
					supportsGeneratedKeys = true;
				} else if (con.getClass().getName().equals("jrun.sql.JRunConnectionHandle")) {
					supportsGeneratedKeys = false;
				} else if (dbMetaClassName.toLowerCase().startsWith("org.postgre")) {
					supportsGeneratedKeys = findSqlKeyword(sql.trim()).equalsIgnoreCase("insert");
				} else
					supportsGeneratedKeys = dbmeta.supportsGetGeneratedKeys();
			} catch (Throwable t) {
			}
		}

		// The datasource setting overrides whatever the driver probing decided.
		if (disableAutogenKeys)
			supportsGeneratedKeys = false;

		try {
			int len = (params == null) ? 0 : params.length();

			// Without parameters a plain Statement runs the SQL text; with parameters a
			// PreparedStatement is prepared and ParameterList binds values into it before
			// execution.
			if (len == 0) {
				// no parameters for sql statement so we prepare a standard one

				stmt = con.createStatement();
			} else {
				// parameters exist so we prepare a PreparedStatement object

				if (supportsGeneratedKeys) // supported jdbc driver
				{
					try {
						stmt =
							isOracleThin
								? con.prepareStatement(sql)
								: con.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS);
					} catch (java.lang.AbstractMethodError e) {
						// the driver does not support RETURN_GENERATED_KEYS,
						// so we prepare a regular statement.

						stmt = con.prepareStatement(sql);
					}
				} else
					stmt = con.prepareStatement(sql);
			}

			if (fetch != null)
				try {
					stmt.setFetchSize(fetch.intValue());
				} catch (Throwable ex) {
				}

			if (timeout != null)
				try {
					stmt.setQueryTimeout(timeout.intValue());
				} catch (Throwable ex) {
				}

			// Null rows means no limit is set on the statement.
			if (rows != null)
				try {
					stmt.setMaxRows(rows.intValue());
				} catch (Throwable excep) {
				}

			if (!useBlob && !useClob) {
				try {
					int fieldsize = maxClobSize > maxBlobSize ? maxClobSize : maxBlobSize;

					if (fieldsize < 256)
						fieldsize = 256;

					stmt.setMaxFieldSize(fieldsize);
				} catch (Throwable ex) {
				}
			}

			boolean results = false;

			if (len == 0) {
				if (supportsGeneratedKeys) {
					try {
						results =
							isOracleThin
								? stmt.execute(sql)
								: stmt.execute(sql, PreparedStatement.RETURN_GENERATED_KEYS);
					} catch (java.lang.AbstractMethodError e) {
						// the driver does not support RETURN_GENERATED_KEYS,
						// so we execute the plain statement.

						results = stmt.execute(sql);
					}
				} else
					results = stmt.execute(sql);
			} else {
				params.setStatement(stmt);

				results = ((PreparedStatement) stmt).execute();
			}

			// supportsGeneratedKeys is passed on so getRowSet only asks for generated keys when
			// the statement was created to return them.
			Table curr =
				getRowSet(
					stmt,
					results,
					rset_list,
					rows,
					maxBlobSize,
					maxClobSize,
					useBlob,
					useClob,
					supportsMultipleResults,
					supportsGeneratedKeys);

			return curr;
		} finally {
			try {
				MetricsService ms = ServiceFactory.getMetricsService();
				long end = System.currentTimeMillis();
				ms.updateMetric("DBHits", (int) (end - start));
			} catch (ServiceFactory.ServiceNotAvailableException ignore) {
			}

			if (stmt != null) {
				try {
					// The row limit is reset to 0 before close; a failure doing so is ignored so
					// the close still runs.
					stmt.setMaxRows(0);
				} catch (Throwable excep) {
				}

				try {
					stmt.close();
				} catch (SQLException ex) {
				}
			}
		}
	}

	/**
	 * Internal cache of QueryDetails to cached results. fetch returns null, so a miss yields null
	 * rather than loading anything. Its capacity is set in load from maxcachecount.
	 */
	private LruCache query_cache =
		new LruCache() {
			@Override
			protected Object fetch(Object key) {
				return null;
			}
		};
	/**
	 * Maps QueryDetails.getHashcode2() to the set of QueryDetails stored under that hash, so
	 * removal by SQL text can find every variant in query_cache.
	 */
	private LruCache query_cache2 =
		new LruCache() {
			@Override
			protected Object fetch(Object key) {
				return null;
			}
		};

	/**
	 * Applications not using the internal cache read from a named region through GenericCache when
	 * a region other than QUERY is given. Otherwise they read from the application's default
	 * Ehcache by cache id, upper-cased when it is a String to match setCachedQuery. Returns null
	 * on a miss.
	 */
	public synchronized Object getCachedQuery(QueryDetails key, String cacheRegion) {
		String appName = FusionContext.getCurrent().getApplicationName();
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);

		if (!AppHelper.useInternalQueryCache(appScope)) {
			if (cacheRegion != null && !cacheRegion.equalsIgnoreCase("QUERY")) {
				GenericCache cache = GenericCacheFactory.getCache();
				CacheTO cacheTO = new CacheTO(appName, "QUERY", key.getCacheId(), null, -1, -1, cacheRegion, false, null);

				return (cache.get(cacheTO, true));
			}

			Object argcacheid = key.getCacheId() instanceof String ? ((String) key.getCacheId()).toUpperCase() : key.getCacheId();

			Element element = AppHelper.getDefaultCache(appScope).get(argcacheid);

			if (element != null) {
				return (element.getObjectValue());
			}

			return null;
		} else {
			return query_cache.get(key);
		}
	}

	/**
	 * External storage first records where the entry went in cachedQueryMap. The cacheId argument,
	 * when given, replaces the key's own id.
	 */
	public synchronized void setCachedQuery(
		QueryDetails key,
		CachedQuery value,
		Long cachedWithin,
		boolean eternal,
		String cacheId,
		String cacheRegion) {
		String appName = FusionContext.getCurrent().getApplicationName();
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);

		if (!AppHelper.useInternalQueryCache(appScope)) {
			Object id = (cacheId != null) ? cacheId : key.getCacheId();

			if (cachedQueryMap == null)
				cachedQueryMap = new HashMap<Integer, CacheDetails>();

			CacheDetails details = new CacheDetails();
			details.setApplicationName(appName);
			details.setCacheId(id);
			details.setCacheRegion(cacheRegion);

			cachedQueryMap.put(key.getHashcode2(), details);

			// For a named region, a positive cachedWithin in milliseconds becomes seconds, so
			// 90000 becomes 90, and takes precedence over eternal.
			if (cacheRegion != null && !cacheRegion.equalsIgnoreCase("QUERY")) {
				CacheTO cacheTO = new CacheTO(appName, "QUERY", id, value, -1, -1, cacheRegion, false, null);

				if (cachedWithin != null && cachedWithin > 0)
					cacheTO.setTimetoLive(cachedWithin / 1000);
				else if (eternal)
					cacheTO.eternal = true;

				GenericCache ehcache_cached_query = GenericCacheFactory.getCache();

				// cached within has been handled..

				ehcache_cached_query.put(cacheTO, false);
			} else {
				// In the default cache, eternal takes precedence over cachedWithin. With neither
				// given, the entry copies the cache configuration's eternal flag or its
				// time-to-live and time-to-idle.
				Cache queryCache = AppHelper.getDefaultCache(appScope);

				if (id != null && (id instanceof String)) {
					id = ((String) id).toUpperCase();
				}

				Element element = new Element(id, value);

				if (eternal) {
					element.setEternal(true);
				} else if (cachedWithin != null && cachedWithin > 0L) {
					element.setTimeToLive((int) (cachedWithin / 1000L));
				} else {
					CacheConfiguration config = queryCache.getCacheConfiguration();

					if (config.isEternal()) {
						element.setEternal(true);
					} else {
						element.setTimeToLive((int) (config.getTimeToLiveSeconds()));
						element.setTimeToIdle((int) (config.getTimeToIdleSeconds()));
					}
				}

				queryCache.put(element);
			}
		} else
			saveQueryInInternalCache(key, value);
	}

	/**
	 * Saves or updates the query in the internal query caches.
	 * 
	 * @param key
	 * @param value
	 */
	private void saveQueryInInternalCache(QueryDetails key, CachedQuery value) {
		// The key is also added to the set for its hashcode2, creating the set on first use, and
		// the set is put back so query_cache2 holds the current one.
		query_cache.put(key, value);

		int hash2 = key.getHashcode2();
		Set<QueryDetails> qd = null;

		if (query_cache2.keys().contains(hash2)) {
			qd = (Set<QueryDetails>) query_cache2.get(hash2);
		} else {
			qd = new HashSet<QueryDetails>();
		}

		qd.add(key);
		query_cache2.put(hash2, qd);
	}

	/**
	 * For external storage the region defaults to QUERY, and the cachedQueryMap record is dropped
	 * after the cache removal. For internal storage only query_cache loses the entry.
	 */
	public synchronized void removeCachedQuery(QueryDetails key, String cacheId, String cacheRegion) {
		String appName = FusionContext.getCurrent().getApplicationName();
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);

		if (!AppHelper.useInternalQueryCache(appScope)) {
			GenericCache ehcache_cached_query = GenericCacheFactory.getCache();
			CacheTO cacheTO = new CacheTO();

			if (cacheId != null)
				cacheTO.setId(cacheId);
			else
				cacheTO.setId(key.getCacheId());

			if (cacheRegion == null) // no region given: remove from the default partition
				cacheTO.setKey("QUERY");
			else
				cacheTO.setKey(cacheRegion);

			ehcache_cached_query.remove(cacheTO);

			if (cachedQueryMap != null)
				cachedQueryMap.remove(Integer.valueOf(key.getHashcode2()));
		} else {
			query_cache.remove(key);
		}
	}

	/**
	 * Removes cached entries by SQL text, datasource name and parameter values. It looks them up
	 * by an integer built here, which is the key of cachedQueryMap and query_cache2. Whitespace
	 * runs collapse to one space and case is ignored. The result is 29*(29*hash(dsname)+hash(sql))
	 * plus the sum of non-null parameter hashes, so [1,2] and [2,1] match alike.
	 */
	public synchronized void removeCachedQuery(String sql, String dsname, Array values, String region) {
		sql = sql.replaceAll("\\s+", " ");

		int result = dsname != null ? dsname.toLowerCase().hashCode() : 0;
		result = 29 * result + (sql != null ? sql.toLowerCase().hashCode() : 0);

		int paramhash = 0;

		if (null != values) {
			for (Object o : values) {
				if (o != null) {
					paramhash += o.hashCode();
				}
			}
		}

		result = 29 * result + paramhash;

		String appName = FusionContext.getCurrent().getApplicationName();
		ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);

		if (!AppHelper.useInternalQueryCache(appScope)) {
			// remove from the ehcache
			if (cachedQueryMap != null) {
				CacheDetails details = cachedQueryMap.get(result);

				if (details != null) {
					GenericCache ehcache_cached_query = GenericCacheFactory.getCache();
					CacheTO cacheTO = new CacheTO();

					// The removal is exact, in the caller's region or in QUERY, using the cache id
					// recorded when the entry was stored.
					String regionName = (region != null) ? region : "QUERY";

					cacheTO.exact = true;
					cacheTO.setId(details.getCacheId());
					cacheTO.region = regionName;

					ehcache_cached_query.remove(cacheTO);

					cachedQueryMap.remove(Integer.valueOf(result));
				}
			}
		} else {
			// Every QueryDetails recorded under this hash is removed from query_cache; an unknown
			// hash returns without change.
			Set<QueryDetails> keys = (Set<QueryDetails>) query_cache2.get(result);

			if (null == keys)
				return;

			for (QueryDetails qd : keys) {
				query_cache.remove(qd);
			}
		}
	}

	/**
	 * A null or empty struct does nothing. Otherwise only a JRunConnectionHandle that reports JDBC
	 * 4 support goes on; any other connection throws UnsupportedOperationException. Null values
	 * are dropped and the rest are sent in one setClientInfo call on the physical connection.
	 */
	public void setupClientInfo(Connection c, Struct clientInfo) throws ClientInfoException, UnsupportedOperationException {
		if (clientInfo == null)
			return;

		if (clientInfo.isEmpty())
			return;

		try {
			boolean isjdbc4Supported = false;
			if (c instanceof JRunConnectionHandle) {
				JRunConnectionHandle jrunCHandle = ((JRunConnectionHandle) c);
				c = jrunCHandle.getPhysicalConnection();
				isjdbc4Supported = jrunCHandle.isJDBC4Supported();
			}

			if (isjdbc4Supported == false) {
				throw new UnsupportedOperationException();
			}

			Properties p = new Properties();

			Set<String> clientInfoKeys = clientInfo.keySet();
			if (clientInfoKeys != null && !clientInfoKeys.isEmpty()) {
				for (String key : clientInfoKeys) {
					Object value = clientInfo.get(key);
					if (value != null) {
						p.put(key, value);
					}
				}
				c.setClientInfo(p);
			}
		} catch (UnsupportedOperationException e) {
			throw e;
		} catch (Exception e) {
			throw new ClientInfoException(e);
		}
	}

	/**
	 * Thrown by verifyDatasource, carrying the underlying failure as its cause.
	 */
	public static class ConnectionVerificationFailedException extends ServiceRuntimeException {
		private static final long serialVersionUID = 1L;

		ConnectionVerificationFailedException(Throwable ex) {
			super(ex);
		}
	}

	/**
	 * Purges all cached queries.
	 */
	public synchronized void purgeQueryCache() {
		// purge caches created by this CF
		if (cachedQueryMap != null) {
			// External entries are purged through the recorded details before the map is cleared,
			// since the map is the only record of where they were stored.
			CacheTagHelper.purgeAllQueryCache(cachedQueryMap);
			cachedQueryMap.clear();
		}

		if (query_cache != null)
			query_cache.clear();

		if (query_cache2 != null)
			query_cache2.clear();
	}

	/**
	 * Lists cached query objects from both storage kinds. External ids whose entry is gone, or
	 * whose region no longer exists, are collected and removed after the loop, since removing
	 * while iterating the HashMap key set would fail. Ids that throw other exceptions are skipped
	 * and kept.
	 */
	public synchronized List getCachedQueries() {
		List queryList = new ArrayList();

		if (cachedQueryMap != null) {
			Iterator<Integer> itr = cachedQueryMap.keySet().iterator();

			Integer id;
			List<Integer> queriesToBeCleared = null;
			while (itr.hasNext()) {
				id = itr.next();

				try {
					
					Object query = null;
					CacheDetails details = cachedQueryMap.get(id);
					if (details != null) {
						query = getObjectWithCacheDetails(details);
						if (query != null) {
							queryList.add(query);
						} else {
							if (queriesToBeCleared == null) {
								queriesToBeCleared = new ArrayList();
							}

							queriesToBeCleared.add(id);
						}
					}
				} catch (CacheExceptions.CacheNotFoundException cnf) {
					// even if region cannot be found remove query
					// from map

					if (queriesToBeCleared == null) {
						queriesToBeCleared = new ArrayList();
					}

					queriesToBeCleared.add(id);
				} catch (Exception e) {
					continue;
				}
			}

			if (queriesToBeCleared != null) {
				for (Integer key : queriesToBeCleared) {
					cachedQueryMap.remove(key);
				}
			}
		}

		// Internal entries are found through the hash sets, and keys that query_cache has already
		// evicted are skipped.
		if (query_cache2 != null) {
			List cacheKeys = query_cache2.keys();

			if (cacheKeys != null) {
				Iterator itr = cacheKeys.iterator();

				Set<QueryDetails> keys = null;
				while (itr.hasNext()) {
					keys = (Set<QueryDetails>) query_cache2.get(itr.next());

					for (QueryDetails qd : keys) {
						Object query = query_cache.get(qd);

						if (query != null) {
							queryList.add(query);
						}
					}
				}
			}
		}

		return queryList;
	}

	/**
	 * Uses the cache manager registered for the entry's application, falling back to the
	 * server-wide cache when the name is null, empty or unregistered. The lookup is quiet. Returns
	 * null when no manager exists.
	 */
	private Object getObjectWithCacheDetails(CacheDetails details) {
		GenericCache cacheMgr = null;
		Map<String, GenericCache> cacheMgrMap = GenericCacheFactory.getCacheManagerMap();

		if ((details.getApplicationName() != null) && (details.getApplicationName().equals("") == false) && (cacheMgrMap != null))
			cacheMgr = cacheMgrMap.get(details.getApplicationName());

		if (cacheMgr == null) {
			cacheMgr = GenericCacheFactory.getServerWideCache();
		}

		if (cacheMgr != null) {
			CacheTO xObj = new CacheTO();
			xObj.setId(details.getCacheId());

			xObj.setKey(details.getCacheRegion());
			xObj.setObjecttype("QUERY");
			xObj.setAppname(details.getApplicationName());
			xObj.getQuiet = true;

			return (cacheMgr.get(xObj, true));
		}

		return null;
	}

	/**
	 * Built once on first call, without locking. For each section, the keys, types and formats are
	 * parallel comma-separated lists matched by position: the eleventh default key, pooling, pairs
	 * with the eleventh type, Boolean, and the eleventh formatter. Adding a key means adding an
	 * entry at the same place in all three lists.
	 */
	public Map getResourceBundle() {
		if (rb == null) {
			rb = new HashMap();
			rb.put("defaults.keys", "create,storedproc,insert,delete,select,update,drop,alter,grant,revoke,"
							+ "pooling,disable,timeout,interval,login_timeout,buffer,blob_buffer,disable_clob,"
							+ "disable_blob,usespylog,spylogfile,supportlinks, validationquery,"
							+ "disable_autogenkeys,validateConnection,clientinfo");

			rb.put("defaults.types", "java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,"
					+ "java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,"
					+ "java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,"
					+ "java.lang.Boolean,java.lang.Number,java.lang.Number,java.lang.Number,"
					+ "java.lang.Number,java.lang.Number,java.lang.Boolean,java.lang.Boolean,"
					+ "java.lang.Boolean,java.lang.String,java.lang.Boolean,java.lang.String,"
					+ "java.lang.Boolean,java.lang.Boolean,coldfusion.server.ConfigMap");

			rb.put("defaults.formats", "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,"
					+ "coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.MapFormatter");

			rb.put("driver.keys", "name,vendor,class,url,handler,port,host");

			rb.put("driver.types", "java.lang.String,java.lang.String,java.lang.String,java.lang.String,"
					+ "java.lang.String,java.lang.String,java.lang.String");

			rb.put("driver.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,"
					+ "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,"
					+ "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,"
					+ "coldfusion.server.StringFormatter");

			rb.put("datasource.keys", "type,jndiDir,ISJ2EE,valid,urlmap,name,driver,description,class,url,username,password," +
							"create,storedproc,insert,delete,select,update,drop,alter,grant,revoke," +
							"disable,pooling,timeout,interval,login_timeout,buffer,blob_buffer,disable_clob," +
							"disable_blob,usespylog,spylogfile,supportlinks,validationquery,disable_autogenkeys," +
							"validateConnection,clientinfo");

			rb.put("datasource.types", "java.lang.String,java.lang.String,java.lang.Boolean,java.lang.Boolean,"
					+ "coldfusion.server.ConfigMap,java.lang.String,java.lang.String,java.lang.String,java.lang.String,"
					+ "java.lang.String,java.lang.String,java.lang.String,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,"
					+ "java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,"
					+ "java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.Number,java.lang.Number,java.lang.Number,"
					+ "java.lang.Number,java.lang.Number,java.lang.Boolean,java.lang.Boolean,java.lang.Boolean,java.lang.String,"
					+ "java.lang.Boolean,java.lang.String,java.lang.Boolean,java.lang.Boolean,coldfusion.server.ConfigMap");

			rb.put("datasource.formats", "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,coldfusion.server.MapFormatter,"
					+ "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,"
					+ "coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,coldfusion.server.StringFormatter,"
					+ "coldfusion.server.StringFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.NumberFormatter,"
					+ "coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,"
					+ "coldfusion.server.NumberFormatter,coldfusion.server.NumberFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.StringFormatter,"
					+ "coldfusion.server.BooleanFormatter,coldfusion.server.BooleanFormatter,"
					+ "coldfusion.server.MapFormatter");

			// The drivers and datasources sections have no fixed keys. Their ".value" entry names
			// the section describing each nested entry, matching the "datasource" name given to
			// each datasource ConfigMap in load and store.
			rb.put("drivers.keys", "");
			rb.put("drivers.types", "coldfusion.server.ConfigMap");
			rb.put("drivers.formats", "coldfusion.server.MapFormatter");

			rb.put("drivers.value", "driver");

			rb.put("datasources.keys", "");
			rb.put("datasources.types", "coldfusion.server.ConfigMap");
			rb.put("datasources.formats", "coldfusion.server.MapFormatter");

			rb.put("datasources.value", "datasource");

			rb.put("maxcachecount.keys", "maxcachecount");
			rb.put("maxcachecount.types", "java.lang.Number");
			rb.put("maxcachecount.formats", "coldfusion.server.NumberFormatter");
		}

		return rb;
	}

	/**
	 * Returns null until an Executive has been constructed.
	 */
	static Executive getInstance() {
		return instance;
	}

	/**
	 * Only a non-empty String from PasswordUtils changes the seed. The first seed is simply
	 * stored; each later change re-encrypts the stored passwords from the previous seed to the new
	 * one.
	 */
	public void update(Observable o, Object arg) {
		String oldSeed = seed;

		// update the seed value after update
		if (o instanceof PasswordUtils && arg != null && arg instanceof String) {
			String seedVal = (String) arg;
			if (seedVal != null && seedVal.length() > 0) {
				seed = seedVal;

				if (oldSeed != null) {
					reEncryptPassword(oldSeed);
				}
			}
		}
	}

	/**
	 * Requires admin authentication. It rewrites each password in the live datasource maps and
	 * re-registers a definition carrying the new seed. Only datasourcefile is rewritten. A
	 * password that fails to convert is logged and keeps its old value, but its datasource is
	 * still re-registered.
	 */
	private void reEncryptPassword(String oldSeed) {
		SecurityService security = ServiceFactory.getSecurityService();
		security.authenticateAdmin();

		Vector vDatasources = new Vector();

		synchronized (datasources) {
			ConfigMap copy = new ConfigMap(this, "datasources");

			Iterator i = datasources.keySet().iterator();
			while (i.hasNext()) {
				String dsn = null;
				try {
					dsn = (String) i.next();

					ConfigMap ds = (ConfigMap) datasources.get(dsn);

					try {
						String oldPass = (String) ds.get("password");
						ds.put("password", PasswordUtils.reEncryptWithNewSeed(oldPass, oldSeed, seed));
					} catch (Exception e) {
						CFLogs.SERVER_LOG.error(e);
					}

					ConfigMap clon = new ConfigMap(this, "datasource");
					clon.putAll(ds);
					copy.put(dsn, clon);

					// update the cached entry with new password
					DataSourceDef def = new DataSourceDef(clon);
					def.setSeed(seed);
					DataSourceFactory.getInstance().setDataSource(dsn, def);
				} catch (Exception se) {
					CFLogs.SERVER_LOG.warn("Datasource Exception in Encryption with new Seed: " + dsn, se);
				}
			}
			vDatasources.addElement(copy);
		}

		vDatasources.addElement(max_cache);
		serialize(vDatasources, datasourcefile);
	}

	/**
	 * Before update() has run, the seed comes straight from PasswordUtils without being stored
	 * here.
	 */
	String getSeed() {
		if (null != seed)
			return seed;

		return PasswordUtils.getInstance().getSeedValue();
	}

	/**
	 * Requires admin authentication, then rewrites the "password" entry of the given map in place
	 * and returns the same map; null comes back as null. For versions PasswordUtils.isAESS
	 * rejects, a null or empty old seed is replaced by OLDSEEDVAL. A conversion failure is logged
	 * and the old password is kept.
	 */
	public Map reEncryptPasswordForMigration(Map ds, String oldSeed, String oldAlgoValue, int majorVersion,
			int minorVersion) {
		SecurityService security = ServiceFactory.getSecurityService();
		security.authenticateAdmin();

		if (!PasswordUtils.isAESS(majorVersion, minorVersion) && (oldSeed == null || (oldSeed != null && oldSeed.length() == 0)))
			oldSeed = OLDSEEDVAL;

		if (ds != null) {
			try {
				String oldPass = (String) ds.get("password");
				ds.put("password", PasswordUtils.reEncryptWithNewSeed(oldPass, oldSeed, seed, oldAlgoValue, majorVersion, minorVersion));
			} catch (Exception se) {
				CFLogs.SERVER_LOG.error("Datasource Exception in Encryption with new Seed: " + ds.get("name"), se);
			}
		}

		return ds;
	}

	/**
	 * Wraps any failure other than UnsupportedOperationException raised while setupClientInfo
	 * applies client info.
	 */
	public class ClientInfoException extends DatabaseException {
		private static final long serialVersionUID = 1L;

		public ClientInfoException(Throwable ex) {
			super(ex);
		}
	}

	/**
	 * Carries the affected datasource name in the public dsn field.
	 */
	public class DataSourceAccessDeniedException extends ApplicationException {
		private static final long serialVersionUID = 1L;

		public String dsn;

		public DataSourceAccessDeniedException(String dsn) {
			this.dsn = dsn;
		}
	}

}
