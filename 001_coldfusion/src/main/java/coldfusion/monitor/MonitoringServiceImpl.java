/*
 * Keeps the server's monitoring configuration in two ConfigMaps, general settings and per-type
 * alert settings, and answers monitoring queries by delegating to a fixed set of monitor objects
 * it owns. The constructor resolves the local address, watches the config file and hands itself to
 * AbstractRequestMonitorEventHandler. load() reads both maps from the file, and initialize()
 * copies their flags into fields and reloads several monitors. store() writes the maps and re-runs
 * initialize(). Most setters write only to generalSettings, so their cached fields change on the
 * next store or load. It also observes PasswordUtils so a new seed re-encrypts the stored mail
 * password.
 */
package coldfusion.monitor;

import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.monitor.active.ActiveRequestMonitor;
import coldfusion.monitor.active.Snapshot;
import coldfusion.monitor.active.TemplateCacheMonitor;
import coldfusion.monitor.alert.AlertManager;
import coldfusion.monitor.aliasing.AliasManager;
import coldfusion.monitor.error.RequestErrorMonitor;
import coldfusion.monitor.event.AbstractRequestMonitorEventHandler;
import coldfusion.monitor.event.RequestMonitorEventProcessor;
import coldfusion.monitor.jetty.server.MonitoringServer;
import coldfusion.monitor.memory.MemoryMonitor;
import coldfusion.monitor.sql.JDBCPoolMonitor;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.monitor.throttle.RequestThrottleMonitor;
import coldfusion.monitor.timing.TimingRequestMonitor;
import coldfusion.monitor.timing.TimingRequestStats;
import coldfusion.monitor.util.PageStat;
import coldfusion.monitor.util.PageStatDictionary;
import coldfusion.monitor.util.RequestMonitorData;
import coldfusion.monitor.util.ResponseConstants;
import coldfusion.monitor.util.ThreadStat;
import coldfusion.runtime.Array;
import coldfusion.runtime.Struct;
import coldfusion.server.ConfigMap;
import coldfusion.server.SchedulerService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.io.cache.CacheTagHelper;
import coldfusion.util.PasswordUtils;
import coldfusion.util.RuntimeWrapper;
import coldfusion.util.SoftCache;
import coldfusion.vfs.VFSUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Vector;

public class MonitoringServiceImpl extends ServiceBase implements MonitoringService, Observer {

    /**
     * Read by load, written by store and passed to setWatchFile in the constructor.
     */
    private File                  configFile                 = null;
    private TimingRequestMonitor  timingRequestMonitor       = new TimingRequestMonitor();
    /**
     * Built over the same timingRequestMonitor instance, so statistics reads through
     * timingRequestStats and the reset methods that go to timingRequestMonitor act on one monitor.
     */
    private TimingRequestStats    timingRequestStats         = new TimingRequestStats(timingRequestMonitor);
    private RequestErrorMonitor   requestErrorMonitor        = new RequestErrorMonitor();
    private ActiveRequestMonitor  activeRequestMonitor       = new ActiveRequestMonitor();
    private RequestThrottleMonitor requestThrottleMonitor    = new RequestThrottleMonitor();
    private MemoryMonitor         memoryMonitor              = new MemoryMonitor();
    private QueryMonitor          queryMonitor               = new QueryMonitor();
    private JDBCPoolMonitor       jdbcPoolMonitor            = new JDBCPoolMonitor();
    private AlertManager          alertManager               = new AlertManager();
    /**
     * Null until load runs, so every setter that writes here needs load to have run first.
     */
    private ConfigMap             generalSettings;
    /**
     * Holds one entry per alert type; setAlertSettings casts each entry to ConfigMap.
     */
    private ConfigMap             alertSettings;
    /**
     * Reread from "monitoringenabled" by initialize, and changed at once by setMonitoringEnabled.
     */
    private boolean               isEnabled                  = false;
    /**
     * This flag and the next two are cached copies that only initialize refreshes; their public
     * setters change the map alone.
     */
    private boolean               isMemoryMonitoringEnabled  = false;
    private boolean               isProfilingEnabled         = false;
    private boolean               ismonitoringserverenabled  = false;
    private boolean               isAdminEnabled             = false;
    /**
     * Only setMonitoringEnabled updates this; getMonitorStatus reports it as STATECHANGEDAT.
     */
    private Date                  stateChangedAt             = new Date();
    /**
     * Each of these four arrays stays null until its settings key is seen with a non-null value.
     */
    private String[]              includeList;
    private String[]              excludeList;
    private String[]              includeProfilingList;
    private String[]              excludeProfilingList;
    /**
     * Taken when the service object is built; getHeartBeat measures SERVERUPTIME from it.
     */
    private Date                  serverStartedAt            = new Date();
    /**
     * Set to an empty string if the local host lookup fails; hostName then stays null.
     */
    private String                serverIPAddress;
	private String				  hostName;
    /**
     * False during the first initialize and set true only after it, which decides when
     * RequestMonitorData is set up and torn down.
     */
    private boolean               isMonitoringLoaded          = false;
    /**
     * Static, so getBaseWebServerURL can read it without an instance; initialize refreshes it from
     * "webserverurl".
     */
    private static String         webserverURL               = "";
    private SchedulerService      ss                         = ServiceFactory.getSchedulerService();
    /**
     * Maps each caller's Runnable to its RunnableWrapper, so cancelTask can find the wrapper from
     * the original task.
     */
    private HashMap               scheduledTasks             = new HashMap();
    private AliasManager          aliasManager               = new AliasManager();
    /**
     * Last non-empty seed received from PasswordUtils; null until the first one arrives.
     */
    private String                seed;
    /**
     * Counts rejectNewRequests calls not yet matched by acceptNewRequests; any value above zero
     * means new requests are rejected.
     */
    private volatile short        alertsCounter              = 0;
    private Logger                logger                     = CFLogs.SERVER_LOG;
    /**
     * Only the language code of the default locale at construction, for example "en" and not
     * "en_US".
     */
    private String                localeString               = Locale.getDefault().getLanguage();

