package coldfusion.tagext.lang;

import coldfusion.filter.FusionContext;
import coldfusion.log.CFLogs;
import coldfusion.log.LogService;
import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationScope;
import coldfusion.runtime.ApplicationScopeTracker;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;
import coldfusion.tagext.validation.IllegalAttributeValueException;

import java.security.Permission;

import javax.servlet.jsp.JspTagException;

/**
 * Custom Tag class For CFLOG
 */
public final class LogTag extends GenericTag
{

  private static final GenericTagPermission tp = new GenericTagPermission("cflog");
  /**
   *  "text"
   */
  private String logText = null;

  /**
   *  "log"
   */
  private String cfLogFile = "application";

  /**
   *  "file"
   */
  private String userLogFile = null;

  /**
   *  "type"
   */
  private String logLevel = "information";

  /**
   *  "application"
   */
  private boolean loggingApp = true;

  protected Permission getPermission()
  {
    return tp;
  }

  /**
   *  Set "text" attribute
   *
   * @param   str  The new text value
   */
  public void setText(final String str)
  {
    logText = str;
  }

  /**
   *  Get "text" attribute
   *
   * @return   The text value
   */
  public String getText()
  {
    return logText;
  }

  /**
   *  Set "log" attribute
   *
   * @param   str  The new log value
   */
  public void setLog(final String str)
  {
    cfLogFile = str;
  }

  /**
   * Get "log" attribute
   *
   * @return   The log value
   */
  public String getLog()
  {
    return cfLogFile;
  }

  /**
   *  Set "file" attribute
   *
   * @param   str  The new file value
   */
  public void setFile(final String str)
  {
    userLogFile = str;
  }

  /**
   * Get "file" attribute
   *
   * @return   The file value
   */
  public String getFile()
  {
    return userLogFile;
  }

  /**
   *  Set "type" attribute
   *
   * @param   str  The new type value
   */
  public void setType(String str)
  {
    // information, error, warning and fatal are kept, in lower case; no type logs as information,
    // any other is the tag's attribute error.
    if (str != null)
    {
      str = str.toLowerCase();
      if (str.equals("error") || str.equals("warning") || str.equals("fatal") || str.equals("information"))
      {
        logLevel = str;
      }
      else
      {
        throw new InvalidAttributeValueException("type", false);
      }
    }
    else
    {
      logLevel = "information";
    }
  }

  /**
   * Get "type" attribute
   *
   * @return   The type value
   */
  public String getType()
  {
    return logLevel;
  }

  /**
   *  Set "application" attribute
   *
   * @param   bool  The new application
   */
  public void setApplication(final boolean bool)
  {
    loggingApp = bool;
  }

  /**
   * Get "application" attribute
   *
   * @return   The application value
   */
  public boolean isApplication()
  {
    return loggingApp;
  }

  /**
   * Every field is restored to its declared default so a pooled tag instance does not carry
   * attributes into its next use.
   */
  public void release()
  {
    logText = null;
    cfLogFile = "application";
    userLogFile = null;
    logLevel = "information";
    loggingApp = true;
    super.release();
  }
  /**
   *  Start Tag method. This is the entry point and does the work for the tag.
   *
   * @return             SKIP_BODY
   */
  public int doStartTag()
      throws JspTagException
  {
    Logger clogger = null;
    String uAppName = getApplicationName();
    LogService lservice = (LogService) ServiceFactory.getLoggingService();
    // A user file takes precedence over the log attribute; only "scheduler", in any case, selects
    // the scheduler log, and every other value goes to the application log.
    if (userLogFile != null)
    {
      clogger = lservice.getUserLog(userLogFile);
    }
    else if (cfLogFile.equalsIgnoreCase("scheduler") )
    {
        clogger = CFLogs.SCHEDULER_LOG;
    }
    else 
    {
        clogger = CFLogs.APPLICATION_LOG;
    }
    clogger.applog(logLevel, uAppName, logText);
    return SKIP_BODY;
  }
    //Method attempts to determine application context of the page using the ApplicationScopeTracker
    private String getApplicationName()
    {
        String appName = null;
        // When application logging is off a null name is passed to the logger.
        if(loggingApp == false)
            return appName;
        //Start from the application name of the current context
        FusionContext fContext = FusionContext.getCurrent();
        appName = fContext.getApplicationName();
        // The tracked scope's name, upper-cased, replaces the context name when one is found;
        // otherwise the context name is used as is.
        ApplicationScope appScope = ApplicationScopeTracker.getApplicationScope(appName);
        if(appScope != null)
        {
             appName = appScope.getName().toUpperCase();
        }
        return appName;
    }

  public class InvalidAttributeValueException extends IllegalAttributeValueException
  {
    public String tagName = "cflog tag";

    public InvalidAttributeValueException(String attribute, boolean func)
    {
      if(func)
        tagName = "log function";
      
      // The attribute name must be non-null, since it is upper-cased here.
      this.attribute = attribute.toUpperCase();
    }

  }

}
