package coldfusion.tagext.lang;

import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.Cast;
import coldfusion.scheduling.CronServiceImpl;
import coldfusion.scheduling.ScheduleTagData;
import coldfusion.server.ServiceException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import java.security.Permission;
import java.util.Date;

import javax.servlet.jsp.JspException;

/**
 * cfschedule: action update (create or replace the task), delete, pause, resume, run, list (a
 * query in the variable named by result), pauseall and resumeall, through the cron service. The
 * task's other attributes are its settings (see ScheduleTagData); mode is server (the default)
 * or application.
 */
public final class ScheduleTag extends GenericTag {

    private static final GenericTagPermission tp = new GenericTagPermission("cfschedule");

    private String action;
    /**
     * The default variable name for list. release restores it.
     */
    private String result = "cfschedule";
    private ScheduleTagData data = new ScheduleTagData();

    protected Permission getPermission() {
        return tp;
    }

    public void setAction(String s) { action = s; }
    public void setResult(String s) { result = s; }
    public void setTask(String s) { data.setTask(s); }
    public void setGroup(String s) { data.setGroup(s); }
    public void setMode(String s) { data.setMode(s); }
    public void setUrl(String s) { data.setUrl(s); }
    public void setPort(String s) { data.setPort(s); }
    public void setInterval(String s) { data.setInterval(s); }
    /**
     * Settings without a typed setter go into data's map under the attribute's name.
     */
    public void setCrontime(String s) { data.put("crontime", s); }
    public void setStartdate(Object o) { data.setStartdate(date(o)); }
    public void setStarttime(Object o) { data.setStarttime(date(o)); }
    public void setEnddate(Object o) { data.setEnddate(date(o)); }
    public void setEndtime(Object o) { data.setEndtime(date(o)); }
    public void setRepeat(String s) { data.setRepeat(s); }
    public void setPublish(boolean b) { data.setPublish(b); }
    public void setFile(String s) { data.setFile(s); }
    public void setPath(String s) { data.setPath(s); }
    public void setOverwrite(boolean b) { data.setOverwrite(b); }
    public void setUsername(String s) { data.setUsername(s); }
    public void setPassword(String s) { data.setPassword(s); }
    public void setProxyserver(String s) { data.setProxyserver(s); }
    public void setProxyport(String s) { data.setProxyport(s); }
    public void setProxyuser(String s) { data.setProxyuser(s); }
    public void setProxypassword(String s) { data.setProxypassword(s); }
    public void setRequesttimeout(String s) { data.setReqtimeout(s); }
    public void setResolveurl(boolean b) { data.setResolveUrl(b); }
    public void setPriority(String s) { data.setPriority(s); }
    public void setOnmisfire(String s) { data.setMisfire(s); }
    public void setOnexception(String s) { data.put("onexception", s); }
    /**
     * oncomplete is stored as the chained tasks.
     */
    public void setOncomplete(String s) { data.setChianedtasks(s); }
    public void setEventhandler(String s) { data.put("eventhandler", s); }
    public void setExclude(String s) { data.put("exclude", s); }
    public void setRetrycount(String s) { data.put("retrycount", s); }
    public void setCluster(boolean b) { data.setClustered(b); }

    /** A plain Date, which the cron config file can store (an OleDateTime has no constructor without arguments). */
    private static Date date(Object o) {
        return new Date(Cast._Date(o).getTime());
    }

    public void release() {
        action = null;
        result = "cfschedule";
        // A fresh ScheduleTagData is created so that no setting of the previous tag carries over
        // to a reused instance.
        data = new ScheduleTagData();
        super.release();
    }

    public int doStartTag() throws JspException {
        // Paired with onTagEnd in the finally block, which also runs when an action throws.
        onTagStart();
        try {
            CronServiceImpl cron = (CronServiceImpl) ServiceFactory.getCronService();
            String task = data.getTask();
            String group = data.getGroup();
            // A missing mode is server. For update, the default is written back into data before
            // the task is stored.
            String mode = data.getMode() == null ? "server" : data.getMode();
            String a = action == null ? "" : action.toLowerCase();
            // list and the actions ending in "all" may omit task. The check runs before the action
            // is validated, so an unknown action without a task gets the task error.
            if (!a.equals("list") && !a.endsWith("all") && task == null) {
                throw new ScheduleException("The attribute task is required for the action " + action + ".");
            }
            if (a.equals("update") && data.getUrl() == null) {
                throw new ScheduleException("The attribute url is required for the action update.");
            }
            if (a.equals("update")) {
                if (data.isPublish()) {
                    // The cron service returns "true" when the extension is allowed; anything else
                    // is the allowed list, used in the message. A missing file is checked as "".
                    String allowed = cron.checkAllowedFileExtensions(data.getFile() == null ? "" : data.getFile());
                    if (!"true".equals(allowed)) {
                        throw new ScheduleException("The file " + data.getFile() + " may not be published: the allowed extensions are " + allowed + ".");
                    }
                }
                // The mode is set before init and updateTask, so the stored task always has one.
                data.setMode(mode);
                data.init();
                cron.updateTask(data);
            } else if (a.equals("delete")) {
                cron.deleteTask(task, group, mode);
            } else if (a.equals("pause")) {
                cron.pauseTask(task, group, mode);
            } else if (a.equals("resume")) {
                cron.resumeTask(task, group, mode);
            } else if (a.equals("run")) {
                cron.runCall(task, group, mode);
            } else if (a.equals("list")) {
                pageContext.setAttribute(result, cron.listTasks(task, group, mode));
            } else if (a.equals("pauseall")) {
                // The third argument is true only when a group was given.
                cron.pauseAllTasks(group, mode, group != null);
            } else if (a.equals("resumeall")) {
                cron.resumeAllTasks(group, mode, group != null);
            } else {
                throw new ScheduleException("The action " + action
                        + " is not one of update, delete, pause, resume, run, list, pauseall and resumeall.");
            }
        } catch (ServiceException e) {
            // A ServiceException is unwrapped to its cause when it has one, so the page sees the
            // underlying error.
            throw new ApplicationException(e.getCause() != null ? e.getCause() : e);
        } finally {
            onTagEnd();
        }
        return SKIP_BODY;
    }

    /** A wrong attribute of cfschedule. */
    public static class ScheduleException extends ApplicationException {
        /**
         * Carries only the message; there is no cause.
         */
        public ScheduleException(String message) {
            this.msg = message;
        }
    }
}