    public MonitoringServiceImpl(File configFile) {
        this.configFile = configFile;

        // getLocalHost throws UnknownHostException when the local name cannot be resolved; that is
        // logged as a warning and does not stop construction.
        try {
            InetAddress localhost = InetAddress.getLocalHost();
            serverIPAddress = localhost.getHostAddress();
			hostName = localhost.getHostName();
        } catch (UnknownHostException e) {
            logger.warn("Monitoring Service: Unable to determine server IP address.", e);
            serverIPAddress = "";
        }

        // Turns on the ServiceBase watch for the same file that load reads.
        this.setEnableWatch(true);
        this.setWatchFile(configFile);

        AbstractRequestMonitorEventHandler.setMonitoringService(this);
        
    }

    /**
     * The observer is registered before the monitoring server starts (when the settings enable
     * it), so seed updates are received from then on.
     */
    public void start() throws ServiceException {
        // The base class start runs first, before the seed observer is added and before the
        // monitoring server may start.
        super.start();

        // acquire the cf secret
        PasswordUtils.getInstance().addObserver(this);

        // The field is false until initialize reads it, so the monitoring server starts here only
        // if load ran earlier.
        if (this.ismonitoringserverenabled)
            this.startJettyServer();
    }

    public void createSnapshotDir() {
        Snapshot.createSnapshotDir();
        return;
    }

    public AlertManager getAlertManager() {
        return alertManager;
    }

    /**
     * Returns early when already enabled, so repeated calls do not toggle SoftCache statistics
     * again or move stateChangedAt.
     */
    public void startMonitoring() {
        if (this.isEnabled) {
            return;
        }

        SoftCache.setStatsEnabled(true);
        this.setMonitoringEnabled(true);
    }

    /**
     * Mirror of startMonitoring: a no-op when already disabled, otherwise turns off SoftCache
     * statistics and clears the flag.
     */
    public void stopMonitoring() {
        if (!this.isEnabled) {
            return;
        }

        SoftCache.setStatsEnabled(false);
        this.setMonitoringEnabled(false);
    }

    /**
     * Any failure from the monitoring server is logged to the monitor log and rethrown wrapped in
     * a ServiceException.
     */
    public void startJettyServer() throws ServiceException {
        try {
            MonitoringServer mServer = MonitoringServer.getInstance();
            mServer.startServer();
        } catch (Exception e) {
            CFLogs.MONITOR_LOG.error(e);
            throw new ServiceException(e);
        }

        return;
    }

    public boolean isMonitoringServerRunning() {
        return MonitoringServer.getInstance().isRunning();
    }
    
    public int getJettyServerPort() {
        return MonitoringServer.getInstance().getPort();
    }
    
    public String getJettyServerProtocol() {
        return MonitoringServer.getInstance().getProtocol();
    }

    public boolean isMonitoringServerEnabled() {
        return ismonitoringserverenabled;
    }

    public static String getBaseWebServerURL() {
        return webserverURL;
    }

    /**
     * Only the map changes here; getBaseWebServerURL keeps the old value until the next store or
     * load runs initialize.
     */
    public void setBaseWebServerUrl(String baseUrl) {
        generalSettings.put("webserverurl", baseUrl);
        return;
    }

    /**
     * Changes only the stored setting; isMonitoringServerEnabled and the server itself are
     * unaffected until initialize runs, and start reads the flag.
     */
    public void setIsMonitoringServerEnabled(boolean enable) {
        generalSettings.put("ismonitoringserverenabled", Boolean.valueOf(enable));
        return;
    }

    public boolean isMonitoringEnabled() {
        return this.isEnabled;
    }

    public boolean isMemoryMonitoringEnabled() {
        return this.isMemoryMonitoringEnabled;
    }

    public void enableMemoryMonitoring() {
        this.setMemoryMonitoringEnabled(true);
    }

    public void disableMemoryMonitoring() {
        this.setMemoryMonitoringEnabled(false);
    }

    /**
     * Writes the map only; isMemoryMonitoringEnabled reports the new value after the next store or
     * load.
     */
    private void setMemoryMonitoringEnabled(boolean enable) {
    	generalSettings.put("memorymonitoringenabled", Boolean.valueOf(enable));
    }

    public boolean isProfilingEnabled() {
        return this.isProfilingEnabled;
    }

    public void enableProfiling() {
        this.setProfilingEnabled(true);
    }

    public void disableProfiling() {
        this.setProfilingEnabled(false);
    }

    /**
     * As with memory monitoring, the isProfilingEnabled field follows this only after initialize
     * runs.
     */
    private void setProfilingEnabled(boolean enable) {
    	generalSettings.put("profilingenabled", Boolean.valueOf(enable));
        return;
    }

    public boolean isMonitoringAdminEnabled() {
        return this.isAdminEnabled;
    }

