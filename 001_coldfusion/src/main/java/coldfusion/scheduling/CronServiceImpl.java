/*
 * Keeps scheduled tasks on two Quartz schedulers: a local one (ncScheduler) and an optional
 * clustered one whose JDBC job store lives on a configured datasource. Task metadata
 * (ScheduleTagData) is cached in two maps that share one key scheme from getUniqueKey. _main holds
 * local tasks and is written to a file together with the log flag, the cluster datasource name and
 * the allowed extensions. _mainClustered mirrors jobs read from the clustered store. load() reads
 * the file, builds the schedulers and replays every task through updateTasks and createTask; the
 * other operations find metadata with findTask and act on the scheduler chosen by
 * getSchedulerInstance.
 */
package coldfusion.scheduling;

import coldfusion.featurerouter.EFRConstants;
import coldfusion.featurerouter.FeatureRouter;
import coldfusion.log.CFLogs;
import coldfusion.log.Logger;
import coldfusion.runtime.Cast;
import coldfusion.runtime.NeoException;
import coldfusion.security.ESAPIUtils;
import coldfusion.server.ConfigMap;
import coldfusion.server.CronService;
import coldfusion.server.SchedulerService;
import coldfusion.server.SecurityService;
import coldfusion.server.ServiceBase;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.sql.CFDataSource;
import coldfusion.sql.DataSourceDef;
import coldfusion.sql.DataSourceFactory;
import coldfusion.sql.QueryTable;
import coldfusion.util.PasswordUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import org.quartz.CronTrigger;
import org.quartz.DailyTimeIntervalTrigger;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleTrigger;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.TriggerUtils;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.spi.OperableTrigger;

/**
 * Receives the password seed through update() only between start() and stop(), which register and
 * remove this instance as a PasswordUtils observer.
 */
public class CronServiceImpl extends ServiceBase implements CronService, Observer {

	protected Logger _schlogger = null;
	/**
	 * Target of store() and source of load(); holds a Vector of task map, log flag, cluster
	 * datasource name and extensions, in that order.
	 */
	protected File _file;
	/**
	 * Local task metadata keyed by getUniqueKey; this is the only task map store() writes, so a
	 * change here survives a restart only after store() runs.
	 */
	protected ConfigMap _main = null;
	/**
	 * Metadata of tasks held in the clustered job store, keyed like _main; it is never serialized,
	 * because the job store database already keeps those jobs.
	 */
	protected ConfigMap _mainClustered = null;
	protected ConfigMap _props = null;
	protected SchedulerService _sscheduler = null;
	/**
	 * Static, so it is shared across instances; load() and setLogFlag set it, and updateTasks
	 * passes it into each ScheduleTagData it builds.
	 */
	protected static boolean _logFlag = false;
	public static final String OLDSEEDVAL = "<LEGACY_SEED_PLACEHOLDER>";
	/**
	 * Set only by update() from PasswordUtils and null until the first notification; used to
	 * encrypt passwords and to build tasks during reloads and imports.
	 */
	private String seed;
	/**
	 * Cluster datasource name; null or empty means clustering is off. It is static because the
	 * static getDatasource and getScheduler read it.
	 */
	public static String dsname;
	/**
	 * Comma-separated extensions read by checkAllowedFileExtensions; load() puts txt,log in place
	 * of an empty stored value.
	 */
	public static String extensions;
	/**
	 * Null while clustering is off; getSchedulerInstance(true) turns that into
	 * ClusterNotEnabledException.
	 */
	private static Scheduler cScheduler; //not to be exposed to anyone
	private static Scheduler ncScheduler; //not to be exposed to anyone
	/**
	 * Maps JDBC getDatabaseProductName values to the short names used for the table script file
	 * name and for the cluster support check.
	 */
	private static final Map<String, String> DBNAMEMAP = new HashMap<String, String>();
	/**
	 * Short names from DBNAMEMAP that setClusterDsnName accepts; any other product, or one absent
	 * from DBNAMEMAP, fails verifyClusterDBSupport.
	 */
	private static final Set<String> SUPPORTED_CLUSTER_DBS = new HashSet<String>();
	
	static {
		DBNAMEMAP.put("MySQL", "mysql");
		DBNAMEMAP.put("PostgreSQL", "postgres");
		DBNAMEMAP.put("Microsoft SQL Server Database", "sqlserver");
		DBNAMEMAP.put("Microsoft SQL Server", "sqlserver");
		DBNAMEMAP.put("Sybase SQL Server", "sybase");
		DBNAMEMAP.put("Informix Dynamic Server","informix");
		DBNAMEMAP.put("Oracle", "oracle");
		DBNAMEMAP.put("Apache Derby", "derby");
		DBNAMEMAP.put("HSQL Database Engine", "hsqldb");
		DBNAMEMAP.put("DB2/NT", "db2");
		DBNAMEMAP.put("Firebird", "firebird");
		DBNAMEMAP.put("Cloudspace", "cloudspace");
		DBNAMEMAP.put("Pointbase", "pointbase");
		DBNAMEMAP.put("Sapdb", "sapdb");
		SUPPORTED_CLUSTER_DBS.add("mysql");
		SUPPORTED_CLUSTER_DBS.add("sqlserver");
		SUPPORTED_CLUSTER_DBS.add("oracle");
	}

	/**
	 * Wires only the logger and the scheduler service; the schedulers and both task maps are
	 * created by load(), not here.
	 */
	public CronServiceImpl(File file) throws ServiceException {
		_file = file;
		_props = new ConfigMap();
		_schlogger = ServiceFactory.getLoggingService().getLogger("coldfusion.scheduler");
		_sscheduler = ServiceFactory.getSchedulerService();
	}

