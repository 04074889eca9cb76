package coldfusion.scheduling;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.quartz.JobDetail;
import org.quartz.Trigger;

/**
 * The settings of one scheduled task, and the Quartz job and trigger made from them.
 */
public class ScheduleTagData extends HashMap implements Serializable {

    private String appname;
    private String group;
    private String task;
    private String mode;
    private String status;
    private String chianedtasks;
    private String crontime;
    private Date enddate;
    private Date endtime;
    private Date startdate;
    private Date starttime;
    private Date lastfire;
    private Date nextfire;
    private String eventhandler;
    private String eventhandlerrp;
    private String exclude;
    private String file;
    private String interval;
    private String misfire;
    private String onexception;
    private boolean overwrite;
    private String password;
    private String path;
    private String priority;
    private String proxypassword;
    private String proxyport;
    private String proxyserver;
    private String proxyuser;
    private String remainingCount;
    private String repeat;
    private String reqtimeout;
    private String retrycount;
    private String url;
    private String username;
    private boolean chained;
    private boolean clustered;
    private boolean encrypted;
    private boolean proxypasswordencrypted;
    private boolean publish;
    private boolean resolveUrl;
    private String port;
    private String seed;

    public ScheduleTagData() {
    }

    public ScheduleTagData(Map settings, boolean logFlag, String seed) {
        throw new UnsupportedOperationException("not written yet");
    }

    public void init() {
        throw new UnsupportedOperationException("not written yet");
    }

    public JobDetail getJobdetail() {
        throw new UnsupportedOperationException("not written yet");
    }

    public Trigger getTrigger() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getGroupName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getFullGroupName() {
        throw new UnsupportedOperationException("not written yet");
    }

    public String getAppname() {
        return appname;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getChianedtasks() {
        return chianedtasks;
    }

    public void setChianedtasks(String chianedtasks) {
        this.chianedtasks = chianedtasks;
    }

    public String getCrontime() {
        return crontime;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public Date getEndtime() {
        return endtime;
    }

    public void setEndtime(Date endtime) {
        this.endtime = endtime;
    }

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getStarttime() {
        return starttime;
    }

    public void setStarttime(Date starttime) {
        this.starttime = starttime;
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
        return eventhandler;
    }

    public String getEventhandlerrp() {
        return eventhandlerrp;
    }

    public String getExclude() {
        return exclude;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getInterval() {
        return interval;
    }

    public void setInterval(String interval) {
        this.interval = interval;
    }

    public String getMisfire() {
        return misfire;
    }

    public void setMisfire(String misfire) {
        this.misfire = misfire;
    }

    public String getOnexception() {
        return onexception;
    }

    public boolean getOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public String getProxypassword() {
        return proxypassword;
    }

    public void setProxypassword(String proxypassword) {
        this.proxypassword = proxypassword;
    }

    public String getProxyport() {
        return proxyport;
    }

    public void setProxyport(String proxyport) {
        this.proxyport = proxyport;
    }

    public String getProxyserver() {
        return proxyserver;
    }

    public void setProxyserver(String proxyserver) {
        this.proxyserver = proxyserver;
    }

    public String getProxyuser() {
        return proxyuser;
    }

    public void setProxyuser(String proxyuser) {
        this.proxyuser = proxyuser;
    }

    public String getRemainingCount() {
        return remainingCount;
    }

    public void setRemainingCount(String remainingCount) {
        this.remainingCount = remainingCount;
    }

    public String getRepeat() {
        return repeat;
    }

    public void setRepeat(String repeat) {
        this.repeat = repeat;
    }

    public String getReqtimeout() {
        return reqtimeout;
    }

    public void setReqtimeout(String reqtimeout) {
        this.reqtimeout = reqtimeout;
    }

    public String getRetrycount() {
        return retrycount;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean isChained() {
        return chained;
    }

    public boolean isClustered() {
        return clustered;
    }

    public void setClustered(boolean clustered) {
        this.clustered = clustered;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isProxypasswordencrypted() {
        return proxypasswordencrypted;
    }

    public void setProxypasswordencrypted(boolean proxypasswordencrypted) {
        this.proxypasswordencrypted = proxypasswordencrypted;
    }

    public boolean isPublish() {
        return publish;
    }

    public void setPublish(boolean publish) {
        this.publish = publish;
    }

    public boolean isResolveUrl() {
        return resolveUrl;
    }

    public void setResolveUrl(boolean resolveUrl) {
        this.resolveUrl = resolveUrl;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public void setSeed(String seed) {
        this.seed = seed;
    }
}