    public String getServerIPAddress() {
        return this.serverIPAddress;
    }
    
    public String getServerHostName() {
		return this.hostName;
    }

    /**
     * Builds a new Struct on each call with upper-case keys; CURRENTSERVERTIME is the time of the
     * call and SERVERLOCALE is the cached language code.
     */
    public Map getMonitorStatus() {
        Struct status = new Struct();
        status.put("SERVERIPADDRESS", serverIPAddress);
        status.put("SERVERSTARTTIME", serverStartedAt);
        status.put("ISENABLED", Boolean.valueOf(isEnabled));
        status.put("ISMEMORYMONITORINGENABLED", Boolean.valueOf(isMemoryMonitoringEnabled()));
        status.put("ISPROFILINGENABLED", Boolean.valueOf(isProfilingEnabled()));
        status.put("STATECHANGEDAT", stateChangedAt);
        status.put("CURRENTSERVERTIME", new Date());
        status.put("SERVERLOCALE", this.localeString);

        return status;
    }

    /**
     * Unlike the other setters this updates the field at once and stamps the change time, so
     * status reads see it before any store.
     */
    private void setMonitoringEnabled(boolean enable) {
    	generalSettings.put("monitoringenabled", Boolean.valueOf(enable));
        isEnabled = enable;
        stateChangedAt = new Date();
        return;
    }

    private void setMonitoringAdminEnabled() {
        // Defaults to false when "includecfadmin" is missing.
        this.isAdminEnabled = Settings.toBooleanValue(generalSettings, "includecfadmin", false);
        return;
    }

    /**
     * Cancelling first means a second call for the same task replaces the chain; for example
     * scheduleTask(t, 5000) then scheduleTask(t, 1000) leaves the old wrapper flagged so its
     * pending run does nothing, and t then runs every 1000 ms.
     */
    public void scheduleTask(Runnable task, long interval) {
        cancelTask(task);
        RunnableWrapper r = new RunnableWrapper(task, interval);
        scheduledTasks.put(task, r);
        r.schedule();
    }

    /**
     * A task that was never scheduled is ignored; a run already queued with the scheduler still
     * fires but returns at once because of the cancelled flag.
     */
    public void cancelTask(Runnable task) {
        RunnableWrapper r = (RunnableWrapper)scheduledTasks.get(task);
        if (r != null) {
            r.cancel();
            scheduledTasks.remove(task);
        }
    }

    /**
     * The file holds a Vector whose first element is the general settings and whose second is the
     * alert settings; an element that is null or not a ConfigMap is replaced by an empty map.
     */
    public void load() throws ServiceException {
        if (configFile.exists()) {
            Vector settings = (Vector) deserialize(configFile);
            Object config = settings.get(0);

            if (config == null || !(config instanceof ConfigMap)) {
                generalSettings = new ConfigMap();
            } else {
                generalSettings = (ConfigMap)settings.get(0);
            }
            
            config = settings.get(1);
            if (config == null || !(config instanceof ConfigMap)) {
                alertSettings = new ConfigMap();
            } else {
                alertSettings = (ConfigMap)settings.get(1);
            }
        } else {
            generalSettings = new ConfigMap();
            alertSettings = new ConfigMap();
        }

        // The listener is attached before initialize, which may add placeholder keys to
        // generalSettings.
        generalSettings.setConfigMapListener(this);
        alertSettings.setConfigMapListener(this);

        // initialize runs while isMonitoringLoaded is still false, which gives it its first-load
        // behaviour before the flag is set.
        initialize();
        this.isMonitoringLoaded = true;
    }

    /**
     * Pushes the map's flags into fields and reloads the monitors; it is called by both load and
     * store.
     */
    private void initialize() {
        boolean newEnabled = Settings.toBooleanValue(generalSettings, "monitoringenabled", false);
        // XOR is true only when the flag flips; for example isEnabled false and a stored true give
        // enabledChanged true, while true and true give false.
        boolean enabledChanged = newEnabled ^ isEnabled;
        isEnabled = newEnabled;

        // Only on the first load with monitoring enabled is RequestMonitorData set up, before the
        // monitors load.
        if (this.isEnabled && !this.isMonitoringLoaded) {
            RequestMonitorData.setup().setDoMonitor(true);
        }
    	
    	isMemoryMonitoringEnabled = Settings.toBooleanValue(generalSettings, "memorymonitoringenabled", false);
    	isProfilingEnabled = Settings.toBooleanValue(generalSettings, "profilingenabled", false);
    	ismonitoringserverenabled = Settings.toBooleanValue(generalSettings, "ismonitoringserverenabled", false);
        webserverURL = Settings.toStringValue(generalSettings, "webserverurl", "");

    	// Only these four monitors receive load calls, each told whether the enabled state just
    	// changed.
    	memoryMonitor.load(this, enabledChanged);
    	timingRequestMonitor.load(this, enabledChanged);
        queryMonitor.load(this, enabledChanged);
        alertManager.load(this, enabledChanged);

        // These calls also add empty placeholder values for missing keys into generalSettings.
        setIncludeExcludes(generalSettings);
        setProfilingIncludeExcludes(generalSettings);
        setAliasSettings(generalSettings);
        setMonitoringAdminEnabled();
        // Runs after the flags and lists above are set, so these loaders see the new values when
        // they read back through this service.
        RequestMonitorEventProcessor.load(this);
        RequestMonitorData.load(this);
        
        // Runs at the end of every first load, whether or not setup ran above.
        if (!this.isMonitoringLoaded) {
            RequestMonitorData.teardown();
        }

    }