	/**
	 * The flag changes before store() so the new value is written; if storing fails the in-memory
	 * flag stays changed and the error is rethrown as ServiceException.
	 */
	@Override
	public void setLogFlag(boolean b) throws ServiceException {

		_logFlag = b;
		try {
			store();
		} catch (Exception ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);

		}

	}

	@Override
	public boolean getLogFlag() {
		return _logFlag;
	}

	@Override
	public void start() throws ServiceException {
		super.start();
		PasswordUtils.getInstance().addObserver(this);
	}

	/**
	 * Expects the Vector written by store(): element 0 the task map, 1 the log flag, 2 the cluster
	 * datasource name, 3 the extensions. Elements 2 and 3 are optional, so shorter files still
	 * load. The clustered scheduler is built only for a non-empty stored name, and its failure is
	 * only logged so the local scheduler still starts. Any other failure is logged and swallowed,
	 * leaving the service with whatever was set up.
	 */
	@Override
	public void load() throws ServiceException {

		Vector v;
		Boolean flag;
		try {
			v = (Vector) deserialize(_file);
			ConfigMap map = (ConfigMap) v.elementAt(0);
			// Runs before ncScheduler is rebuilt, so on the first load it is null and nothing is
			// cleared.
			deleteTasks();
			flag = (Boolean) v.elementAt(1);
			// A missing flag means logging is off.
			_logFlag = flag == null ? Boolean.valueOf(false).booleanValue() : flag.booleanValue();

			if (v.size() > 2) { //has the cluster datasource name

				dsname = (String) v.elementAt(2);
				if (null != dsname && dsname.length() > 0) {
					try {
						cScheduler = getScheduler(true);
					} catch (Throwable e) {
						CFLogs.SCHEDULER_LOG.error(e);
					}
				}
			}
			if (v.size() > 3) { //has extensions; an empty value falls back to the default.

				extensions = (String) v.elementAt(3);
				if (null == extensions || extensions.length() == 0)
					extensions = "txt,log";
			}
			// The local scheduler is built again on every load; createTask inside updateTasks
			// needs it.
			ncScheduler = getScheduler(false);
			// Fresh maps are made before updateTasks fills them, so entries from an earlier load
			// are not kept.
			_main = new ConfigMap();
			_mainClustered = new ConfigMap();
			//previously existing tasks loaded in memory
			updateTasks(map);
		} catch (Exception e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}

	}

	@Override
	public void stop() throws ServiceException {
		super.stop();
		if (null != PasswordUtils.getInstance())
			PasswordUtils.getInstance().deleteObserver(this);
		try {
			if (null != cScheduler)
				cScheduler.shutdown();
			ncScheduler.shutdown();
		} catch (Exception e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}
	}

	/**
	 * Both schedulers go on standby while tasks are created, so nothing fires midway through the
	 * reload, and are started again afterward. Each entry is a raw map turned into ScheduleTagData
	 * with the current seed; an entry that fails is logged and skipped so the rest still load.
	 * After the local map is saved, the clustered job store is read into _mainClustered.
	 */
	public void updateTasks(ConfigMap map) throws ServiceException {
		try {
			Enumeration enu = map.elements();

			ScheduleTagData cte = null;
			pauseScheduler();
			while (enu.hasMoreElements()) {
				try {
					Map tmap = (Map) enu.nextElement();
					cte = new ScheduleTagData(tmap, _logFlag, seed);
					createTask(cte);

					// The key is the one updateAndStore and findTask use.
					_main.put(getUniqueKey(cte.getTask(), cte.getGroup(), cte.getAppname()), cte);

					if (cte.getStatus().equals("Paused")) { //persist the paused-ness irrespective of start/stop

						// Passing false skips expired and chained tasks quietly instead of
						// throwing, so one such task does not stop the reload.
						pauseTask(cte.getTask(), cte.getGroup(), cte.getMode(), false);
					}
				} catch (Exception ex) {
					CFLogs.SCHEDULER_LOG.error(ex);
				}
			}
			resumeScheduler();
			store();

			loadClusteredTasks();
		} catch (Exception ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);
		}
	}

	/**
	 * Returns quietly when clustering is off. Application-mode tasks are keyed by their
	 * application name and others by mode, the same scheme updateAndStore uses, so findTask with
	 * an appname can find them. A task met more than once simply overwrites its own entry.
	 */
	private void loadClusteredTasks() throws Exception {
		Scheduler csched = null;
		try {
			csched = getSchedulerInstance(true);
		} catch (Exception exc) {
			return;
		}

		List groups = csched.getJobGroupNames();
		for (String group : (List<String>)groups) {
			Set jobs = csched.getJobKeys(GroupMatcher.jobGroupContains(group));
			for (JobKey j : (Set<JobKey>)jobs) {
				JobDetail detail = csched.getJobDetail(j);
				ScheduleTagData std = (ScheduleTagData) detail.getJobDataMap().get("metadata");
				String keymode = "application".equalsIgnoreCase(std.getMode()) ? std.getAppname() : std.getMode();
				_mainClustered.put(getUniqueKey(std.getTask(), std.getGroup(), keymode), std);
			}
		}
	}

	/**
	 * Needs clustering on, because getSchedulerInstance(true) throws ClusterNotEnabledException
	 * before the try block. The metadata is flagged clustered before deletion and is then
	 * scheduled with its own job detail and trigger on the clustered scheduler. Scheduler and
	 * lookup errors are logged, not rethrown.
	 */
	public void ramToJdbcMigration(String task, String group, String mode) {
		Scheduler cSched = getSchedulerInstance(true);
		try {
			ScheduleTagData metadata = findTask(task, group, mode);
			metadata.setClustered(true);
			deleteTask(task, group, mode);
			cSched.scheduleJob(metadata.getJobdetail(), metadata.getTrigger());
		} catch (SchedulerException ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
		} catch (ServiceException ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
		}
	}

	/**
	 * Picks the DDL script by the database's short name; for example the product name MySQL gives
	 * tables_mysql.sql in the quartz/scripts folder of the lib directory.
	 */
	public void createTablesForCluster() throws Exception {
		CFDataSource datasource = getDatasource();
		String dbtype = ((CFDataSource) datasource).getConnection().getMetaData().getDatabaseProductName();
		String type = (String) DBNAMEMAP.get(dbtype);
		executeSqlFile(ServiceFactory.getRuntimeService().getLibDir() + "/quartz/scripts/tables_" + type + ".sql", ((CFDataSource) datasource).getConnection());
	}

	/**
	 * Reads the whole script into one string, appending lines with no separator between them, then
	 * splits it on semicolons. Each piece runs as its own update on one statement, and a statement
	 * that fails is ignored so the rest of the script still runs; this lets create and drop
	 * statements coexist whatever the current tables are.
	 */
	private void executeSqlFile(String path, Connection con) throws Exception {
		File file = new File(path);
		BufferedReader bis = null;
		try {
			bis = new BufferedReader(new FileReader(file));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = bis.readLine()) != null) {
				sb.append(line);
			}
			// the script should not have 
			// ; inside any Query
			String[] splits = sb.toString().split(";");
			Statement st = con.createStatement();
			for (int i = 0; i < splits.length; i++) {
				// Blank pieces, such as the text after the last semicolon, are skipped.
				if (!splits[i].trim().equals(""))
					try {
						st.executeUpdate(splits[i]); //create,drop
					} catch (Exception e) {

					}
			}
		} finally {
			if (null != bis)
				bis.close();
		}
	}

	/**
	 * Gives other classes in this package access to the cluster datasource.
	 */
	static CFDataSource getClusterDatasource() throws Exception {
		return getDatasource();
	}

	/**
	 * Calls DataSourceFactory's declared getDataSource(String) by reflection with the current
	 * dsname, making the method accessible for this call only. Reflection errors propagate to the
	 * caller.
	 */
	private static CFDataSource getDatasource() throws Exception {
		Class[] paramclass = new Class[1];
		paramclass[0] = String.class;
		Method m = ((Object) DataSourceFactory.getInstance()).getClass().getDeclaredMethod("getDataSource", paramclass);
		m.setAccessible(true);
		Object[] params = new Object[1];
		params[0] = dsname;
		CFDataSource datasource = (CFDataSource) m.invoke(DataSourceFactory.getInstance(), params);
		m.setAccessible(false);
		return datasource;
	}
	
	/**
	 * Writes the four-element Vector that load() reads back, so the element order must stay in
	 * step with load(). Only _main is saved, never _mainClustered.
	 */
	@Override
	public void store() throws ServiceException {

		Vector v = new Vector();
		v.addElement(_main);
		v.addElement(_logFlag ? Boolean.TRUE : Boolean.FALSE);
		v.addElement(dsname);
		v.addElement(extensions);
		serialize(v, _file);
	}

	/**
	 * Like store() but logs a failure instead of throwing; reEncryptPassword uses it after
	 * converting passwords.
	 */
	public void saveCronEntries() {
		try {
			store();
		} catch (ServiceException e) {
			_schlogger.error(e);
		}
	}

	/**
	 * Local tasks come first, then clustered ones. Any failure reading the clustered store,
	 * including clustering being off, leaves just the local list.
	 */
	public List listAll() {
		List<ScheduleTagData> list = new ArrayList<ScheduleTagData>();
		list.addAll(_listAll(_main));

		try {
			list.addAll(_listAllClustered());
		} catch (Exception e) {
		}

		return list;
	}

	/**
	 * Reads metadata straight from the clustered job store rather than from _mainClustered,
	 * filters it by isAccessAllowed and refreshes the trigger-derived fields. A task that throws
	 * while doing so is dropped from the list.
	 */
	private List<? extends ScheduleTagData> _listAllClustered() throws SchedulerException {
		List<ScheduleTagData> newlist = new ArrayList<ScheduleTagData>();
		Scheduler csched = getSchedulerInstance(true);
		List groups = csched.getJobGroupNames();
		JobDetail job = null;
		for (String group : (List<String>) groups) {
			Set jobs = csched.getJobKeys(GroupMatcher.jobGroupEquals(group));
			for (JobKey j : (Set<JobKey>) jobs) {
				job = csched.getJobDetail(j);
				ScheduleTagData tagdata = (ScheduleTagData) job.getJobDataMap().get("metadata");
				try {
				if(!isAccessAllowed(tagdata))
					continue;

				setOtherAttributes(tagdata, csched);
				newlist.add(tagdata);
				}catch (Exception e) {
				}
			}
		}

		return newlist;
	}

	/**
	 * Copies the map's values first, so setOtherAttributes changing tasks does not disturb the
	 * iteration. A task whose trigger query fails is logged and left out of the list.
	 */
	public List _listAll(ConfigMap map) {
		List<ScheduleTagData> list = new ArrayList<ScheduleTagData>(map.values());

		List<ScheduleTagData> newlist = new ArrayList<ScheduleTagData>();
		for (ScheduleTagData std : (List<ScheduleTagData>) list) {

			if(!isAccessAllowed(std))
				continue;

			// For a clustered task with clustering off this throws ClusterNotEnabledException,
			// which is not caught here.
			Scheduler sched = getSchedulerInstance(std.isClustered());

			try {
				setOtherAttributes(std, sched);
				newlist.add(std);
			} catch (SchedulerException ex) {
				CFLogs.SCHEDULER_LOG.error(ex);
			}

		}
		return newlist;
	}
	
	/**
	 * Tasks whose names start with cfprobe___ are always hidden. For example, an application-mode
	 * task owned by app A is visible to a request in app A or to an admin, and hidden from a
	 * request in app B; server-mode tasks are visible to all.
	 */
	private boolean isAccessAllowed(ScheduleTagData std) {
		if(std.getTask().toLowerCase().startsWith("cfprobe___"))
			return false;
		String appname = CronUtil.getApplicationName();
		boolean isAdmin = ServiceFactory.getSecurityService().isAdminUser();
		//tasks not in server mode are accessible only to their own application or an administrator
		if (!(std.getMode().equalsIgnoreCase("server")) && (!std.getAppname().equalsIgnoreCase(appname) && !isAdmin))
			return false;
		
		return true;
	}

	/**
	 * Fills a task's display fields from its live trigger: remaining fire count, last and next
	 * fire time, start and end when unset, group, Paused status and the ONCE interval. The trigger
	 * is looked up by the task's trigger name in its full group.
	 */
	private void setOtherAttributes(ScheduleTagData std, Scheduler sched) throws SchedulerException {
		Trigger trig = sched.getTrigger(triggerKey(CronUtil.getTriggername(std.getTask()), CronUtil.getFullGroupName(std.getGroup(), std.getAppname())));
		String remainingCount = "0";
		if (null != trig) {
			Date enddate = trig.getEndTime();
			// Stays 0 for trigger types other than these three, so such triggers always get a
			// computed count.
			int repeat = 0;
			if(trig instanceof SimpleTrigger)
				repeat = ((SimpleTrigger) trig).getRepeatCount();
			else if(trig instanceof DailyTimeIntervalTrigger)
				repeat = ((DailyTimeIntervalTrigger) trig).getRepeatCount();
			else if(trig instanceof CronTrigger){
				Date d = ((CronTrigger) trig).getEndTime();
				if(null==d)
					repeat = -1;
			}
			if (repeat == -1 && enddate == null)
				remainingCount = "Infinite";
			else {
				// Limiting the computation to 100 future fire times caps its cost; for example 5
				// remaining fires show 5, while 250 stop at 100 and show 100+.
				List<Date> x = TriggerUtils.computeFireTimes((OperableTrigger) trig, null, 100);
				if (x.size() == 100) //at most 100 fire times are computed
					remainingCount = "100+";
				else
					remainingCount = x.size() + "";
			}

			Date lastfire = trig.getPreviousFireTime();
			std.setLastfire(lastfire);

			Date nextfire = trig.getNextFireTime();
			std.setNextfire(nextfire);
			// No next fire time means the trigger is finished; for server-mode tasks the count is
			// also forced to 0.
			if (nextfire == null) {
				std.setStatus("Expired");
				if (std.getMode().equalsIgnoreCase("server"))
					remainingCount = "0";
			}

			//evaluate the starttime and endtime from the trigger when missing
			if(std.getStarttime() == null){
				std.setStarttime(trig.getStartTime());
			}
					
			if (std.getEndtime() == null){
				std.setEndtime(trig.getEndTime());
			}		
			
		} else if (null == trig || (null == std.getNextfire()))
		{
			// Reached only when no trigger is registered under the task's name, which is shown as
			// Expired with no next fire.
			std.setStatus("Expired");
			std.setNextfire(null);
		}

		std.setRemainingCount(remainingCount);

		// An empty or missing group is shown as DEFAULT.
		if (null == std.getGroup() || std.getGroup().equals(""))
			std.setGroup("DEFAULT");

		// The pause state comes from the scheduler for the task's own trigger key, so it overrides
		// Expired or any stored status.
		if(null!=std.getTrigger() && sched.getTriggerState(std.getTrigger().getKey())== Trigger.TriggerState.PAUSED)
			std.setStatus("Paused");
		// An interval of 0 is shown as ONCE.
		if("0".equals(std.getInterval()))
			std.setInterval("ONCE");
	}

	private TriggerKey triggerKey(String triggername, String fullGroupName) {
		return new TriggerKey(triggername, fullGroupName);
	}

	/**
	 * Builds a query result with one VARCHAR column per task field. A task argument may hold
	 * several comma-separated names, each found through findTask; a group without a task lists
	 * that group from the local scheduler; neither lists every visible task. Rows are filtered by
	 * canListTask, so mode must not be null.
	 */
	public QueryTable listTasks(String task, String group, String mode) throws ServiceException {
		List tasksdata = null;

		if (null != task) {

			tasksdata = new ArrayList();
			String[] tasks = task.split(",");
			for (String t : tasks) {
				ScheduleTagData data = findTask(t, group, mode);
				if (null != data)
					try {
						setOtherAttributes(data, getSchedulerInstance(data.isClustered()));
						tasksdata.add(data);
					} catch (SchedulerException ex) {
						CFLogs.SCHEDULER_LOG.error(ex);
					}
			}
		} else if (group != null) {
			// A group missing from the local scheduler yields null here, which gives an empty
			// result.
			tasksdata = (List) listAllTasksByGroups().get(CronUtil.getFullGroupName(group, mode));
		} else {
			tasksdata = listAll();
		}

		// Column order must match the order of the setField calls below; the ONCOMPLETE column
		// receives the chained tasks value.
		String[] columnnames = { "task".toUpperCase(), "group".toUpperCase(), "mode".toUpperCase(), "INTERVAL", "EXCLUDE", "ONCOMPLETE", "CRONTIME",
				"ENDDATE", "ENDTIME", "STARTDATE", "STARTTIME", "EVENTHANDLER", "ONEXCEPTION", "ONMISFIRE", "REPEAT", "STATUS", "url".toUpperCase(),
				"clustered".toUpperCase(), "LAST_FIRE", "PRIORITY", "REMAINING_COUNT", "OVERWRITE", "CHAINED_TASK", "FILE", "PATH", "PUBLISH",
				"RETRY_COUNT", "TIMEOUT", "RESOLVE_URL", "PROXY_SERVER", "PROXY_PORT", "PROXY_USER", "USERNAME" };

		int colLength = columnnames.length;
		int columnTypes[] = new int[colLength];
		String columnTypeNames[] = new String[colLength];
		for (int j = 0; j < colLength; j++) {
			columnTypes[j] = Types.VARCHAR;
			columnTypeNames[j] = "VARCHAR";
		}

		//count the listable tasks
		int size = 0;
		// Counted first because QueryTable is created with a fixed number of rows.
		if (null != tasksdata) {
			for (Object o : tasksdata) {
				ScheduleTagData data = (ScheduleTagData) o;
				if (!canListTask(data, mode))
					continue;

				size++;
			}
		}

		// Rows and columns are 1-based.
		int row = 1;
		QueryTable resultQuery = new QueryTable(size, columnnames, columnTypeNames, columnTypes);
		if (null != tasksdata) {
			for (Object o : tasksdata) {
				ScheduleTagData data = (ScheduleTagData) o;
				if (!canListTask(data, mode))
					continue;

				int col = 1;
				resultQuery.setField(row, col++, data.getTask());
				resultQuery.setField(row, col++, data.getGroup());
				resultQuery.setField(row, col++, data.getMode());
				resultQuery.setField(row, col++, data.getInterval());
				resultQuery.setField(row, col++, data.getExclude());
				resultQuery.setField(row, col++, data.getChianedtasks());
				resultQuery.setField(row, col++, data.getCrontime());
				resultQuery.setField(row, col++, data.getEnddate());
				resultQuery.setField(row, col++, data.getEndtime());
				resultQuery.setField(row, col++, data.getStartdate());
				resultQuery.setField(row, col++, data.getStarttime());
				resultQuery.setField(row, col++, data.getEventhandlerrp());
				resultQuery.setField(row, col++, data.getOnexception());
				resultQuery.setField(row, col++, data.getMisfire());
				resultQuery.setField(row, col++, data.getRepeat());
				resultQuery.setField(row, col++, data.getStatus());
				resultQuery.setField(row, col++, data.getUrl());
				resultQuery.setField(row, col++, Boolean.valueOf(data.isClustered()));
				resultQuery.setField(row, col++, data.getLastfire());
				resultQuery.setField(row, col++, data.getPriority());
				resultQuery.setField(row, col++, data.getRemainingCount());
				resultQuery.setField(row, col++, data.getOverwrite());
				resultQuery.setField(row, col++, Boolean.valueOf(data.isChained()));
				resultQuery.setField(row, col++, data.getFile());
				resultQuery.setField(row, col++, data.getPath());
				resultQuery.setField(row, col++, Boolean.valueOf(data.isPublish()));
				resultQuery.setField(row, col++, data.getRetrycount());
				resultQuery.setField(row, col++, data.getReqtimeout());
				resultQuery.setField(row, col++, Boolean.valueOf(data.isResolveUrl()));
				resultQuery.setField(row, col++, data.getProxyserver());
				resultQuery.setField(row, col++, data.getProxyport());
				resultQuery.setField(row, col++, data.getProxyuser());
				resultQuery.setField(row, col++, data.getUsername());
				row++;
			}
		}

		return resultQuery;
	}

	/**
	 * A server mode keeps only server-mode tasks, an application mode keeps every task not in
	 * server mode, and any other mode keeps all tasks.
	 */
	private boolean canListTask(ScheduleTagData data, String mode) {
		String m = data.getMode();
		//filter server or application tasks
		if (mode.equalsIgnoreCase("server")) {
			if (!m.equalsIgnoreCase("server"))
				return false;
		} else if (mode.equalsIgnoreCase("application")) {
			if (m.equalsIgnoreCase("server"))
				return false;
		}
		return true;
	}

	/**
	 * Group names come back sorted because of the TreeMap and are the full group names stored in
	 * the local scheduler. A scheduler error is logged and the groups read so far are returned.
	 */
	public Map<String, List<ScheduleTagData>> listAllTasksByGroups() {
		Scheduler sched = getSchedulerInstance(false);
		List<ScheduleTagData> list = new ArrayList<ScheduleTagData>();
		Map<String, List<ScheduleTagData>> map = new TreeMap<String, List<ScheduleTagData>>();

		try {
			List<String> groups = sched.getJobGroupNames();

			Iterator iter = groups.iterator();
			while (iter.hasNext()) {
				String group = (String) iter.next();
				List<ScheduleTagData> innerlist = new ArrayList<ScheduleTagData>();
				Set<JobKey> jobnames = sched.getJobKeys(GroupMatcher.jobGroupEquals(group));
				Iterator iter2 = jobnames.iterator();
				while (iter2.hasNext()) {
					JobKey key = (JobKey) iter2.next();
					JobDetail job = sched.getJobDetail(key);
					ScheduleTagData task = (ScheduleTagData) job.getJobDataMap().get("metadata");
					list.add(task);
					innerlist.add(task);
				}
				map.put(group, innerlist);
			}
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}

		return map;
	}

	public String list() {
		return null;
	}

	/**
	 * Defaults to no group and server mode.
	 */
	@Override
	public ScheduleTagData findTask(String taskname) {

		return findTask(taskname, null, "server");
	}

	public ScheduleTagData findTask(String taskname, String groupname) {

		return findTask(taskname, groupname, "server");
	}

	/**
	 * Checks _main first; when absent and clustering is on, asks the clustered job store by job
	 * name and full group name and returns the metadata kept in that job's data map. Returns null
	 * when nothing matches or on any error, which is logged.
	 */
	@Override
	public ScheduleTagData findTask(String taskname, String groupname, String mode) {

		try {
			JobDetail job = null;
			ScheduleTagData tagdata = (ScheduleTagData) _main.get(getUniqueKey(taskname, groupname, mode));
			if (null != tagdata)
				return tagdata;
			else if (null == job && null != cScheduler) {

				Scheduler csched = getSchedulerInstance(true);
				JobKey jobKey = new JobKey(CronUtil.getJobname(taskname), CronUtil.getFullGroupName(groupname, mode));

				boolean exist = csched.checkExists(jobKey);
				if (exist) {
					job = csched.getJobDetail(jobKey);
					tagdata = (ScheduleTagData) job.getJobDataMap().get("metadata");
				}
			}

			return tagdata;
		} catch (Exception e) {
			CFLogs.SCHEDULER_LOG.error(e);

		}
		return null;

	}
	
	/**
	 * The key uses appname where the other overloads use mode, matching how updateAndStore and
	 * loadClusteredTasks key application tasks. It falls back to the cached _mainClustered instead
	 * of querying the job store, and the mode argument is not used.
	 */
	@Override
	public ScheduleTagData findTask(String taskname, String group, String mode, String appname) {
		try {
			JobDetail job = null;
			String key = getUniqueKey(taskname, group, appname);
			ScheduleTagData tagdata = (ScheduleTagData) _main.get(key);
			if (null != tagdata)
				return tagdata;
			else if (null == job) {

				tagdata = (ScheduleTagData) _mainClustered.get(key);
			}

			return tagdata;
		} catch (Exception e) {
			CFLogs.SCHEDULER_LOG.error(e);

		}
		return null;
	}

	/**
	 * Removes the job and trigger from the scheduler that holds the task, then drops the cache
	 * entry; only removals from _main are saved to the file. An unknown task raises
	 * SchedulingNoSuchTaskException, and a scheduler error is logged and rethrown.
	 */
	public void deleteTask(String taskname, String groupname, String mode) throws ServiceException {
		//task and group names may arrive HTML-encoded
		taskname = ESAPIUtils.decodeForHTML(taskname);
		groupname = ESAPIUtils.decodeForHTML(groupname);
		ScheduleTagData taskdata = findTask(taskname, groupname, mode);
		if (taskdata == null) {
			taskdata = (ScheduleTagData) _main.get(getUniqueKey(taskname, groupname, mode));
			if (null != taskdata) {
				_main.remove(getUniqueKey(taskname, groupname, mode));
				store();
				return;
			}

			throw new SchedulingNoSuchTaskException(taskname);
		}

		Scheduler sched = getSchedulerInstance(taskdata.isClustered());

		try {
			// The job is deleted before its trigger is unscheduled; Quartz's deleteJob also
			// removes the job's triggers, so the second call usually finds nothing left.
			sched.deleteJob(jobKey(CronUtil.getJobname(taskname), CronUtil.getFullGroupName(groupname, mode)));
			sched.unscheduleJob(triggerKey(CronUtil.getTriggername(taskname), CronUtil.getFullGroupName(groupname, mode)));

		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}

		if (!taskdata.isClustered()) {
			_main.remove(getUniqueKey(taskname, groupname, mode));
			store();
		} else
			_mainClustered.remove(getUniqueKey(taskname, groupname, mode));
	}

	private JobKey jobKey(String jobname, String fullGroupName) {
		return new JobKey(jobname, fullGroupName);
	}

	/**
	 * For example, task Daily in group Reports gives the upper-cased full group name, the
	 * delimiter, then DAILY, so Daily and daily share one entry.
	 */
	private String getUniqueKey(String taskname, String groupname, String mode) {

		return CronUtil.getFullGroupName(groupname, mode).toUpperCase() + CronUtil.getTasknameDelimiter()
				+ taskname.toUpperCase(); //case insensitive comparison
	}

	/**
	 * A paused task is refused first, and isTaskPaused itself raises SchedulingNoSuchTaskException
	 * for an unknown task. The job is then fired once at once through triggerJob, apart from its
	 * schedule, and every failure is wrapped in ServiceException.
	 */
	public void runCall(String task, String groupname, String mode) throws ServiceException {
		ScheduleTagData taskdata = findTask(task, groupname, mode);

		if(isTaskPaused(task, groupname, mode)) {
			throw new TaskPausedException(task);
		}

		if (taskdata == null) {

			throw new SchedulingNoSuchTaskException(task);
		}

		Scheduler sched = getSchedulerInstance(taskdata.isClustered());
		try {
			JobDetail job = sched.getJobDetail(jobKey(CronUtil.getJobname(task), CronUtil.getFullGroupName(groupname, mode)));
			if (job == null)
				throw new SchedulingNoSuchTaskException(task);
			if (_logFlag) {
				if(_logFlag && !isTaskPaused(task, groupname, mode)){
					_schlogger.info("[" + task + "] Executing because of user request at " + new java.util.Date());
				}else
					_schlogger.info("[" + task + "] Will not execute paused task because of user request at " + new java.util.Date());
			}
			sched.triggerJob(jobKey(CronUtil.getJobname(task), CronUtil.getFullGroupName(groupname, mode)));

		} catch (Exception e) {
			throw new ServiceException(e);
		} catch (Throwable e1) {
			throw new ServiceException(e1);
		}
	}

	/**
	 * Replaces any existing task of the same name: the old status is kept unless it was Expired,
	 * and the old job is deleted before the new one is scheduled. Passwords not yet flagged as
	 * encrypted are encrypted with the current seed and flagged, so a second pass does not encrypt
	 * them twice. A clustered task with clustering off raises ClusterNotEnabledException.
	 */
	public void updateTask(ScheduleTagData newtask) throws ServiceException {
		//task and group names may arrive HTML-encoded
		newtask.setTask(ESAPIUtils.decodeForHTML(newtask.getTask()));
		newtask.setGroup(ESAPIUtils.decodeForHTML(newtask.getGroup()));
		if (newtask.isClustered() && null == cScheduler)
			throw new ClusterNotEnabledException();

		ScheduleTagData oldtask = findTask(newtask.getTask(), newtask.getGroup(), newtask.getMode());
		if (oldtask != null)

		{
			if (!"Expired".equalsIgnoreCase(oldtask.getStatus()))
				newtask.setStatus(oldtask.getStatus());
			deleteTask(newtask.getTask(), newtask.getGroup(), newtask.getMode());
		}

		try {
			// If the task's whole trigger group is paused, the new task starts Paused too; a
			// lookup failure is only logged.
			Set<String> pausedGrps = getSchedulerInstance(newtask.isClustered()).getPausedTriggerGroups();
			if (pausedGrps.contains(CronUtil.getFullGroupName(newtask.getGroup(), newtask.getMode())))

				newtask.setStatus("Paused");
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}

		boolean encrypted = Cast._boolean(newtask.isEncrypted());
		if (!encrypted) {

			String password = newtask.getPassword();
			if (password != null) {

				password = encryptPassword(password);
				newtask.setPassword(password);
				newtask.setEncrypted(true);
			}
		}

		boolean proxypasswordencrypted = Cast._boolean(newtask.isProxypasswordencrypted());
		if (!proxypasswordencrypted) {

			String proxypassword = newtask.getProxypassword();
			if (proxypassword != null) {

				proxypassword = encryptPassword(proxypassword);
				newtask.setProxypassword(proxypassword);
				newtask.setProxypasswordencrypted(true);
			}
		}

		// Scheduling comes first, then caching, then pausing: pauseTask finds the task through the
		// cache and pauses the job now registered in the scheduler.
		createTask(newtask);
		updateAndStore(newtask);
		if (newtask.getStatus().equals("Paused"))
			pauseTask(newtask.getTask(), newtask.getGroup(), newtask.getMode());

	}

	protected String getSeed() {
		return seed;
	}

	/**
	 * Application-mode tasks are keyed by application name, others by mode. Only local tasks are
	 * written to the file; clustered ones live in the job store and are just cached.
	 */
	public void updateAndStore(ScheduleTagData tagdata) throws ServiceException {

		String s = null;
		if ("application".equalsIgnoreCase(tagdata.getMode())) {
			s = tagdata.getAppname();
		} else
			s = tagdata.getMode();

		if (!tagdata.isClustered()) {

			_main.put(getUniqueKey(tagdata.getTask(), tagdata.getGroup(), s), tagdata);
			store();
		} else
			_mainClustered.put(getUniqueKey(tagdata.getTask(), tagdata.getGroup(), s), tagdata);
	}

	/**
	 * Puts the metadata itself into the job's data map, so the listing and lookup methods can read
	 * it back from the scheduler, and rebuilds the trigger with that same data map. Without a
	 * trigger the job is added with no schedule, replacing any job with the same key. A scheduler
	 * error is logged and rethrown.
	 */
	private void createTask(ScheduleTagData metadata) throws ServiceException {

		checkEFRForAdvFeatures(metadata);

		JobDetail job = metadata.getJobdetail();
		JobDataMap jobmap = job.getJobDataMap();
		jobmap.put("metadata", metadata);
		job.getJobBuilder().usingJobData(jobmap); //after adding metadata to the datamap ....
		Trigger trigger = metadata.getTrigger();
		if (null != trigger)
			trigger = trigger.getTriggerBuilder().usingJobData(jobmap).build();

		Scheduler sched = getSchedulerInstance(metadata.isClustered());

		try {

			if (null != trigger) {

				sched.scheduleJob(job, trigger);
			} else
				sched.addJob(job, true); // replace the old one

		} catch (SchedulerException e) {

			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Any advanced option passes through the feature router: a chained or clustered task, an event
	 * handler, an on-exception action, a chained task list, a misfire setting other than ignore,
	 * or an app name other than the server name.
	 */
	private void checkEFRForAdvFeatures(ScheduleTagData metadata) {
		if (metadata != null
				&& (metadata.isChained() || metadata.isClustered()
						|| metadata.getEventhandler() != null
						&& !metadata.getEventhandler().trim().equals("") || metadata.getOnexception() != null
						&& !metadata.getOnexception().trim().equals("") || metadata.getChianedtasks() != null
						&& !metadata.getChianedtasks().trim().equals("")
						|| metadata.getMisfire() != null && !metadata.getMisfire().trim().equals("")
						&& !metadata.getMisfire().equalsIgnoreCase("ignore") || metadata.getAppname() != null

				&& !metadata.getAppname().equalsIgnoreCase(CronUtil.getServerName()))) {

			FeatureRouter.getInstance().allowFeature(EFRConstants.scheduler_new_features, null);
		}
	}

	/**
	 * Does nothing while the local scheduler is missing or shut down; clear() removes all of its
	 * jobs and triggers.
	 */
	public void deleteTasks() throws ServiceException {
		// Tasks loaded before leave the local scheduler, so that a second load can schedule them.
		try {
			if (null != ncScheduler && !ncScheduler.isShutdown())
				ncScheduler.clear();
		} catch (SchedulerException e) {
			throw new ServiceException(e);
		}
	}

	@Override
	public void pauseTask(String task, String groupname, String mode) throws ServiceException {
		pauseTask(task, groupname, mode, true);
	}

	/**
	 * The flag decides whether an expired or chained task raises an exception or is skipped
	 * quietly; bulk and reload callers pass false. A task absent from every lookup raises
	 * SchedulingNoSuchTaskException. Both the job and its trigger are paused, then the Paused
	 * status goes into the job data map and the cache, and for local tasks into the file.
	 */
	public void pauseTask(String task, String groupname, String mode, boolean throwExpiredChainedTaskException) throws ServiceException {
		ScheduleTagData taskdata = findTask(task, groupname, mode);
		if (taskdata == null) {
			taskdata = (ScheduleTagData) _main.get(getUniqueKey(task, groupname, mode));
			if (null != taskdata)
				return;
			throw new SchedulingNoSuchTaskException(task);
		}

		Scheduler sched = getSchedulerInstance(taskdata.isClustered());

		try {
			checkExpiry(taskdata);
		}catch(PauseExpiredTaskException pete){
			if(throwExpiredChainedTaskException)
				throw new PauseExpiredTaskException(taskdata.getTask());
			return;
		}
		
		// Chained tasks cannot be paused directly.
		if (taskdata.isChained()) {
			if(throwExpiredChainedTaskException)
				throw new PauseResumeChainedtaskException(task);
			return;
		}
		try {
			if (_logFlag)
				_schlogger.info("[" + task + "] Pausing the task because of user request at " + new java.util.Date());
			sched.pauseJob(jobKey(CronUtil.getJobname(task), CronUtil.getFullGroupName(groupname, mode)));
			sched.pauseTrigger(triggerKey(CronUtil.getTriggername(task), CronUtil.getFullGroupName(groupname, mode)));
			taskdata.setStatus("Paused");
			JobDetail job = taskdata.getJobdetail();
			JobDataMap jobmap = job.getJobDataMap();
			jobmap.put("metadata", taskdata);
			job.getJobBuilder().usingJobData(jobmap);
			updateAndStore(taskdata);

		} catch (SchedulerException e) {

			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}

	}
	
	/**
	 * For example, a trigger whose final fire time lies in the past throws; a trigger with no
	 * final fire time, or a task with no trigger, passes.
	 */
	private void checkExpiry(ScheduleTagData taskdata) throws PauseExpiredTaskException {
		Trigger t = taskdata.getTrigger();
		if(null!=t) {
			Date finalfiredate = t.getFinalFireTime();
			if(null != finalfiredate) {
				long finalfiretime = finalfiredate.getTime();
				if(finalfiretime < System.currentTimeMillis()) {
					throw new PauseExpiredTaskException(taskdata.getTask());
				}
			}
		}
	}
	
	private void updateCache(ScheduleTagData taskdata) {
		if(taskdata.isClustered())
			_mainClustered.put(getUniqueKey(taskdata.getTask(), taskdata.getGroup(), taskdata.getMode()), taskdata);
		else
			_main.put(getUniqueKey(taskdata.getTask(), taskdata.getGroup(), taskdata.getMode()), taskdata);
	}

	/**
	 * Checks the group against the local scheduler's groups, reporting DEFAULT when no group name
	 * was given. The clustered pass runs after the local one, and its errors, including
	 * ClusterNotEnabledException, are ignored.
	 */
	public void pauseAllTasks(String groupname, String mode, boolean isGroupSpecific) throws ServiceException {
		if (isGroupSpecific && !listAllTasksByGroups().keySet().contains(CronUtil.getFullGroupName(groupname, mode)))
			throw new GroupNotPresentException(CronUtil.stringNullCheck(groupname) ? "DEFAULT" : groupname);
		// pause non-clustered job stores first - there may be a latent job being taken off from clustered job store - that we can't help.
		_pauseAllTasks(getSchedulerInstance(false), groupname, mode, isGroupSpecific);
		try {
			_pauseAllTasks(getSchedulerInstance(true), groupname, mode, isGroupSpecific);
		} catch (Exception e) {
		}
	}

	/**
	 * With a group, every job and trigger in that full group is paused at once and marked Paused.
	 * Otherwise it walks listAll: server mode pauses server-mode tasks, and any other mode pauses
	 * tasks whose full group name starts with the current application's name in upper case plus
	 * the delimiter.
	 */
	public void _pauseAllTasks(Scheduler sched, String groupname, String mode, boolean isGroupSpecific) throws ServiceException {

		try {
			if (isGroupSpecific) {
				groupname = CronUtil.getFullGroupName(groupname, mode);
				if (!listAllTasksByGroups().keySet().contains(groupname))
					throw new GroupNotPresentException(groupname);
				sched.pauseJobs(GroupMatcher.jobGroupEquals(groupname));
				sched.pauseTriggers(GroupMatcher.triggerGroupEquals(groupname));
				changeGroupStatus(groupname, "Paused");
			} else {

				List<ScheduleTagData> tasks = listAll();
				String taskmode;
				for (ScheduleTagData task : tasks) {
					taskmode = task.getMode();
					if ("server".equals(mode)) {
						if ("server".equals(taskmode))
							pauseTask(task.getTask(), task.getGroup(), taskmode, false);
					} else {

						String appname = CronUtil.getApplicationName().toUpperCase();
						String fullgrpname = task.getFullGroupName();
						if (fullgrpname.startsWith(appname + CronUtil.getTasknameDelimiter()))
							pauseTask(task.getTask(), task.getGroup(), taskmode, false);
					}
				}
			}
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Looks the group up in the local scheduler only, sets each task's status and data map, caches
	 * it in _main keyed by its mode and saves once at the end; a failed save is only logged. The
	 * group is expected to exist, since a missing one has no list to iterate.
	 */
	private void changeGroupStatus(String groupname, String state) {

		Map<String, List<ScheduleTagData>> tasksbygroup = listAllTasksByGroups();

		for (ScheduleTagData metadata : tasksbygroup.get(groupname)) {
			metadata.setStatus(state);
			JobDetail job = metadata.getJobdetail();
			JobDataMap jobmap = job.getJobDataMap();
			jobmap.put("metadata", metadata);
			job.getJobBuilder().usingJobData(jobmap);
			_main.put(getUniqueKey(metadata.getTask(), metadata.getGroup(), metadata.getMode()), metadata);
		}

		try {
			store();
		} catch (ServiceException e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}
	}

	public void resumeTask(String task, String groupname, String mode) throws ServiceException {
		resumeTask(task, groupname, mode, true);
	}
	
	/**
	 * Follows pauseTask with the same lookup, expiry, chained-task and flag rules, but resumes the
	 * job and trigger and sets the status to Running.
	 */
	public void resumeTask(String task, String groupname, String mode, boolean throwExpiredChainedTaskException) throws ServiceException {
		ScheduleTagData taskdata = findTask(task, groupname, mode);
		if (taskdata == null) {
			taskdata = (ScheduleTagData) _main.get(getUniqueKey(task, groupname, mode));
			if (null != taskdata)
				return;
			throw new SchedulingNoSuchTaskException(task);
		}
		
		Scheduler sched = getSchedulerInstance(taskdata.isClustered());
		
		try {
			checkExpiry(taskdata);
		}catch(PauseExpiredTaskException pete){
			if(throwExpiredChainedTaskException)
				throw new PauseExpiredTaskException(taskdata.getTask());
			return;
		}
		
		if(taskdata.isChained()) {
			if(throwExpiredChainedTaskException)
				throw new PauseResumeChainedtaskException(task);
			return;
		}
		
		try {
			if (_logFlag)
				_schlogger.info("[" + task + "] Resuming the task because of user request at " + new java.util.Date());
			sched.resumeJob(jobKey(CronUtil.getJobname(task), CronUtil.getFullGroupName(groupname, mode)));
			sched.resumeTrigger(triggerKey(CronUtil.getTriggername(task), CronUtil.getFullGroupName(groupname, mode)));
			ScheduleTagData metadata = findTask(task, groupname, mode);
			metadata.setStatus("Running");
			JobDetail job = metadata.getJobdetail();
			JobDataMap jobmap = job.getJobDataMap();
			jobmap.put("metadata", metadata);
			job.getJobBuilder().usingJobData(jobmap);
			updateAndStore(taskdata);
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Same group check, order and error handling as pauseAllTasks.
	 */
	public void resumeAllTasks(String groupname, String mode, boolean isGroupSpecific) throws ServiceException {
		if (isGroupSpecific && !listAllTasksByGroups().keySet().contains(CronUtil.getFullGroupName(groupname, mode)))
			throw new GroupNotPresentException(CronUtil.stringNullCheck(groupname) ? "DEFAULT" : groupname);
		_resumeAllTasks(getSchedulerInstance(false), groupname, mode, isGroupSpecific);
		try {
			_resumeAllTasks(getSchedulerInstance(true), groupname, mode, isGroupSpecific);
		} catch (Exception e) {
		}
	}

	/**
	 * The group branch has no existence check of its own; resumeAllTasks makes it before calling.
	 * The other branch picks tasks by mode as _pauseAllTasks does.
	 */
	public void _resumeAllTasks(Scheduler sched, String groupname, String mode, boolean isGroupSpecific) throws ServiceException {

		try {
			if (isGroupSpecific) {
				groupname = CronUtil.getFullGroupName(groupname, mode);
				sched.resumeJobs(GroupMatcher.jobGroupEquals(groupname));
				sched.resumeTriggers(GroupMatcher.triggerGroupEquals(groupname));
				changeGroupStatus(groupname, "Running");
			} else {
				List<ScheduleTagData> tasks = listAll();
				String taskmode;
				for (ScheduleTagData task : tasks) {
					//only for my desired mode
					taskmode = task.getMode();
					if ("server".equals(mode)) {
						if ("server".equals(taskmode))
							resumeTask(task.getTask(), task.getGroup(), taskmode,false);
					} else {

						String appname = CronUtil.getApplicationName().toUpperCase();
						String fullgrpname = task.getFullGroupName();
						if (fullgrpname.startsWith(appname + CronUtil.getTasknameDelimiter()))
							resumeTask(task.getTask(), task.getGroup(), taskmode,false);

					}
				}
			}
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
			throw new ServiceException(e);
		}
	}

	/**
	 * Reads the live trigger state from the task's scheduler instead of the stored status; a task
	 * without a trigger counts as not paused. Unknown tasks raise SchedulingNoSuchTaskException,
	 * and scheduler errors are wrapped in ServiceException.
	 */
	public boolean isTaskPaused(String task, String groupname, String mode) throws ServiceException {
		ScheduleTagData taskdata = findTask(task, groupname, mode);
		if (taskdata == null) {

			throw new SchedulingNoSuchTaskException(task);
		}

		try {
			Trigger trig = taskdata.getTrigger();
			if (trig == null || getSchedulerInstance(taskdata.isClustered()).getTriggerState(trig.getKey()) != Trigger.TriggerState.PAUSED)
				return false;
		} catch (Exception e) {
			throw new ServiceException(e);
		}

		return true;
	}

	/**
	 * Only a non-empty String sent by PasswordUtils is taken as the new seed. The first seed is
	 * just stored; each later one re-encrypts the stored local passwords from the old seed to the
	 * new one.
	 */
	@Override
	public void update(Observable o, Object arg) {
		String oldSeed = this.seed;
		if (o instanceof PasswordUtils) {
			if (arg != null) {
				if (arg instanceof String) {
					String seedVal = (String) arg;
					if (seedVal != null && seedVal.length() > 0) {
						seed = seedVal;
						if (oldSeed == null)
							return; //no previous seed: only the seed changes, nothing to re-encrypt
						reEncryptPassword(oldSeed);
					}
				}
			}
		}

	}

	private String encryptPassword(String password) {

		return PasswordUtils.encryptPassword(password, seed);
	}

	private String decryptPassword(String password) {
		return PasswordUtils.decryptPassword(password, seed);
	}

	private void reEncryptPassword(String oldSeed) {
		// The stored passwords of the local tasks are encrypted again with the new seed.
		if (null == _main)
			return;
		// Only fields flagged as encrypted are converted; every task records the new seed, and the
		// file is saved once afterward.
		for (Object o : _main.values()) {
			ScheduleTagData task = (ScheduleTagData) o;
			if (task.isEncrypted())
				task.setPassword(PasswordUtils.reEncryptWithNewSeed(task.getPassword(), oldSeed, seed));
			if (task.isProxypasswordencrypted())
				task.setProxypassword(PasswordUtils.reEncryptWithNewSeed(task.getProxypassword(), oldSeed, seed));
			task.setSeed(seed);
		}
		saveCronEntries();
	}

	/**
	 * Imports tasks from an archive after checking admin rights, with both schedulers on standby.
	 * Passwords are re-encrypted from the archive's seed to the current one; archives from before
	 * the AES scheme use OLDSEEDVAL and no decoding. Both password fields are then flagged
	 * encrypted so updateTask does not encrypt them again, and a failing task is logged and
	 * skipped.
	 */
	@Override
	public void updateTasksForArchive(ConfigMap map, String archiveSeed, String oldAlgoValue, int majorVersion, int minorVersion) throws ServiceException {

		SecurityService security = ServiceFactory.getSecurityService();
		security.authenticateAdmin();
		String oldSeed = archiveSeed;
		boolean useNoEncodingForDecryption = false;
		//archives without AES encryption use no decoding scheme
		if (!PasswordUtils.isAESS(majorVersion, minorVersion)) {
			useNoEncodingForDecryption = true;
			oldSeed = OLDSEEDVAL;
		}

		synchronized (_main) {
			Enumeration enu = map.elements();

			ScheduleTagData cte = null;
			pauseScheduler();
			while (enu.hasMoreElements()) {
				try {

					Map tmap = (Map) enu.nextElement();
					cte = new ScheduleTagData(tmap, _logFlag, seed);

					String encPassword = (String) cte.get("password");
					String newEncPassword;
					if (encPassword != null && encPassword.length() > 0) {
						newEncPassword = PasswordUtils.reEncryptWithNewSeed(encPassword, oldSeed, seed, useNoEncodingForDecryption, oldAlgoValue,
								majorVersion, minorVersion);
						cte.setPassword(newEncPassword);
						cte.setSeed(seed);
					}

					// re-encrypting for proxy password
					String encProxyPassword = (String) cte.get("proxy_password");
					if (encProxyPassword != null && encProxyPassword.length() > 0) {

						// Proxy passwords from major versions below 9 are treated as plain text
						// and encrypted fresh with the current seed.
						if (majorVersion < 9) {
							encProxyPassword = PasswordUtils.encryptPassword(encProxyPassword, seed);
						} else {
							encProxyPassword = PasswordUtils.reEncryptWithNewSeed(encProxyPassword, oldSeed, seed, oldAlgoValue, majorVersion,
									minorVersion);
						}
						cte.setProxypassword(encProxyPassword);
					}

					cte.setEncrypted(true);
					cte.setProxypasswordencrypted(true);
					updateTask(cte);
				} catch (Exception ex) {
					CFLogs.SCHEDULER_LOG.error(ex);
				}
			}
			resumeScheduler();
		}
	}

	/**
	 * Builds or replaces one server-mode, non-clustered task in group DEFAULT from migrated
	 * settings, with fixed values: repeat -1, misfire NEXT_REMAINING, priority 5, overwrite on. An
	 * entry found in _main under the bare task name is deleted first. Passwords are converted as
	 * in updateTasksForArchive, the task goes through updateTask, and any error is logged and
	 * rethrown.
	 */
	public void updateTaskForMigration(String task, String operation, String url, String file, String path, Date startdate, Date enddate,
			Date starttime, Date endtime, String interval, boolean publish, String requesttimeout, String password, String username,
			String proxyserver, String proxyUser, String proxyPassword, boolean resolveurl, String httpport, String httpproxyport, boolean paused,
			boolean disabled, String oldSeed, String oldAlgoValue, int majorVersion, int minorVersion) throws ServiceException {

		SecurityService security = ServiceFactory.getSecurityService();
		security.authenticateAdmin();
		synchronized (_main) {
			try {
				ScheduleTagData scheduleTagData = new ScheduleTagData();
				Object obj = _main.get(task);
				if (obj instanceof ScheduleTagData) {
					scheduleTagData = (ScheduleTagData) obj;
					deleteTask(scheduleTagData.getTask(), scheduleTagData.getGroup(), scheduleTagData.getMode());
				}
				scheduleTagData.setTask(task);
				scheduleTagData.setPublish(publish);
				scheduleTagData.setReqtimeout(requesttimeout);
				scheduleTagData.setUsername(username);
				scheduleTagData.setProxyserver(proxyserver);
				scheduleTagData.setProxyuser(proxyUser);
				scheduleTagData.setResolveUrl(resolveurl);
				scheduleTagData.setPort(httpport);
				scheduleTagData.setProxyport(httpproxyport);
				scheduleTagData.setFile(file);
				scheduleTagData.setPath(path);
				scheduleTagData.setUrl(url);
				scheduleTagData.setInterval(interval);
				scheduleTagData.setStartdate(startdate);
				scheduleTagData.setStarttime(starttime);
				scheduleTagData.setEnddate(enddate);
				scheduleTagData.setEndtime(endtime);
				scheduleTagData.setGroup("DEFAULT");
				scheduleTagData.setRepeat("-1");
				scheduleTagData.setClustered(false);
				scheduleTagData.setMode("server");
				scheduleTagData.setOverwrite(true);
				scheduleTagData.setChianedtasks("invokehandler");
				scheduleTagData.setMisfire("NEXT_REMAINING");
				scheduleTagData.setPriority("5");
				scheduleTagData.init();
				// Set after init() so the Paused status is what the task carries into updateTask.
				if (paused)
					scheduleTagData.setStatus("Paused");

				boolean useNoEncodingForDecryption = false;
				//archives without AES encryption use no decoding scheme
				if (!PasswordUtils.isAESS(majorVersion, minorVersion)) {
					useNoEncodingForDecryption = true;
					oldSeed = OLDSEEDVAL;
				}

				if (password != null)
					password = PasswordUtils.reEncryptWithNewSeed(password, oldSeed, seed, useNoEncodingForDecryption, oldAlgoValue, majorVersion,
							minorVersion);
				// re-encrypting for proxy password
				if (proxyPassword != null)
				{
					if (majorVersion < 9) {
						proxyPassword = PasswordUtils.encryptPassword(proxyPassword, seed);
					} else {
						proxyPassword = PasswordUtils.reEncryptWithNewSeed(proxyPassword, oldSeed, seed, oldAlgoValue, majorVersion, minorVersion);
					}
				}
				scheduleTagData.setPassword(password);
				scheduleTagData.setProxypassword(proxyPassword);
				scheduleTagData.setEncrypted(true);
				scheduleTagData.setProxypasswordencrypted(true);
				updateTask(scheduleTagData);
			} catch (Exception ex) {
				CFLogs.SCHEDULER_LOG.error(ex);
				throw new ServiceException(ex);
			}
		}
	}

	/**
	 * Clears the datasource name, shuts the clustered scheduler down ignoring errors, and saves
	 * the empty name so the next load() builds no clustered scheduler.
	 */
	public void disableCluster() throws ServiceException {
		dsname = "";
		try {
			cScheduler.shutdown();
		} catch (SchedulerException e) {
		}
		cScheduler = null;
		store();
	}

	/**
	 * Returns the string true when the file's extension is listed, otherwise the whole allowed
	 * list. For example report.LOG with txt,log returns true, while data.csv returns txt,log. A
	 * name with no dot, or only a leading dot, is never accepted.
	 */
	public String checkAllowedFileExtensions(String file) throws ServiceException {

		int index = file.lastIndexOf(".");
		if (index > 0) {
			String extension = file.substring(index + 1, file.length());
			String[] extns = extensions.split(",");
			for (String ext : extns) {
				if (ext.equalsIgnoreCase(extension))
					return "true";
			}
		}
		return extensions;
	}

	/**
	 * Sets dsname first because the support check, table creation and scheduler build all read the
	 * static field; any failure, or a null scheduler, restores the previous name. On success the
	 * clustered cache is reloaded from the new store and the name is saved.
	 */
	public void setClusterDsnName(String dsn, boolean createtables) throws ServiceException {
		FeatureRouter.getInstance().allowFeature(EFRConstants.scheduler_new_features, null);
		String temp = dsname;
		dsname = dsn;

		try {
			if (!verifyClusterDBSupport()) {
				dsname = temp;
				throw new ClusterDBNotSupportedException(SUPPORTED_CLUSTER_DBS.toString());
			}

			if (createtables)
				createTablesForCluster();

			cScheduler = getScheduler(true); //clustered one is initialized

			if (null == cScheduler)
				dsname = temp;
			else {
				_mainClustered.clear();
				loadClusteredTasks();
			}

			store();

		} catch (ServiceException ex) {
			dsname = temp;
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);
		} catch (Exception ex) {
			dsname = temp;
			CFLogs.SCHEDULER_LOG.error(ex);
			throw new ServiceException(ex);
		}

	}

	/**
	 * For example, Oracle maps to oracle and is supported, PostgreSQL maps to postgres and is
	 * rejected, and a product missing from DBNAMEMAP maps to null and is rejected.
	 */
	private boolean verifyClusterDBSupport() throws Exception {
		CFDataSource datasource = getDatasource();
		String dbtype = datasource.getConnection().getMetaData().getDatabaseProductName();
		String type = (String) DBNAMEMAP.get(dbtype);
		if (SUPPORTED_CLUSTER_DBS.contains(type))
			return true;

		return false;
	}

	public String getClusterDsnName() throws ServiceException {

		return dsname;
	}

	/**
	 * Loads quartz.properties from the lib directory when present, adding the JDBC job store
	 * settings for the cluster. Both schedulers get the CronListener as job and trigger listener.
	 * For the cluster, every stored trigger and its job are deleted and scheduled again before
	 * start; start errors are only logged.
	 */
	public static Scheduler getScheduler(boolean isCluster) throws Exception {
		StdSchedulerFactory factory = null;
		Properties prop = null;

		prop = new Properties();
		File f = new File(ServiceFactory.getRuntimeService().getLibDir() + "/quartz/quartz.properties");
		if (f.exists()) {
			prop.load(new FileInputStream(f));
		}

		if (isCluster) {
			try {
				// putAll lets the database settings override the file's matching keys.
				prop.putAll(getQrtzDbProperties());
				if (null == prop)

					return null;
				factory = new StdSchedulerFactory(prop);
			} catch (Exception ex) {
				CFLogs.SCHEDULER_LOG.error(ex);
			}
		} else {

			factory = new StdSchedulerFactory(prop);
		}

		Scheduler sched = null;
		try {
			sched = factory.getScheduler();
		} catch (SchedulerException ex) {
			CFLogs.SCHEDULER_LOG.error(ex);
		}

		CronListener listener = new CronListener("cronlistener");
		sched.getListenerManager().addJobListener(listener);
		sched.getListenerManager().addTriggerListener(listener);

		//re-register the jobs already stored in the clustered job store
		if (isCluster) {
			List<String> groups = sched.getTriggerGroupNames();
			for (String group : groups) {
				Set<TriggerKey> trigs = sched.getTriggerKeys(GroupMatcher.triggerGroupContains(group));
				for (TriggerKey trig : trigs) {
					Trigger t = sched.getTrigger(trig);
					JobDetail jd = sched.getJobDetail(t.getJobKey());
					// The job detail and trigger are read before deletion, so the same objects are
					// scheduled again.
					sched.deleteJob(t.getJobKey());
					sched.unscheduleJob(t.getKey());
					sched.scheduleJob(jd, t);
				}
			}
		}

		try {

			sched.start();
		} catch (SchedulerException e) {
			CFLogs.SCHEDULER_LOG.error(e);
		}

		return sched;
	}

	/**
	 * Only the clustered case is checked; the local scheduler is simply returned, null before
	 * load() has built it.
	 */
	static Scheduler getSchedulerInstance(boolean clustered) {
		if (clustered) {
			if (null == cScheduler)
				throw new ClusterNotEnabledException();
			return cScheduler;
		}
		return ncScheduler;
	}

	/**
	 * Configures a clustered JobStoreTX with 20 threads, automatic instance ids and tables
	 * prefixed qrtz_. The Quartz datasource is named after the database, or the SID for Oracle,
	 * and gets its connections from ConnectionProviderImpl. For example, database cfdb yields the
	 * key org.quartz.dataSource.cfdb.connectionProvider.class.
	 */
	private static Properties getQrtzDbProperties() throws Exception {

		Properties prop = new Properties();
		CFDataSource datasource = getDatasource();
		DataSourceDef dsdef = datasource.getDataSourceDef();
		String database = dsdef.getDatabase();
		String product = ((CFDataSource) datasource).getConnection().getMetaData().getDatabaseProductName();
		// The product name is compared with the short name oracle ignoring case, so a product
		// named Oracle matches.
		if (product.equalsIgnoreCase(DBNAMEMAP.get("Oracle"))) {
			database = dsdef.getSid();
		}
		prop.put("org.quartz.threadPool.class", "org.quartz.simpl.SimpleThreadPool");
		prop.put("org.quartz.threadPool.threadCount", "20");
		prop.put("org.quartz.jobStore.class", "org.quartz.impl.jdbcjobstore.JobStoreTX");
		prop.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
		prop.put("org.quartz.scheduler.instanceId", "AUTO");
		prop.put("org.quartz.scheduler.instanceName", "MyClusteredScheduler");

		prop.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.StdJDBCDelegate");
		if(product.equalsIgnoreCase(DBNAMEMAP.get("postgres")))
			prop.put("org.quartz.jobStore.driverDelegateClass", "org.quartz.impl.jdbcjobstore.PostgreSQLDelegate");

		prop.put("org.quartz.jobStore.dataSource", database);
		prop.put("org.quartz.dataSource." + database + ".connectionProvider.class", "coldfusion.scheduling.ConnectionProviderImpl");
		prop.put("org.quartz.jobStore.tablePrefix", "qrtz_");
		prop.put("org.quartz.jobStore.isClustered", "true");

		return prop;
	}

	public void deleteTask(String taskname, String groupname) throws ServiceException {

		deleteTask(taskname, groupname, "server");
	}

	/**
	 * Thrown by getSchedulerInstance(true) when no clustered scheduler exists, and by updateTask
	 * for a clustered task in that state.
	 */
	public static class ClusterNotEnabledException extends NeoException{
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Carries the name of a group not found among the local scheduler's groups.
	 */
	public static class GroupNotPresentException extends NeoException {
		private static final long serialVersionUID = 1L;
		public String group = "";

		public GroupNotPresentException(String grp) {
			group = grp;
		}
	}

	/**
	 * Raised by runCall for a paused task; Task holds its name.
	 */
	public class TaskPausedException extends NeoException {
		public String Task;

		TaskPausedException(String Task) {
			this.Task = Task;
		}
	}

	public class ResumeExpiredTaskException extends NeoException {
		public String Task;

		ResumeExpiredTaskException(String Task) {
			this.Task = Task;
		}
	}

	/**
	 * Raised by pauseTask and resumeTask for a task past its final fire time when the caller asks
	 * for exceptions.
	 */
	public class PauseExpiredTaskException extends NeoException {
		public String Task;

		PauseExpiredTaskException(String Task) {
			this.Task = Task;
		}
	}

	/**
	 * Raised when a chained task is paused or resumed directly.
	 */
	public class PauseResumeChainedtaskException extends NeoException {
		public String Task;

		PauseResumeChainedtaskException(String Task) {
			this.Task = Task;
		}
	}
	
	/**
	 * Carries the supported short names as formatted by Set.toString.
	 */
	public class ClusterDBNotSupportedException extends NeoException {
		public String dbs;
		ClusterDBNotSupportedException(String dbs) {
			this.dbs=dbs;
		}
	}
	
/**
 * Puts both schedulers on standby so no trigger fires until resumeScheduler. Errors, including
 * clustering being off, are ignored.
 */
public void pauseScheduler() {
		
		try {
			Scheduler cScheduler = getSchedulerInstance(true);
			if(cScheduler!=null)
			cScheduler.standby();
		} catch (Exception e) {
		}
		
		try {
			Scheduler ncScheduler = getSchedulerInstance(false);
			if(ncScheduler!=null) 
			ncScheduler.standby();
		} catch (SchedulerException e) {
		}
	}

	/**
	 * Calling start() on a standby scheduler resumes firing; fires missed during standby follow
	 * each trigger's misfire rule. Errors, including clustering being off, are ignored.
	 */
	public void resumeScheduler() {
		
			try {
				Scheduler cScheduler = getSchedulerInstance(true);
				if(cScheduler!=null)
				cScheduler.start();
			} catch (Exception e) {
			}
			try {
				Scheduler ncScheduler = getSchedulerInstance(false);
				if(ncScheduler!=null)
				ncScheduler.start();
			} catch (SchedulerException e) {
			}
		
		}
	
}
