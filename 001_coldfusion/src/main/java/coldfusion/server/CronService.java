package coldfusion.server;

import coldfusion.scheduling.ScheduleTagData;

/**
 * The scheduled-task service.
 */
public interface CronService {

    void setLogFlag(boolean b) throws ServiceException;

    boolean getLogFlag();

    ScheduleTagData findTask(String taskname);

    ScheduleTagData findTask(String taskname, String groupname, String mode);

    ScheduleTagData findTask(String taskname, String group, String mode, String appname);

    void pauseTask(String task, String groupname, String mode) throws ServiceException;

    void updateTasksForArchive(ConfigMap map, String archiveSeed, String oldAlgoValue, int majorVersion, int minorVersion) throws ServiceException;
}