    /**
     * Writes the two maps in the same order that load expects, then runs initialize so fields set
     * only from the map pick up changes made through the setters.
     */
    public void store() throws ServiceException {
        Vector v = new Vector();
        v.add(generalSettings);
        v.add(alertSettings);
        serialize(v, configFile);
        this.initialize();
    }

    public boolean isLoaded() {
        return this.isMonitoringLoaded;
    }

    /**
     * Selects by how much is given: no template gives every page stat, a template without a
     * function gives all of its stats, and both give at most one. The result is never null, only
     * possibly empty.
     */
    public List getRequestDetails(String templatePath, String functionName) {
        ArrayList pDetails = new ArrayList();

        if (templatePath == null || templatePath.equals("")) {
            Iterator pstats = PageStatDictionary.getInstance().getAllPageStats();

            while(pstats.hasNext()) {
                pDetails.add(((PageStat) pstats.next()).toResponseMap(true));
            }
        } else if (functionName == null || functionName.equals("")) {
            Iterator pstats = PageStatDictionary.getInstance().findPageStats(templatePath);

            // findPageStats can return null for an unknown template, which leaves the list empty.
            if (pstats != null) {
                while(pstats.hasNext()) {
                    pDetails.add(((PageStat) pstats.next()).toResponseMap(true));
                }
            }
        } else {
            PageStat pstat = PageStatDictionary.getInstance().findPageStat(templatePath, functionName);

            if (pstat != null) {
                pDetails.add(pstat.toResponseMap(true));
            }
        }

        return pDetails;
    }

    /**
     * Same three-way selection as getRequestDetails, keyed on the line number; a lineNo of zero or
     * less selects all thread stats of the template.
     */
    public List getThreadDetails(String templatePath, int lineNo) {
        ArrayList pDetails = new ArrayList();

        if (templatePath == null || templatePath.length() == 0) {
            Iterator pstats = PageStatDictionary.getInstance().getAllThreadStats();

            while(pstats.hasNext()) {
                pDetails.add(((ThreadStat) pstats.next()).toResponseMap(true));
            }
        } else if (lineNo <= 0) {
            Iterator pstats = PageStatDictionary.getInstance().findThreadStats(templatePath);

            while(pstats.hasNext()) {
                pDetails.add(((ThreadStat) pstats.next()).toResponseMap(true));
            }
        } else {
            ThreadStat pstat = PageStatDictionary.getInstance().findThreadStat(templatePath, lineNo);
            if (pstat != null)
                pDetails.add(pstat.toResponseMap(true));
        }

        return pDetails;
    }

    /**
     * Reads go through timingRequestStats while the matching resets go to timingRequestMonitor;
     * both refer to one monitor.
     */
    public List getTopSlowRequests() {
        return this.timingRequestStats.getTopSlowRequests();
    }
    
    public List getAverageTopSlowRequests() {
        return this.timingRequestStats.getAvgTopSlowRequests();
    }

    public List getTopSlowThreads() {
        return this.timingRequestStats.getTopSlowThreads();
    }

    public List getSlowRequestInvocationData(String uri, String functionName) {
        return this.timingRequestStats.getSlowRequestInvocationData(uri, functionName);
    }

    public List getAverageSlowRequestInvocationData(String uri, String functionName) {
        return this.timingRequestStats.getAverageSlowRequestInvocationData(uri, functionName);
    }

    public List getSlowThreadInvocationData(String templatePath, int lineNo) {
        return this.timingRequestStats.getSlowThreadInvocationData(templatePath, lineNo);
    }

    public List getTopCumulativeServerTimeSpent() {
        return this.timingRequestStats.getTopCumulativeServerTimeSpent();
    }

    public List getTopMemoryUsedRequests() {
        return this.getMemoryMonitor().getTopMemoryUsedRequests();
    }

    public void resetTopMemoryUsedRequests() {
        this.getMemoryMonitor().resetTopMemoryUsedRequests();
    }

    public List getRequestMemoryUsedDetails(String uri, String functionName) {
        return this.getMemoryMonitor().getRequestMemoryUsedDetails(uri, functionName);
    }

    public List getTopMemoryUsedThreads() {
        return this.getMemoryMonitor().getTopMemoryUsedThreads();
    }

    public void resetTopMemoryUsedThreads() {
        this.getMemoryMonitor().resetTopMemoryUsedThreads();
    }

    /**
     * System.gc only requests a collection; the JVM decides whether and when it runs.
     */
    public void callGC() {
        System.gc();
    }

    public List getThreadMemoryUsedDetails(String templatePath, int lineNo) {
        return this.getMemoryMonitor().getThreadMemoryUsedDetails(templatePath, lineNo);
    }

    public Map getCFThreadQueueStats() {
        return this.activeRequestMonitor.getCFThreadQueueStats();
    }

    public List getRequestWithErrors() {
        return this.requestErrorMonitor.getRequestWithErrors();
    }

    public List getErrorHistoryData(String templatePath, String functionName) {
        return this.requestErrorMonitor.getErrorHistoryData(templatePath, functionName);
    }

    public Map getLastError() {
        return this.requestErrorMonitor.getLastError();
    }

    public List getTimedOutRequests() {
        return this.requestErrorMonitor.getTimedOutRequests();
    }

