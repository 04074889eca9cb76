package coldfusion.scheduling;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.quartz.CalendarIntervalScheduleBuilder;
import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.ScheduleBuilder;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;

/**
 * The settings of one scheduled task, and the Quartz job and trigger made from them.
 *
 * The settings are the map's entries (the form stored in the cron config file): task, group,
 * mode ("server" or "application"), appname, status, url, port, file, path, publish, overwrite,
 * interval (seconds, once, daily, weekly or monthly), crontime, startdate, starttime, enddate,
 * endtime, repeat, username, password, proxyserver, proxyport, proxyuser, proxy_password,
 * requesttimeout (seconds), resolveurl, misfire, onexception, oncomplete (the chained tasks),
 * chained, eventhandler, exclude, priority, retrycount, clustered, encrypted,
 * proxypasswordencrypted. The fire times and remaining count are read from the running trigger
 * and are not stored.
 */
public class ScheduleTagData extends HashMap implements Serializable {

    /**
     * The transient fields are not part of the stored form; after deserialization the job and
     * trigger are null and are rebuilt on first use.
     */
    private transient Date lastfire;
    private transient Date nextfire;
    private transient String remainingCount;
    private transient boolean logFlag;
    private transient String seed;
    private transient JobDetail jobdetail;
    private transient Trigger trigger;

    static {
        // The config file holds the map's entries only: no bean property is written (XMLEncoder
        // skips a property marked transient).
        try {
            for (PropertyDescriptor p : Introspector.getBeanInfo(ScheduleTagData.class).getPropertyDescriptors()) {
                p.setValue("transient", Boolean.TRUE);
            }
        } catch (IntrospectionException e) {
            // A failure here leaves the class unusable, since every later use of it fails.
            throw new ExceptionInInitializerError(e);
        }
    }

    public ScheduleTagData() {
    }

    /** A task restored from its stored settings. */
    public ScheduleTagData(Map settings, boolean logFlag, String seed) {
        // The stored settings go in first, so init only fills in the ones that are missing.
        putAll(settings);
        this.logFlag = logFlag;
        this.seed = seed;
        init();
    }

    /** Fills in the defaults: server mode, the owner's name, status Running. */
    public void init() {
        if (CronUtil.stringNullCheck(getMode())) {
            setMode("server");
        }
        if (get("appname") == null) {
            // Outside a request, an application task gets the appname "", and its group then falls
            // back to the server's (see getFullGroupName).
            put("appname", "server".equalsIgnoreCase(getMode()) ? CronUtil.getServerName() : CronUtil.getApplicationName());
        }
        if (getStatus() == null) {
            setStatus("Running");
        }
        // Dropping the cached job and trigger makes changed settings take effect on the next get.
        jobdetail = null;
        trigger = null;
    }

    /** The task's job; it is stored without a trigger (durable) when the task has none. */
    public JobDetail getJobdetail() {
        if (jobdetail == null) {
            // getTrigger runs first; Quartz rejects a non-durable job added without a trigger,
            // which a chained task has none of.
            jobdetail = JobBuilder.newJob(CronJob.class).withIdentity(CronUtil.getJobname(getTask()), getFullGroupName())
                    .storeDurably(getTrigger() == null).build();
        }
        return jobdetail;
    }

    /**
     * The task's trigger from its start, end, interval or cron time, or null for a chained task,
     * which runs only when the task before it completes. Without a start it starts now.
     */
    public Trigger getTrigger() {
        if (trigger == null && !isChained()) {
            // The start is startdate at starttime; with neither one, there is no start.
            Date start = at(getStartdate(), getStarttime());
            // An end date without an end time ends the task after that day.
            Date end = getEnddate() == null ? null : getEndtime() != null ? at(getEnddate(), getEndtime())
                    : new Date(at(getEnddate(), null).getTime() + 86399000L);
            // With no start, the task starts as soon as it is scheduled.
            Date first = start == null ? new Date() : start;
            TriggerBuilder builder = TriggerBuilder.newTrigger().withIdentity(CronUtil.getTriggername(getTask()), getFullGroupName())
                    .startAt(first).endAt(monthlyEnd(first, end));
            if (!CronUtil.stringNullCheck(getPriority())) {
                // A non-numeric priority throws NumberFormatException, and no trigger is built.
                builder.withPriority(Integer.parseInt(getPriority().trim()));
            }
            trigger = builder.withSchedule(schedule()).build();
        }
        return trigger;
    }

