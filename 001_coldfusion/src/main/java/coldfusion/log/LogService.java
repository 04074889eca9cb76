/*
 * Sets up and runs the server's log4j-based logging. load deserializes a settings ConfigMap and a
 * list of disabled log file names, and it must run before start, because start, the getters and
 * stopDisabledLogs all read those two fields. start attaches rolling file appenders to a fixed set
 * of built-in loggers, and user and archive loggers get theirs on first request. Most setters
 * write the whole configuration back through store at once. Appenders are indexed by canonical
 * file path in _fileAppenders, so rollLog and deleteLog can find them. Built-in loggers are
 * indexed by lower-case file name in _fileNameVsLogger, which enableLogging and disableLogging
 * use.
 */
package coldfusion.log;

import coldfusion.log.console.ConsoleAppender;
import coldfusion.org.apache.log4j.Appender;
import coldfusion.org.apache.log4j.AsyncAppender;
import coldfusion.org.apache.log4j.BasicConfigurator;
import coldfusion.org.apache.log4j.Level;
import coldfusion.org.apache.log4j.RollingFileAppender;
import coldfusion.org.apache.log4j.net.SyslogAppender;
import coldfusion.runtime.NeoException;
import coldfusion.server.ConfigMap;
import coldfusion.server.LoggingService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceRuntimeException;
import coldfusion.server.SystemInfo;
import coldfusion.util.Utils;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Layout;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class LogService extends ServiceBase implements LoggingService {
	public static final long DEFAULT_MAX_FILE_SIZE = 10000000;
	public static final int DEFAULT_MAX_FILE_BACKUP = 10;
	// "severity","thread","date","time","application","message"
	public static final String CF5_PATTERN = "\"%p\",\"%t\",%d{\"MM/dd/yy\",\"HH:mm:ss\"},%a,\"%m%x\"%n";
	public static final String DEFAULT_PATTERN = "\"%p\",\"%t\",%d{\"MM/dd/yy\",\"HH:mm:ss\"},%a,\"%m%x\"%n";
	public static final String PRIORITY_FATAL = "Fatal";
	public static final String PRIORITY_ERROR = "Error";
	public static final String PRIORITY_WARN = "Warning";
	public static final String PRIORITY_INFO = "Information";
	public static final String PRIORITY_DEBUG = "Debug";

	/**
	 * Keys are lower-cased so toLog4JLevel can match any casing, for example "WARNING" becomes
	 * "warning" and maps to Level.WARN.
	 */
	static private Map levelTable = new HashMap();
	static {
		levelTable.put(PRIORITY_FATAL.toLowerCase(), Level.FATAL);
		levelTable.put(PRIORITY_ERROR.toLowerCase(), Level.ERROR);
		levelTable.put(PRIORITY_WARN.toLowerCase(), Level.WARN);
		levelTable.put(PRIORITY_INFO.toLowerCase(), Level.INFO);
		levelTable.put(PRIORITY_DEBUG.toLowerCase(), Level.DEBUG);
	}

	private String _logDirectoryPath;
	private ConsoleAppender _console;
	private boolean _hasStarted = false;
	private URL _logConfig;
	/**
	 * Keyed by lower-case log name. getUserLog and getArchiveLog never modify these maps in place;
	 * they copy, insert and swap in the new map, so the lookup done outside the lock never reads a
	 * map that is being changed.
	 */
	private Map _userLogs = new HashMap();
	private Map _archiveLogs = new HashMap();
	private File _configFile;

	/**
	 * _fileAppenders is keyed by the canonical path returned by resolveLogFilePath.
	 * _fileNameVsLogger is keyed by bare lower-case names such as "mail.log" and holds only the
	 * built-in loggers registered in loadLoggers.
	 */
	private HashMap _fileAppenders = new HashMap();
	private HashMap _fileNameVsLogger = new HashMap();

	private ConfigMap _settings;
	/**
	 * Lower-case file names of built-in logs whose output is switched off; it is persisted as
	 * element 0 of the serialized Vector.
	 */
	private List<String> disabledForLogging;

	/**
	 * Looked up by isSystemLog after lower-casing, so "Server.LOG" counts as a system log.
	 */
	private static HashSet systemLogs = new HashSet();

	static {
		systemLogs.add("application.log");
		systemLogs.add("exception.log");
		systemLogs.add("server.log");
		systemLogs.add("audit.log");
		systemLogs.add("restservice.log");
		systemLogs.add("esapiconfig.log");
		systemLogs.add("axis2.log");
		systemLogs.add("hibernatesql.log");
		systemLogs.add("migration.log");
		systemLogs.add("coldfusion-out.log");
		systemLogs.add("coldfusion-error.log");
	}

	public LogService() {

	}

	/**
	 * The config file is both the target of load and store and the directory in which start looks
	 * for log4j.properties.
	 */
	public LogService(File f, String logDir) {
		_configFile = f;

		_logDirectoryPath = logDir;

		setWatchFile(_configFile);
	}

	public void start() throws ServiceException {
		super.start();

		try {

			// Resets the hierarchy so a restart does not attach a second file appender to every
			// logger.
			BasicConfigurator.resetConfiguration();

			if (_logConfig != null) {
			}

			if (isConsoleVisible())
				showConsole();

			// Must come before loadLoggers, because every appender opens its file in this
			// directory; a directory that cannot be created aborts start with
			// InvalidLogDirectoryException.
			createLogsDir();

			loadLoggers();
			// Runs after loadLoggers because it looks up loggers that loadLoggers registers. A
			// stale name in the disabled list makes start fail.
			stopDisabledLogs();
			this._hasStarted = true;

			_settings.setConfigMapListener(this);

			org.apache.log4j.Logger axisLogger = org.apache.log4j.Logger.getLogger("org.apache.axis");
			org.apache.log4j.Logger webSocketExceptionLogger = org.apache.log4j.Logger
					.getLogger("coldfusion.tagext.net.websocket");
			// A log4j.properties file next to the config file configures the separate
			// org.apache.log4j hierarchy and is re-read every 300000 ms (five minutes). Without
			// it, the Axis and websocket loggers each get their own console appender. Additivity
			// is turned off so those events are not also passed to parent appenders.
			File log4jconfig = new File(_configFile.getParent(), "log4j.properties");
			if (log4jconfig.exists()) {
				PropertyConfigurator.configureAndWatch(log4jconfig.getAbsolutePath(), 60000 * 5);
			} else {
				axisLogger.setAdditivity(false);
				axisLogger.setLevel(org.apache.log4j.Level.WARN);
				Layout layout = new PatternLayout("%d [%t] AXIS %-5p %c - %m%n");
				org.apache.log4j.ConsoleAppender ca = new org.apache.log4j.ConsoleAppender(layout);
				axisLogger.addAppender(ca);

				webSocketExceptionLogger.setAdditivity(false);
				webSocketExceptionLogger.setLevel(org.apache.log4j.Level.ERROR);
				Layout WSlayout = new PatternLayout("%d [%t] WebSocket %-5p %c - %m%n");
				org.apache.log4j.ConsoleAppender ws_ca = new org.apache.log4j.ConsoleAppender(WSlayout);
				webSocketExceptionLogger.addAppender(ws_ca);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The server log is written only when a logger named coldfusion.server exists, since
			// start may fail before any loggers are set up.
			if (Logger.isLogger("coldfusion.server")) {
				CFLogs.SERVER_LOG.fatal(e);
			}
			throw new ServiceException(e);
		}
	}

	@SuppressWarnings("unchecked")
	public void load() throws ServiceException {
		try {
			// The file holds a two-element Vector: index 0 is the disabled list and index 1 is the
			// settings. store writes the same order, so the two must stay in step.
			Vector v = (Vector) deserialize(_configFile);
			disabledForLogging = (List) v.elementAt(0);
			_settings = (ConfigMap) v.elementAt(1);
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new ServiceException(ex);
		}
	}

	public void store() throws ServiceException {
		Vector v = new Vector();
		v.addElement(disabledForLogging);
		v.addElement(_settings);
		serialize(v, _configFile);
	}

	/**
	 * Goes through all the loggers created. For each file as specified in
	 * disabledForLogging they are set to non-loggable. This happens at startup
	 * or service restart.
	 * 
	 */
	private void stopDisabledLogs() {
		for (String s : disabledForLogging) {
			Logger l = (Logger) _fileNameVsLogger.get(s.toLowerCase());
			if (l == null) {
				// Any name without a registered built-in logger stops start with
				// InvalidLogFileException.
				throw new InvalidLogFileException(s);
			}
			l.setLoggingEnabled(false);
		}
	}

	public void setSettings(Map settings) {
		// Merges without calling store, so these values reach disk only on the next store
		// triggered by another setter.
		_settings.putAll(settings);
	}

	public Map getSettings() {
		return _settings;
	}

	public String getLogDirectory() {
		String logDirectory = (String) _settings.get("logDirectory");
		if (logDirectory == null) {
			logDirectory = _logDirectoryPath;
		} else if (logDirectory.contains("#")) {
			// A configured directory containing "#" is resolved by Utils.getResolvedPath against
			// the parent of the default log directory; any other value is returned as stored.
			logDirectory = Utils.getResolvedPath(logDirectory, (new File(_logDirectoryPath)).getParent());
		}
		return logDirectory;
	}

	public void setLogDirectory(String path) {
		// The resolved form is what gets stored. Appenders that already exist keep their old file
		// paths; only appenders created afterwards use the new directory.
		String logDirectoryPath = Utils.getResolvedPath(path, (new File(_logDirectoryPath)).getParent());
		_logDirectoryPath = logDirectoryPath;
		_settings.put("logDirectory", logDirectoryPath);
		createLogsDir();
		try {
			this.store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	public synchronized void setConsoleVisible(boolean b) {
		boolean consoleVisible = b;
		_settings.put("consoleVisible", consoleVisible ? Boolean.TRUE : Boolean.FALSE);
		// Before start this only records the flag, and start reads it to decide whether to show
		// the console.
		if (_hasStarted) {
			if (consoleVisible)
				showConsole();
			else
				hideConsole();
		}

		try {
			this.store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	public boolean isConsoleVisible() {
		// Parsing through toString accepts either a Boolean or a string. Only "true" in any casing
		// gives true, and a missing key throws NullPointerException.
		return new Boolean(_settings.get("consoleVisible").toString()).booleanValue();
	}

	public void setXMLConfiguration(URL config) {
		_logConfig = config;
	}

	public boolean isOsLoggingEnabled() {
		return new Boolean(_settings.get("enableOSLogging").toString()).booleanValue();
	}

	public void setOsLoggingEnabled(boolean b) {
		_settings.put("enableOSLogging", b ? Boolean.TRUE : Boolean.FALSE);
		try {
			this.store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	public int getMaxFileSize() {
		// The setting is stored in bytes and divided by 1000, not 1024, so 10000000 bytes reads as
		// 10000 KB. Going through Double accepts values stored as "1.0E7" too.
		return (int) new Double(_settings.get("maxFileSize").toString()).longValue() / 1000;
	}

	public void setMaxFileSize(int kbyteCount) {
		// This is the inverse of getMaxFileSize: 5000 KB is stored as 5000000 bytes.
		int maxFileSize = kbyteCount * 1000;
		_settings.put("maxFileSize", new Long(maxFileSize));
		try {
			this.store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	public int getMaxFileBackup() {
		// Parsing through Float accepts both "10" and "10.0".
		return new Float(_settings.get("maxFileBackup").toString()).intValue();
	}

	public void setMaxFileBackup(int count) {
		_settings.put("maxFileBackup", new Integer(count));
		try {
			this.store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	public String getPriority() {
		return (String) _settings.get("priority");
	}

	public void setPriority(String priority) {
		// validates the priority, throws UnknownPriorityException if unknown
		toLog4JLevel(priority);
		// The name is stored with its original casing. The root level is set from it only in
		// loadLoggers, so a change takes effect on the next start.
		_settings.put("priority", priority);
		try {
			this.store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	public String getPattern() {
		return (String) _settings.get("pattern");
	}

	public String getConsolePattern() {
		String consolePattern = (String) _settings.get("consolePattern");
		if (consolePattern == null) {
			// On first use the default pattern is written into the settings and persisted, so
			// later calls find it.
			consolePattern = "%d{MMM d, yyyy HH:mm:ss} %p [%t] - %m%n";
			_settings.put("consolePattern", consolePattern);
			try {
				this.store();
			} catch (ServiceException ex) {
				throw new ServiceRuntimeException(ex);
			}
		}
		return consolePattern;
	}

	public void setPattern(String p) {
		_settings.put("pattern", p);
		try {
			this.store();
		} catch (ServiceException ex) {
			throw new ServiceRuntimeException(ex);
		}
	}

	/**
	 * Double-checked lookup: the first read happens without the lock and is repeated inside it, so
	 * two threads never both create an appender for the same name. The map key is lower-cased, but
	 * the logger name "coldfusion.user." + fileName and the file fileName + ".log" keep their
	 * casing.
	 */
	public Logger getUserLog(String fileName) {
		Logger l = (Logger) _userLogs.get(fileName.toLowerCase());
		if (l == null) {
			synchronized (this) {
				l = (Logger) _userLogs.get(fileName.toLowerCase());
				if (l == null) {
					l = getLogger("coldfusion.user." + fileName);
					try {
						createFileAppender(l.getWrappedLogger(), fileName + ".log");
						Map logs = new HashMap(_userLogs);
						logs.put(fileName.toLowerCase(), l);
						// If createFileAppender throws, the logger is still returned but not
						// cached, so the next call tries again to attach a file.
						_userLogs = logs;
					} catch (Throwable th) { // nothin' we can really do, put it
												// in the server log
						CFLogs.SERVER_LOG.error(th);
					}
				}
			}
		}

		return l;
	}

	public Logger getArchiveLog(String fileName) {
		Logger l = (Logger) _archiveLogs.get(fileName.toLowerCase());
		if (l == null) {
			synchronized (this) {
				l = (Logger) _archiveLogs.get(fileName.toLowerCase());
				if (l == null) {
					l = getLogger("coldfusion.car." + fileName);
					try {
						// Archive logs open with append false, so the file is truncated when its
						// appender is first created.
						createFileAppender(l.getWrappedLogger(), fileName + ".log", false, false);
						Map logs = new HashMap(_archiveLogs);
						logs.put(fileName.toLowerCase(), l);
						_archiveLogs = logs;
					} catch (Throwable th) { // nothin' we can really do, put it
												// in the server log
						CFLogs.SERVER_LOG.error(th);
					}
				} else {
					// Any later request for an existing archive log rolls its file over, so each
					// request after the first begins writing into a fresh file.
					rollOverForArchive(l);
				}
			}
		} else {
			rollOverForArchive(l);
		}

		return l;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private void rollOverForArchive(Logger l) {
		Enumeration appenders = l.getWrappedLogger().getAllAppenders();
		while (appenders.hasMoreElements()) {
			Appender appender = (Appender) appenders.nextElement();
			if (appender instanceof RollingFileAppender) {
				((RollingFileAppender) appender).rollOver();
				// Only the first RollingFileAppender found is rolled.
				break;
			}
		}
	}

	public void rollLogs() {
		// Rolls every registered appender, including user and archive logs created so far.
		Iterator it = _fileAppenders.keySet().iterator();
		while (it.hasNext()) {
			String name = (String) it.next();
			RollingFileAppender a = (RollingFileAppender) _fileAppenders.get(name);
			a.rollOver();
		}
	}

	/**
	 * A file with a registered appender is deleted through that appender. An unregistered file is
	 * deleted only when its canonical path lies inside the (canonical) log directory; anything else
	 * is silently ignored.
	 */
	public void deleteLog(String logPath) throws IOException {
		File f = new File(logPath);
		String path = Utils.getCanonicalPath(f);
		String dirPath = Utils.getCanonicalPath(new File(getLogDirectory(), "."));
		// The separator is appended so a sibling directory does not pass as inside: with dirPath
		// "/logs", the path "/logs2/a.log" fails the test against "/logs/".
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		// Lookup succeeds only because appender keys are canonical paths, the same form as path.
		CFFileAppender a = (CFFileAppender) _fileAppenders.get(path);
		if (a != null) {
			a.delete();
		} else if (path.startsWith(prefix)) {
			if (!f.delete()) {
				throw new FileDeleteFailedException(logPath);
			}
		}
	}

	public void enableLogging(String fileName) throws ServiceException {
		fileName = fileName.toLowerCase();
		Logger l = (Logger) _fileNameVsLogger.get(fileName);
		if (l == null) {
			throw new InvalidLogFileException(fileName);
		}
		l.setLoggingEnabled(true);
		// The change is persisted at once through store. Only built-in log names are accepted; any
		// other name throws before anything changes.
		disabledForLogging.remove(fileName);
		this.store();
	}

	public void disableLogging(String fileName) throws ServiceException {
		fileName = fileName.toLowerCase();
		Logger l = (Logger) _fileNameVsLogger.get(fileName);
		if (l == null) {
			throw new InvalidLogFileException(fileName);
		}
		l.setLoggingEnabled(false);
		disabledForLogging.add(fileName);
		this.store();

	}

	public boolean isLoggingEnable(String fileName) {
		Logger l = (Logger) _fileNameVsLogger.get(fileName.toLowerCase());
		if (l == null) {
			// Names with no built-in logger, such as user logs, are always reported as enabled.
			return true;
		}
		return l.isLoggingEnabled();
	}

	public static boolean isSystemLog(String fileName) {
		return systemLogs.contains(fileName.toLowerCase());
	}

	public void rollLog(String logPath) {
		File f = new File(logPath);
		String path = Utils.getCanonicalPath(f);
		CFFileAppender a = (CFFileAppender) _fileAppenders.get(path);
		if (a == null) {
			// If no appender exists yet, the file is treated as a user log: "/logs/orders.log"
			// becomes "orders" and getUserLog creates it. The lookup is retried afterwards, and it
			// still fails for files outside the log directory or not ending in ".log", which
			// throws IllegalStateException.
			String logName = f.getName();
			if (logName.endsWith(".log")) {
				logName = logName.substring(0, logName.length() - 4);
			}
			getUserLog(logName);
			a = (CFFileAppender) _fileAppenders.get(path);
			if (a == null) {
				throw new IllegalStateException("unable to roll log: " + path);
			}
		}
		a.rollOver();
	}

	private void createLogsDir() {
		String logsDir = getLogDirectory();
		File f = new File(logsDir);
		if (!f.exists()) {
			// The result of mkdirs is ignored; the check below catches both a failed creation and
			// a plain file at that path.
			f.mkdirs();
		}
		if (!f.exists() || !f.isDirectory()) {
			throw new InvalidLogDirectoryException(logsDir);
		}
	}

	@SuppressWarnings("unchecked")
	private void loadLoggers() {
		Appender apnd;

		coldfusion.org.apache.log4j.Logger rootLog4jLogger = coldfusion.org.apache.log4j.Logger.getRootLogger();
		// An unknown priority throws UnknownPriorityException here and aborts start.
		rootLog4jLogger.setLevel(toLog4JLevel(getPriority()));

		createFileAppender(CFLogs.APPLICATION_LOG.getWrappedLogger(), "application.log");
		_fileNameVsLogger.put("application.log", CFLogs.APPLICATION_LOG);

		createFileAppender(CFLogs.CAR_LOG.getWrappedLogger(), "car.log");
		_fileNameVsLogger.put("car.log", CFLogs.CAR_LOG);

		createFileAppender(CFLogs.CUSTOMTAG_LOG.getWrappedLogger(), "customtag.log");
		_fileNameVsLogger.put("customtag.log", CFLogs.CUSTOMTAG_LOG);

		createFileAppender(CFLogs.MAIL_LOG.getWrappedLogger(), "mail.log");
		_fileNameVsLogger.put("mail.log", CFLogs.MAIL_LOG);

		createFileAppender(CFLogs.MAILSENT_LOG.getWrappedLogger(), "mailsent.log");
		_fileNameVsLogger.put("mailsent.log", CFLogs.MAILSENT_LOG);

		createFileAppender(CFLogs.RDS_LOG.getWrappedLogger(), "rds.log");
		_fileNameVsLogger.put("rds.log", CFLogs.RDS_LOG);

		createFileAppender(CFLogs.REMOTE_LOG.getWrappedLogger(), "remote.log");
		_fileNameVsLogger.put("remote.log", CFLogs.REMOTE_LOG);

		createFileAppender(CFLogs.SCHEDULER_LOG.getWrappedLogger(), "scheduler.log");
		_fileNameVsLogger.put("scheduler.log", CFLogs.SCHEDULER_LOG);

		createFileAppender(CFLogs.SERVER_LOG.getWrappedLogger(), "server.log");
		_fileNameVsLogger.put("server.log", CFLogs.SERVER_LOG);

		createFileAppender(CFLogs.WEBSERVER_LOG.getWrappedLogger(), "webserver.log");
		_fileNameVsLogger.put("webserver.log", CFLogs.WEBSERVER_LOG);

		createFileAppender(CFLogs.FLASH_LOG.getWrappedLogger(), "flash.log");
		_fileNameVsLogger.put("flash.log", CFLogs.FLASH_LOG);

		createFileAppender(CFLogs.EVENT_LOG.getWrappedLogger(), "eventgateway.log");
		_fileNameVsLogger.put("eventgateway.log", CFLogs.EVENT_LOG);

		createFileAppender(CFLogs.MONITOR_LOG.getWrappedLogger(), "monitor.log");
		_fileNameVsLogger.put("monitor.log", CFLogs.MONITOR_LOG);

		createFileAppender(CFLogs.PRINT_LOG.getWrappedLogger(), "print.log");
		_fileNameVsLogger.put("print.log", CFLogs.PRINT_LOG);

		createFileAppender(CFLogs.DOTNET_LOG.getWrappedLogger(), "dotnet.log");
		_fileNameVsLogger.put("dotnet.log", CFLogs.DOTNET_LOG);

		createFileAppender(CFLogs.REPORT_LOG.getWrappedLogger(), "reporting.log");
		_fileNameVsLogger.put("reporting.log", CFLogs.REPORT_LOG);

		createFileAppender(CFLogs.PORTLET_LOG.getWrappedLogger(), "cfportlet.log");
		_fileNameVsLogger.put("cfportlet.log", CFLogs.PORTLET_LOG);

		createFileAppender(CFLogs.DERBY_LOG.getWrappedLogger(), "derby.log");
		_fileNameVsLogger.put("derby.log", CFLogs.DERBY_LOG);

		createFileAppender(CFLogs.HTTP_LOG.getWrappedLogger(), "http.log");
		_fileNameVsLogger.put("http.log", CFLogs.HTTP_LOG);

		createFileAppender(CFLogs.WEBSERVICE_LOG.getWrappedLogger(), "webservice.log");
		_fileNameVsLogger.put("webservice.log", CFLogs.WEBSERVICE_LOG);

		createFileAppender(CFLogs.FTP_LOG.getWrappedLogger(), "ftp.log");
		_fileNameVsLogger.put("ftp.log", CFLogs.FTP_LOG);

		createFileAppender(CFLogs.FEED_LOG.getWrappedLogger(), "feed.log");
		_fileNameVsLogger.put("feed.log", CFLogs.FEED_LOG);

		createFileAppender(CFLogs.ESAPI_LOG.getWrappedLogger(), "esapi.log");
		_fileNameVsLogger.put("esapi.log", CFLogs.ESAPI_LOG);

		createFileAppender(CFLogs.RESTSERVICE_LOG.getWrappedLogger(), "restservice.log");
		_fileNameVsLogger.put("restservice.log", CFLogs.RESTSERVICE_LOG);

		createFileAppender(CFLogs.WEBSOCKET_LOG.getWrappedLogger(), "websocket.log");
		_fileNameVsLogger.put("websocket.log", CFLogs.WEBSOCKET_LOG);

		createFileAppender(CFLogs.WEBSOCKETPROXY_LOG.getWrappedLogger(), "websocketproxy.log");
		_fileNameVsLogger.put("websocketproxy.log", CFLogs.WEBSOCKETPROXY_LOG);

		createFileAppender(CFLogs.SECURITY_LOG.getWrappedLogger(), "security.log");
		_fileNameVsLogger.put("security.log", CFLogs.SECURITY_LOG);

		createFileAppender(CFLogs.METRICS_LOG.getWrappedLogger(), "metrics.log");
		_fileNameVsLogger.put("metrics.log", CFLogs.METRICS_LOG);

		createFileAppender(CFLogs.PDFA2_ARCHIVE_LOG.getWrappedLogger(), "pdfarchive.log");
		_fileNameVsLogger.put("pdfarchive.log", CFLogs.PDFA2_ARCHIVE_LOG);

		// exception.log hangs off the root logger with logExceptions true, so it records only
		// events that carry a throwable. It is not put in _fileNameVsLogger, so it cannot be
		// enabled or disabled by name.
		createFileAppender(rootLog4jLogger, "exception.log", true);

		// Any log4j ConsoleAppender already on the root logger is switched to the console pattern,
		// while the file appenders keep the file pattern.
		Enumeration appendersEnum = rootLog4jLogger.getAllAppenders();
		CFPatternLayout consoleLayout = new CFPatternLayout(getConsolePattern());
		while (appendersEnum.hasMoreElements()) {
			apnd = (Appender) appendersEnum.nextElement();
			if (apnd instanceof coldfusion.org.apache.log4j.ConsoleAppender) {
				apnd.setLayout(consoleLayout);
			}
		}

		if (isOsLoggingEnabled()) {
			Appender osAppender = createOsAppender();
			// createOsAppender returns null on Windows, so no OS appender is added there.
			if (osAppender != null)
				rootLog4jLogger.addAppender(osAppender);
		}
	}

	private CFFileAppender createFileAppender(coldfusion.org.apache.log4j.Logger logger, String fileName) {
		return createFileAppender(logger, fileName, false);
	}

	private CFFileAppender createFileAppender(coldfusion.org.apache.log4j.Logger logger, String fileName,
			boolean logExceptions) {
		return createFileAppender(logger, fileName, logExceptions, true);
	}

	private String resolveLogFilePath(String fileName) {
		File dir = new File(getLogDirectory());
		// Both paths are canonicalized, so ".." and symbolic links are resolved before comparison.
		// With directory "/opt/logs" and name "../etc/x.log", the result "/opt/etc/x.log" fails
		// the prefix test and throws InvalidLogFileException.
		String dirPath = Utils.getCanonicalPath(new File(dir, "."));
		String path = Utils.getCanonicalPath(new File(dir, fileName));
		String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
		if (!path.startsWith(prefix)) {
			throw new InvalidLogFileException(fileName);
		}
		// The canonical path returned here is the key used in _fileAppenders.
		return path;
	}

	private CFFileAppender createFileAppender(coldfusion.org.apache.log4j.Logger logger, String fileName,
			boolean logExceptions, boolean append) {
		// The appender is built on the resolved path, so the file name given must stay inside the
		// log directory.
		fileName = resolveLogFilePath(fileName);
		CFFileAppender appender = new CFFileAppender(fileName, append);
		appender.setPrimaryLogger(logger);

		CFPatternLayout layout = new CFPatternLayout(getPattern());

		// Exception mode prints throwables, drops the header and makes the appender skip events
		// without a throwable.
		if (logExceptions) {
			layout.enableThrowables(true);
			layout.setHeader("");
			appender.logThrowablesOnly(true);
		}

		appender.setLayout(layout);
		int kb = getMaxFileSize();
		// The KB size from the settings becomes a size string, for example 10000 becomes
		// "10000KB".
		appender.setMaxFileSize(Integer.toString(kb) + "KB");
		appender.setMaxBackupIndex(getMaxFileBackup());
		logger.addAppender(appender);

		// The map keeps one appender per path, so a later appender for the same file replaces the
		// earlier entry here.
		_fileAppenders.put(fileName, appender);

		return appender;
	}

	private CFFileAppender createArchiveFileAppender(coldfusion.org.apache.log4j.Logger logger, String fileName,
			boolean logExceptions, boolean append) {
		fileName = resolveLogFilePath(fileName);
		CFFileAppender appender = new CFFileAppender(fileName, append);
		appender.setPrimaryLogger(logger);

		CFPatternLayout layout = new CFPatternLayout(getPattern());

		if (logExceptions) {
			layout.enableThrowables(true);
			layout.setHeader("");
			appender.logThrowablesOnly(true);
		}

		appender.setLayout(layout);
		getMaxFileSize();
		appender.setMaxBackupIndex(3);
		logger.addAppender(appender);

		_fileAppenders.put(fileName, appender);

		return appender;
	}

	private Appender createOsAppender() {
		SyslogAppender appender = null;

		if (!SystemInfo.isWindows()) {
			try {
				SyslogAppender syslogAppender = new SyslogAppender();
				// Syslog messages are sent to the local machine's host name. Any failure is
				// wrapped in SyslogInitializationException, which reaches start's catch and aborts
				// start.
				String syslogHost = InetAddress.getLocalHost().getHostName();
				syslogAppender.setSyslogHost(syslogHost);
				syslogAppender.setLayout(new CFPatternLayout(getPattern()));
				appender = syslogAppender;
			} catch (Throwable th) {
				throw new SyslogInitializationException(th);
			}
		}

		return (Appender) appender;
	}

	static Level toLog4JLevel(String level) {
		String levelString = level.toLowerCase();
		// Matching is case-insensitive; a null level throws NullPointerException from toLowerCase.
		Level l = (Level) levelTable.get(levelString);
		if (l == null) {
			throw new UnknownPriorityException(level);
		}
		return l;
	}

	private void showConsole() {
		if (isConsoleVisible()) {
			// The console appender is created only once and wrapped in an AsyncAppender, so
			// console writes are done by log4j's dispatch thread instead of the logging thread.
			// Later calls only toggle visibility.
			if (_console == null) {
				_console = new ConsoleAppender();
				_console.setLayout(new CFPatternLayout(getConsolePattern()));
				AsyncAppender async = new AsyncAppender();
				async.addAppender(_console);
				coldfusion.org.apache.log4j.Logger.getRootLogger().addAppender(async);
			}
			_console.setVisible(true);
		}
	}

	private void hideConsole() {
		if (_console != null) {
			// Hiding leaves the appender attached; it only stops showing output.
			_console.setVisible(false);
		}
	}

	public Logger getLogger(String name) {
		return coldfusion.log.Logger.getLogger(name);
	}

	public static class ConfigurationNotFoundException extends NeoException {
	}

	/**
	 * The public field carries the rejected directory path.
	 */
	public static class InvalidLogDirectoryException extends NeoException {
		public String logDirectory;

		InvalidLogDirectoryException(String path) {
			logDirectory = path;
		}
	}

	public static class InvalidLogFileException extends NeoException {
		public String logFile;

		InvalidLogFileException(String path) {
			logFile = path;
		}
	}

	/**
	 * Keeps the wrapped failure, which getRootCause returns.
	 */
	public static class InternalException extends NeoException {
		protected Throwable _rootCause;

		InternalException(Throwable th) {
			_rootCause = th;
		}

		public Throwable getRootCause() {
			return _rootCause;
		}
	}

	public static class WindowsEventLogInitializationException extends InternalException {
		WindowsEventLogInitializationException(Throwable th) {
			super(th);
		}
	}

	public static class SyslogInitializationException extends NeoException {
		SyslogInitializationException(Throwable th) {
			super(th);
		}
	}

	public static class UnknownPriorityException extends NeoException {
		public String priority;

		UnknownPriorityException(String p) {
			priority = p;
		}
	}

	public static class FileDeleteFailedException extends NeoException {
		public String fileName;

		FileDeleteFailedException(String file) {
			fileName = file;
		}
	}

}