    public List getTimeOutHistoryData(String templatePath, String functionName) {
        return this.requestErrorMonitor.getTimeOutHistoryData(templatePath, functionName);
    }

    public List getTopHitCounts() {
        return this.timingRequestStats.getTopHitCounts();
    }

    public Map getHitCountStats() {
        return this.timingRequestStats.getHitCountStats();
    }

    public double getRequestLoad() {
        return this.timingRequestStats.getRequestLoad();
    }

    public Map getRequestQueueStats() {
        return this.activeRequestMonitor.getRequestQueueStats();
    }

    public double getAverageResponseTime() {
        return this.timingRequestStats.getAverageResponseTime();
    }

    public int getLoggedInUserCount() {
        return this.activeRequestMonitor.getLoggedInUserCount();
    }

    public int getActiveSessionCount(String cfApplicationName) {
        return this.activeRequestMonitor.getActiveSessionCount(cfApplicationName);
    }

    /**
     * The map returned by the timing stats is filled in place with the other monitors' sizes; a
     * key present in more than one monitor keeps the value of the last monitor added.
     */
    public Map getCurrentReportsSize() {
        Map reportsSize = this.timingRequestStats.getCurrentReportsSize();
        reportsSize.putAll(this.memoryMonitor.getCurrentReportsSize());
        reportsSize.putAll(this.queryMonitor.getCurrentReportsSize());
        reportsSize.putAll(this.requestErrorMonitor.getCurrentReportsSize());
        return reportsSize;
    }

    public List getAllActiveRequests() {
        return this.activeRequestMonitor.getAllActiveRequests();
    }

    public List getAllActiveCFThreads() {
        return this.activeRequestMonitor.getAllActiveCFThreads();
    }

    public List getActiveCFThreads(String requestThreadName) {
        return this.activeRequestMonitor.getActiveCFThreads(requestThreadName);
    }

    public Map getCFThreadDetails(String javaThreadName) {
        return this.activeRequestMonitor.getCFThreadDetail(javaThreadName);
    }

    /**
     * The thread is identified by its Java thread name; the boolean result comes straight from the
     * active request monitor.
     */
    public boolean abortCFThread(String javaThreadName) {
        return activeRequestMonitor.abortCFThread(javaThreadName);
    }

    public boolean abortRequest(String threadName) {
        return activeRequestMonitor.abortRequest(threadName);
    }

    public List getTopSlowQueries() {
        return this.queryMonitor.getTopSlowQueries();
    }


    public List getTopAverageSlowQueries() {
        return this.queryMonitor.getTopAverageSlowQueries();
    }

    public List getTopMemoryUsedQueries() {
        return this.queryMonitor.getTopMemoryUsedQueries();
    }

    public List getTopFrequentlyRunQueries() {
        return this.queryMonitor.getTopFrequentlyRunQueries();
    }

    public void resetTopFrequentlyRunQueries() {
        this.queryMonitor.resetTopFrequentlyRunQueries();
    }

    public List getQueryDetails(String templatePath, String functionName, int lineNo) {
        return this.queryMonitor.getQueryDetails(templatePath, functionName, lineNo);
    }

    public List getActiveQueries() {
        return this.queryMonitor.getActiveQueries();
    }

    public List getCachedQueries() {
        return this.queryMonitor.getCachedQueries();
    }

    public Map getQueryCacheStats() {
        return this.queryMonitor.getQueryCacheStats();
    }

    public List getDbPoolStats() {
        return this.jdbcPoolMonitor.getDbPoolStats();
    }

    public List getTopMemoryUsedSessions() {
        return this.getMemoryMonitor().getTopMemoryUsedSessions();
    }

    public void resetTopMemoryUsedSessions() {
        this.getMemoryMonitor().resetTopMemoryUsedSessions();
    }

    public List getSessionMemoryUsedDetails(String appName, String sessionId) {
        return this.getMemoryMonitor().getSessionMemoryUsedDetails(appName, sessionId);
    }

    public Map getJVMMemoryStats() {
    	return this.memoryMonitor.getJVMMemoryStats();
    }

    public Map getGlobalVFSMemoryStats() {
        return VFSUtils.getGlobalVFSMetaData();
    }

    /**
     * A null application name asks the active request monitor for sessions of all applications.
     */
    public List getAllActiveSessions() {
        return this.activeRequestMonitor.getAllActiveSessions(null);
    }

    public List getActiveSessions(String cfApplicationName) {
        return this.activeRequestMonitor.getAllActiveSessions(cfApplicationName);
    }

    public List getServerScopeMemoryUsed() {
        return this.getMemoryMonitor().getServerScopeMemoryUsed();
    }

    public Map getAllApplicationScopesMemoryUsed() {
        return this.memoryMonitor.getAllApplicationScopesMemoryUsed();
    }

    public List getApplicationScopeMemoryUsed(String applicationName) {
        return this.memoryMonitor.getApplicationScopeMemoryUsed(applicationName);
    }

    public Map getMemoryUtilizationSummary() {
    	return this.memoryMonitor.getMemoryUtilizationSummary();
    }

    public List getRequestThrottleStats() {
        return this.requestThrottleMonitor.getRequestThrottleStats();
    }

    public Map getCurrentThrottleStats() {
        return this.requestThrottleMonitor.getCurrentThrottleStats();
    }

    public Map getTemplateCacheStats() {
        return TemplateCacheMonitor.getTemplateCacheStats();
    }

    public List getAlertList() {
        return null;
    }