    private ScheduleBuilder schedule() {
        // Any other misfire value leaves the builder's default misfire handling.
        boolean fireNow = "fire_now".equalsIgnoreCase(getMisfire());
        if (!CronUtil.stringNullCheck(getCrontime())) {
            // A crontime overrides the interval and the repeat; the start and end still apply.
            CronScheduleBuilder cron = CronScheduleBuilder.cronSchedule(getCrontime().trim());
            return fireNow ? cron.withMisfireHandlingInstructionFireAndProceed() : cron;
        }
        String interval = getInterval() == null ? "once" : getInterval().trim().toLowerCase();
        if (interval.equals("monthly")) {
            // Monthly runs keep their calendar position; the calendar schedule has no repeat
            // count, so monthlyEnd enforces repeat through the end time.
            CalendarIntervalScheduleBuilder monthly = CalendarIntervalScheduleBuilder.calendarIntervalSchedule().withIntervalInMonths(1);
            return fireNow ? monthly.withMisfireHandlingInstructionFireAndProceed() : monthly;
        }
        // Named intervals become seconds; any other text must be a number of seconds, or parseLong
        // throws.
        long seconds = interval.equals("daily") ? 86400 : interval.equals("weekly") ? 604800
                : interval.equals("once") || interval.equals("") ? 0 : Long.parseLong(interval);
        SimpleScheduleBuilder simple = SimpleScheduleBuilder.simpleSchedule();
        // An interval of 0 ("once" or blank) gives a single run at the start.
        if (seconds > 0) {
            // repeat counts runs, not repeats: repeat 3 gives withRepeatCount(2), which is 3 runs;
            // a blank repeat or one of 0 or less repeats forever.
            int repeat = CronUtil.stringNullCheck(getRepeat()) ? -1 : Integer.parseInt(getRepeat().trim());
            simple.withIntervalInSeconds((int) seconds);
            simple = repeat > 0 ? simple.withRepeatCount(repeat - 1) : simple.repeatForever();
        }
        // Simple schedules use fire-now on misfire, while cron and monthly schedules use
        // fire-and-proceed.
        return fireNow ? simple.withMisfireHandlingInstructionFireNow() : simple;
    }

    /** The end of a monthly task: its end, or sooner once its repeat count of runs is done. */
    private Date monthlyEnd(Date first, Date end) {
        // Only a monthly interval without a crontime and with a repeat gets a computed end.
        if (!CronUtil.stringNullCheck(getCrontime()) || getInterval() == null
                || !getInterval().trim().equalsIgnoreCase("monthly") || CronUtil.stringNullCheck(getRepeat())) {
            return end;
        }
        int repeat = Integer.parseInt(getRepeat().trim());
        if (repeat <= 0) {
            return end;
        }
        Calendar last = Calendar.getInstance();
        last.setTime(first);
        // Repeat 3 from a first run on the 5th puts the last run on the 5th two months later.
        last.add(Calendar.MONTH, repeat - 1);
        // Quartz runs a task only before its end, so the end is just after the last run.
        last.add(Calendar.MILLISECOND, 1);
        // The earlier of the computed end and the task's own end wins.
        return end == null || last.getTime().before(end) ? last.getTime() : end;
    }

