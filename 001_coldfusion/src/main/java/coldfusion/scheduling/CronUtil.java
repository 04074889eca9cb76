package coldfusion.scheduling;

import coldfusion.filter.FusionContext;

/**
 * Names of scheduled tasks, their jobs, triggers and groups.
 *
 * A task belongs to an owner: the server (mode "server") or an application (its name). Its Quartz
 * group is OWNER$GROUP and its job and trigger are TASK$JOB and TASK$TRIGGER, all in upper case,
 * so that task and group names are matched without regard to case.
 */
public class CronUtil {

    private static final String DELIMITER = "$";
    private static final String SERVER = "server";

    /** The name of the current request's application; empty outside an application. */
    public static String getApplicationName() {
        FusionContext context = FusionContext.getCurrent();
        // Outside a request or an application, the name is "", so an "application" task then gets
        // a group such as "$DEFAULT".
        return context == null || context.getApplicationName() == null ? "" : context.getApplicationName();
    }

    /**
     * The Quartz group of a task: mode is "server", "application" (the current application) or
     * the owner's name itself; a blank group is DEFAULT.
     */
    public static String getFullGroupName(String group, String mode) {
        // For example, group "reports" with mode "application" in application Shop gives
        // "SHOP$REPORTS", and a blank mode with a blank group gives "SERVER$DEFAULT".
        String owner = stringNullCheck(mode) ? SERVER : "application".equalsIgnoreCase(mode) ? getApplicationName() : mode;
        return (owner + DELIMITER + (stringNullCheck(group) ? "DEFAULT" : group)).toUpperCase();
    }

    public static String getJobname(String taskname) {
        // "nightly" gives "NIGHTLY$JOB"; the trigger name follows the same rule with "TRIGGER".
        return (taskname + DELIMITER + "JOB").toUpperCase();
    }

    public static String getTriggername(String taskname) {
        return (taskname + DELIMITER + "TRIGGER").toUpperCase();
    }

    /** The owner name of server tasks (their appname). */
    public static String getServerName() {
        return SERVER;
    }

    public static String getTasknameDelimiter() {
        return DELIMITER;
    }

    /** True for a null or blank name. */
    public static boolean stringNullCheck(String group) {
        return group == null || group.trim().length() == 0;
    }
}