    /**
     * Builds a new Snapshot object on each call; nothing is cached here.
     */
    public Snapshot getSnapshotData() {

        return new Snapshot();
    }

    public boolean deleteAlert(String alertType, String timeStamp) {
        return alertManager.deleteHistory(alertType, timeStamp);
    }

    public List getAlertHistory() {
        return alertManager.getAlertHistory();
    }

    /**
     * Resets each monitor that gathers history plus the shared page statistics; active requests
     * and alerts are left as they are.
     */
    public void resetStats() {
        // Request
        this.timingRequestMonitor.reset();
        this.requestErrorMonitor.reset();
        this.memoryMonitor.reset();

        // Request Throttle
        this.resetThrottleStats();

        // Query
        this.queryMonitor.reset();

        // JDBCPool Performance
        this.jdbcPoolMonitor.reset();

        // PageStat Dictionary
        PageStatDictionary.getInstance().clear();
    }

    public void resetTimedOutStats() {
        this.requestErrorMonitor.resetTimeOutStats();
    }

    public void resetErrorStats() {
        this.requestErrorMonitor.resetErrorStats();
    }

    public void resetCumulativeServerTimeSpentRequests() {
        this.timingRequestMonitor.resetCumulativeServerTimeSpentRequests();
    }

    public void resetTopSlowRequests() {
        this.timingRequestMonitor.resetTopSlowRequests();
    }

    public void resetAverageTopSlowRequests() {
        this.timingRequestMonitor.resetAvgTopSlowRequests();
    }

    public void resetThrottleStats() {
        this.requestThrottleMonitor.reset();
    }

    public void resetTopSlowQueries() {
        this.queryMonitor.resetTopSlowQueries();
    }

    public void resetTopAverageSlowQueries() {
        this.queryMonitor.resetTopAverageSlowQueries();
    }

    public void resetTopMemoryUsedQueries() {
        this.queryMonitor.resetTopMemoryUsedQueries();
    }

    public void resetDbPoolStats() {
        this.jdbcPoolMonitor.reset();
    }

    public void resetTopSlowCFThreads() {
        this.timingRequestMonitor.resetTopSlowThreads();
    }
    
    /**
     * Works on a duplicate so removing the alias list leaves the stored settings intact; the
     * checked exception from duplicate is rethrown unchecked.
     */
    public Map getMonitorSettings() {
       try {
           Map dup = generalSettings.duplicate();

           // hide alias settings
           dup.remove("aliassetting");

           return dup;
       } catch (IllegalAccessException e) {
           logger.error("Error retrieving monitor settings", e);
           throw new RuntimeWrapper(e);
       }
    }

    /**
     * Parses the four path lists from the incoming map, writes the parsed lists back into it, and
     * merges the whole map into generalSettings, so the caller's map is changed. A key absent from
     * the input keeps the current list, because the field is left as it was and is then written
     * back.
     */
    public synchronized void setMonitorSettings(Map settings) {
        this.setIncludeExcludes(settings);
        this.setProfilingIncludeExcludes(settings);
        settings.put("includemonitortemplatepaths", Settings.toStringList(includeList));
        settings.put("excludemonitortemplatepaths", Settings.toStringList(excludeList));
        settings.put("includeprofilingtemplatepaths", Settings.toStringList(includeProfilingList));
        settings.put("excludeprofilingtemplatepaths", Settings.toStringList(excludeProfilingList));
    	
    	this.generalSettings.putAll(settings);
    }

    /**
     * An alias missing any of the three keys is ignored without error; otherwise the whole stored
     * alias list is replaced with the manager's current list.
     */
    public synchronized void addAlias(Map alias) {
    	
	    if (alias == null || !alias.containsKey("TEMPLATEPATH") || !alias.containsKey("ALIASNAME") || !alias.containsKey("PARAMETERS")) {
    		return;
    	}    		
    	this.aliasManager.editAlias(alias);
        generalSettings.remove("aliassetting");
        generalSettings.put("aliassetting", this.aliasManager.getAliasList());
    }
    
    /**
     * A null path is ignored; after deletion the stored list is rebuilt from the manager.
     */
    public synchronized void deleteAlias(String templatePath) {
    	if (templatePath == null) {
    		return;
    	}
    	this.aliasManager.deleteAlias(templatePath);
    	generalSettings.remove("aliassetting");
    	generalSettings.put("aliassetting", this.aliasManager.getAliasList());    	
    }
    
    /**
     * A null list is ignored; the manager's resulting list then replaces the stored one.
     */
    public void updateAlias(List aliasList) {
    	if (aliasList == null) {
    		return;
    	}
    	this.aliasManager.updateAlias(aliasList);
    	generalSettings.remove("aliassetting");
    	generalSettings.put("aliassetting", this.aliasManager.getAliasList());
    }
    
    public Map getMonitorSettingsKeys() {
        return Settings.getGeneralSettingsKeys();
    }

    /**
     * Validation runs first, so whatever it throws leaves the settings untouched. The alert type
     * must already have a ConfigMap entry, which is changed in place and given this service as its
     * listener.
     */
    public synchronized void setAlertSettings(String alertType, Map newSettings) {
    	alertManager.validateSettings(alertType, newSettings);
        ConfigMap alertConfig = (ConfigMap) getAlertSettings(alertType);
        alertConfig.setConfigMapListener(this);
        alertConfig.putAll(newSettings);
    }