    /**
     * The day of date at the time of day of time; a missing time is midnight. Without a date, a
     * time of day (CFML gives it the day 1899-12-30) is today's, and a time with its own day (the
     * trigger's start, which listing the task keeps as its start time) is taken as it is.
     */
    private static Date at(Date date, Date time) {
        // With neither a date nor a time there is no bound: no start means now, and no end means
        // none.
        if (date == null && time == null) {
            return null;
        }
        Calendar day = Calendar.getInstance();
        Calendar clock = Calendar.getInstance();
        clock.setTimeInMillis(time == null ? 0 : time.getTime());
        if (date != null) {
            day.setTime(date);
        } else if (clock.get(Calendar.YEAR) > 1899) {
            return time;
        }
        // The hour, minute and second come from the time; milliseconds are always zeroed.
        day.set(Calendar.HOUR_OF_DAY, time == null ? 0 : clock.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, time == null ? 0 : clock.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, time == null ? 0 : clock.get(Calendar.SECOND));
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /** The group, DEFAULT when blank. */
    public String getGroupName() {
        return CronUtil.stringNullCheck(getGroup()) ? "DEFAULT" : getGroup();
    }

    public String getFullGroupName() {
        // The appname is passed as the mode: "server" and a blank appname both give the server
        // owner, and an application name is used as the owner.
        return CronUtil.getFullGroupName(getGroup(), getAppname());
    }

    boolean getLogFlag() {
        return logFlag;
    }

    String getSeed() {
        return seed;
    }

    private String string(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    private boolean flag(String key) {
        Object value = get(key);
        // Booleans are used as they are; any other value is true only for the text "true" in any
        // case, and null is false.
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : value != null && Boolean.parseBoolean(value.toString());
    }

    private Date date(String key) {
        // A stored value that is not a Date throws ClassCastException.
        return (Date) get(key);
    }

    public String getAppname() {
        return string("appname");
    }

    public String getGroup() {
        return string("group");
    }

    public void setGroup(String group) {
        put("group", group);
    }

    public String getTask() {
        return string("task");
    }

    public void setTask(String task) {
        put("task", task);
    }

    public String getMode() {
        return string("mode");
    }

    public void setMode(String mode) {
        put("mode", mode);
    }

    public String getStatus() {
        return string("status");
    }

    public void setStatus(String status) {
        put("status", status);
    }

    public String getChianedtasks() {
        // This getter reads the "oncomplete" entry.
        return string("oncomplete");
    }

    public void setChianedtasks(String chianedtasks) {
        put("oncomplete", chianedtasks);
    }

    public String getCrontime() {
        return string("crontime");
    }

    public Date getEnddate() {
        return date("enddate");
    }

    public void setEnddate(Date enddate) {
        put("enddate", enddate);
    }

    public Date getEndtime() {
        return date("endtime");
    }

    public void setEndtime(Date endtime) {
        put("endtime", endtime);
    }

    public Date getStartdate() {
        return date("startdate");
    }

    public void setStartdate(Date startdate) {
        put("startdate", startdate);
    }

    public Date getStarttime() {
        return date("starttime");
    }

    public void setStarttime(Date starttime) {
        put("starttime", starttime);
    }

    public Date getLastfire() {
        return lastfire;
    }

    public void setLastfire(Date lastfire) {
        this.lastfire = lastfire;
    }

    public Date getNextfire() {
        return nextfire;
    }

    public void setNextfire(Date nextfire) {
        this.nextfire = nextfire;
    }

    public String getEventhandler() {
        return string("eventhandler");
    }

    /** The event handler as it was given. */
    public String getEventhandlerrp() {
        // This returns the same entry as getEventhandler.
        return string("eventhandler");
    }

    public String getExclude() {
        return string("exclude");
    }

    public String getFile() {
        return string("file");
    }

    public void setFile(String file) {
        put("file", file);
    }

    public String getInterval() {
        return string("interval");
    }

    public void setInterval(String interval) {
        put("interval", interval);
    }

    public String getMisfire() {
        return string("misfire");
    }

    public void setMisfire(String misfire) {
        put("misfire", misfire);
    }

    public String getOnexception() {
        return string("onexception");
    }

    public boolean getOverwrite() {
        return flag("overwrite");
    }

    public void setOverwrite(boolean overwrite) {
        put("overwrite", Boolean.valueOf(overwrite));
    }

    public String getPassword() {
        return string("password");
    }

    public void setPassword(String password) {
        put("password", password);
    }

    public String getPath() {
        return string("path");
    }

    public void setPath(String path) {
        put("path", path);
    }

    public String getPort() {
        return string("port");
    }

    public String getPriority() {
        return string("priority");
    }

    public void setPriority(String priority) {
        put("priority", priority);
    }

    public String getProxypassword() {
        return string("proxy_password");
    }

    public void setProxypassword(String proxypassword) {
        put("proxy_password", proxypassword);
    }

    public String getProxyport() {
        return string("proxyport");
    }

    public void setProxyport(String proxyport) {
        put("proxyport", proxyport);
    }

    public String getProxyserver() {
        return string("proxyserver");
    }

    public void setProxyserver(String proxyserver) {
        put("proxyserver", proxyserver);
    }

    public String getProxyuser() {
        return string("proxyuser");
    }

    public void setProxyuser(String proxyuser) {
        put("proxyuser", proxyuser);
    }

    public String getRemainingCount() {
        // This comes from the running trigger and is not part of the map's settings.
        return remainingCount;
    }

    public void setRemainingCount(String remainingCount) {
        this.remainingCount = remainingCount;
    }

    public String getRepeat() {
        return string("repeat");
    }

    public void setRepeat(String repeat) {
        put("repeat", repeat);
    }

    public String getReqtimeout() {
        return string("requesttimeout");
    }

    public void setReqtimeout(String reqtimeout) {
        put("requesttimeout", reqtimeout);
    }

    public String getRetrycount() {
        return string("retrycount");
    }

    public String getUrl() {
        return string("url");
    }

    public void setUrl(String url) {
        put("url", url);
    }

    public String getUsername() {
        return string("username");
    }

    public void setUsername(String username) {
        put("username", username);
    }

    public boolean isChained() {
        return flag("chained");
    }

    public boolean isClustered() {
        return flag("clustered");
    }

    public void setClustered(boolean clustered) {
        put("clustered", Boolean.valueOf(clustered));
    }

    public boolean isEncrypted() {
        return flag("encrypted");
    }

    public void setEncrypted(boolean encrypted) {
        put("encrypted", Boolean.valueOf(encrypted));
    }

    public boolean isProxypasswordencrypted() {
        return flag("proxypasswordencrypted");
    }

    public void setProxypasswordencrypted(boolean proxypasswordencrypted) {
        put("proxypasswordencrypted", Boolean.valueOf(proxypasswordencrypted));
    }

    public boolean isPublish() {
        return flag("publish");
    }

    public void setPublish(boolean publish) {
        put("publish", Boolean.valueOf(publish));
    }

    public boolean isResolveUrl() {
        return flag("resolveurl");
    }

    public void setResolveUrl(boolean resolveUrl) {
        put("resolveurl", Boolean.valueOf(resolveUrl));
    }

    public void setPort(String port) {
        put("port", port);
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }
}