    public Map getAlertSettings(String alertType) {
        return (Map) alertSettings.get(alertType);
    }

    public List listValidAlertTypes() {
        return alertManager.listValidAlertTypes();
    }

    /**
     * Returns the live map, unlike getMonitorSettings which hands out a copy.
     */
    public Map getAlertSettingsInternal() {
    	return alertSettings;
    }
    
    public List getAliasSettings() {
    	return aliasManager.getAliasList();
    }
    
    public List getAlertStatus(boolean activeAlertOnly) {
    	return alertManager.getAlertStatus(activeAlertOnly);
    }

    /**
     * These four getters return the arrays held by the service, which are null until the matching
     * key has been parsed.
     */
    public String[] getIncludeProfilingList() {
        return includeProfilingList;
    }

    public String[] getExcludeProfilingList() {
        return excludeProfilingList;
    }

    public String[] getIncludeList() {
        return includeList;
    }

    public String[] getExcludeList() {
        return excludeList;
    }

    /**
     * A present key replaces the cached list; an absent key leaves the cached list unchanged and
     * only adds the placeholder.
     */
    public void setIncludeExcludes(Map map) {
        if (map.get("includemonitortemplatepaths") != null) {
            includeList = Settings.toUniqueStrings(map, "includemonitortemplatepaths", "");
        } else {
            // Put the empty string in the map to make it dirty so it gets stored.
            map.put("includemonitortemplatepaths", "");
        }

        if (map.get("excludemonitortemplatepaths") != null) {
            excludeList = Settings.toUniqueStrings(map, "excludemonitortemplatepaths", "");
        } else {
            // Put the empty string in the map to make it dirty so it gets stored.
            map.put("excludemonitortemplatepaths", "");
        }
    }

    /**
     * Same rule as setIncludeExcludes, for the profiling path lists.
     */
    public void setProfilingIncludeExcludes(Map map) {
        if (map.get("includeprofilingtemplatepaths") != null) {
            includeProfilingList = Settings.toUniqueStrings(map, "includeprofilingtemplatepaths", "");
        } else {
            // Put the empty string in the map to make it dirty so it gets stored.
            map.put("includeprofilingtemplatepaths", "");
        }

        if (map.get("excludeprofilingtemplatepaths") != null) {
            excludeProfilingList = Settings.toUniqueStrings(map, "excludeprofilingtemplatepaths", "");
        } else {
            // Put the empty string in the map to make it dirty so it gets stored.
            map.put("excludeprofilingtemplatepaths", "");
        }
    }
    
    /**
     * A present value must be a List, as it is cast before being passed to the alias manager.
     */
    public void setAliasSettings(Map map) {
    	if (map.get("aliassetting") != null) {
	    	aliasManager.setAliasMap((List) map.get("aliassetting"));
    	} else {
    		// Put the empty array in the map to make it dirty so it gets stored.
    		map.put("aliassetting", new Array());
    	}
    }

    public TimingRequestMonitor getTimingRequestMonitor() {
        return this.timingRequestMonitor;
    }
    
    public RequestErrorMonitor getRequestErrorMonitor() {
        return this.requestErrorMonitor;
    }
    
    public RequestThrottleMonitor getRequestThrottleMonitor() {
       return this.requestThrottleMonitor;
    }
    
    public MemoryMonitor getMemoryMonitor() {
        return this.memoryMonitor;
    }
    
    public QueryMonitor getQueryMonitor() {
       return this.queryMonitor;
    }
    
    /**
     * Re-runs a task through the scheduler service until it is cancelled; the next run is queued
     * only after the current one finishes, so the interval counts from the end of each run.
     */
    private class RunnableWrapper implements Runnable {
        private Runnable runnable;
        private long interval;
        private boolean cancelled = false;

        public RunnableWrapper(Runnable runnable, long interval) {
            this.runnable = runnable;
            this.interval = interval;
        }
        
        public void schedule() {
            if (cancelled) {
                return;
            }
            // The scheduler gets an absolute time; for example an interval of 60000 queues the run
            // one minute from now.
            ss.schedule(this, System.currentTimeMillis() + interval);
        }

        public void run() {
            if (cancelled) {
                return;
            }
            // An exception from the task skips the schedule call, which ends the chain.
            runnable.run();
            schedule();
        }
        
        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Returns the live general settings map, alias list and mail password included.
     */
    public Map getMonitorSettingsInternal() {
    	return generalSettings;
    }

    public boolean isRejectNewRequestsEnabled() {
        return ( this.alertsCounter > 0 );
    }
    
    /**
     * Each call must be matched by acceptNewRequests; for example two calls followed by one accept
     * leave the counter at 1, so requests are still rejected.
     */
    public synchronized void rejectNewRequests() {
    	this.alertsCounter++;
        return;
    }

    /**
     * The floor keeps an extra accept from making the counter negative, so a later single reject
     * still takes effect.
     */
    public synchronized void acceptNewRequests() {
    	this.alertsCounter--;
    	if(this.alertsCounter < 0) {
    		this.alertsCounter = 0;
    	}
        return;
    }

    /**
     * Gathers a small status map from several monitors on each call; SERVERUPTIME is milliseconds
     * since this service was built, and the memory values come from the JVM memory stats.
     */
    public Map getHeartBeat() {
        Map quickSnapShot = new Struct();
        Map allStats      = this.activeRequestMonitor.getRequestQueueStats();

        quickSnapShot.put("REQQUEUED",        allStats.get("REQQUEUED"));
        quickSnapShot.put("REQRUNNING",       allStats.get("REQRUNNING"));
        quickSnapShot.put("REQTIMEDOUT",      new Long(this.requestErrorMonitor.getTimedOutRequestsCount()));
        quickSnapShot.put("REQPERSEC",        new Double(this.timingRequestMonitor.getRequestLoad()));
        quickSnapShot.put("AVGTIME",          new Double(this.timingRequestMonitor.getAverageResponseTime()));
        quickSnapShot.put("ALLREQERRORCOUNT", new Double(this.requestErrorMonitor.getRequestErrorsCount()));
        quickSnapShot.put("ACTIVEALERT",      this.alertManager.getAlertStatus(true));
        quickSnapShot.put(ResponseConstants.ALERT_STATUSFLAGS, this.alertManager.getAlertStatusFlags());
        quickSnapShot.put("SERVERUPTIME",     new Long(new Date().getTime() - this.serverStartedAt.getTime()));
        
        Map map = this.memoryMonitor.getJVMMemoryStats();
        quickSnapShot.put("FREEMEMORY",       map.get("FREEMEMORY"));
        quickSnapShot.put("USEDMEMORY",       map.get("USEDMEMORY"));

        return quickSnapShot;
    }

    public AliasManager getAliasManager() {
    	return aliasManager;
    }
    
    /**
     * The null second argument is passed to CacheTagHelper as given.
     */
    public void setCacheProperties(Map cacheProperties) {
        CacheTagHelper.setCacheProperties(cacheProperties, null);
    }

    public List getObjectCacheMetadata(String appName) {
        return CacheTagHelper.getObjectCacheMetadata(appName);
    }

    public List getAllApplicationCacheMetadata() {
        return CacheTagHelper.getAllApplicationCacheMetadata();
    }

    public List getAllServerCacheMetadata() {
        return CacheTagHelper.getAllServerCacheMetatdata();
    }

    public List getTemplateCacheMetadata(String appName) {
        return CacheTagHelper.getTemplateCacheMetadata(appName);
    }

    /**
     * Only non-empty String values from PasswordUtils count. The first seed is just stored; each
     * later one re-encrypts the mail password from the previous seed, for example null to "A"
     * stores "A", then "A" to "B" calls reEncryptPassword with "A".
     */
    public void update(Observable o, Object arg) {
        String oldSeed = this.seed;
        if (o instanceof PasswordUtils && arg != null && arg instanceof String) {
            String seedVal = (String)arg;

            if (seedVal != null && seedVal.length() > 0) {
                 this.seed = seedVal;
                 if (oldSeed == null) {
                    return;
                 }

                 reEncryptPassword(oldSeed);
            }
        }
    }

    /**
     * Seeds equal apart from case are treated as the same, so nothing is re-encrypted; admin
     * authentication comes before the password is read or written.
     */
    private void reEncryptPassword(String oldSeed) {
        if (oldSeed.equalsIgnoreCase(this.seed)) {
            return;
        }

        SecurityService security = ServiceFactory.getSecurityService();
        security.authenticateAdmin();
        String oldPassword = getMailPassword();

        if (oldPassword != null && oldPassword.length() > 0) {
            try {
                 String newPassword = PasswordUtils.reEncryptWithNewSeed(oldPassword, oldSeed, this.seed);
                 setEncryptedMailPassword(newPassword);
             } catch (Exception e) {
             	   CFLogs.SERVER_LOG.error(e);
             }
        }
    }

    /**
     * Takes the currently stored value as input and stores it encrypted with the given seed; an
     * empty or absent password is left alone.
     */
    private void setMailPassword (String seed) {
    	String password = getMailPassword();

    	if (password != null && password.length() > 0) {
    		String newPassword = PasswordUtils.encryptPassword(password, seed);
    		setEncryptedMailPassword(newPassword);
    	}
    }

    private void setEncryptedMailPassword(String password) {
    	// Locks the settings map object itself rather than this service.
    	synchronized(this.generalSettings) {
    		generalSettings.put("mailserverpassword", password);
    	}
    }

    public String getMailPassword() {
        // Returns null when no mail password is stored.
        return Settings.toStringValue(generalSettings,"mailserverpassword", null);
    }

    /**
     * For versions that PasswordUtils.isAESS rejects, the stored value is encrypted with the
     * current seed and the method returns. Otherwise, when oldSeed differs from the current seed
     * apart from case, the password is re-encrypted from the old seed and algorithm to the current
     * seed; errors are logged.
     */
    public void reEncryptPasswordForMigration(String oldSeed, String oldAlgoValue, int majorVer, int minorVer) {
        SecurityService security = ServiceFactory.getSecurityService();
        security.authenticateAdmin();

        if (!PasswordUtils.isAESS(majorVer, minorVer)) {
            this.setMailPassword(this.seed);
            return;
        }
        if (oldSeed != null && (oldSeed == null || !oldSeed.equalsIgnoreCase(this.seed))) {
           String oldPassword = getMailPassword();

           if (oldPassword != null && oldPassword.length() > 0) {
               try {
                   String newPassword = PasswordUtils.reEncryptWithNewSeed(oldPassword, oldSeed, this.seed, oldAlgoValue, majorVer, minorVer);
                   setEncryptedMailPassword(newPassword);
               } catch (Exception e) {
               	   CFLogs.SERVER_LOG.error(e);
               }
           }
        }
        return;
    }
}
