/*
 * Runs one FTP or SFTP action for each use of the tag, with its attributes arriving through
 * setters and held in fields. doStartTag picks secure mode and port, gets a handler from the
 * shared factory, and passes this tag to the handler. It then opens the connection, checks the
 * request timeout and sends the action name to one handler call. Failures go to the handler's
 * checkError. A finally block puts back a security provider removed for secure runs, logs the
 * elapsed time and calls onTagEnd. release resets the fields before the instance is reused.
 */
package coldfusion.tagext.net;

import coldfusion.log.Logger;
import coldfusion.runtime.ApplicationException;
import coldfusion.runtime.RequestMonitor;
import coldfusion.runtime.RequestTimedOutException;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.GenericTag;
import coldfusion.tagext.GenericTagPermission;

import com.jcraft.jsch.ChannelSftp;

import java.io.IOException;
import java.security.Permission;
import java.security.Provider;
import java.security.Security;

import javax.servlet.jsp.JspException;

public class FtpTag extends GenericTag
{

    /**
     * One permission object shared by all instances and named after the tag; getPermission returns
     * it.
     */
    private static final coldfusion.tagext.GenericTagPermission tp = new GenericTagPermission("cfftp");

    /**
     * Default timeout in milliseconds (30 seconds), the same unit setTimeout stores.
     */
    private static final int DEF_TIMEOUT       = 30 * 1000;
    private static final int DEF_PORT          = 21;
    /**
     * Port that doInterfaceSetup switches to when secure mode is on and the port is still 21 or 0.
     */
    private static final int DEF_SECURE_PORT   = 22;

    private static final int DEF_RETRY         = 1;
    /**
     * Extensions separated by semicolons; release puts this default back.
     */
    private static final String DEF_EXT_LIST   = "txt;htm;html;cfm;cfml;shtm;shtml;css;asp;asa";
    private static final String DEF_TRANSFER_MODE = "auto";

    //attributes

    private String mAction       = null;
    private String mUsername     = null;
    private String mPassword     = null;
    private String mFingerPrint = null;
    private String mPassphrase = null;
    private String mKey = null;
    private boolean mSecure= false;
    private String mServer       = null;
    /**
     * Held in milliseconds; see setTimeout.
     */
    private int    mTimeout      = DEF_TIMEOUT;
    private int mPort         = DEF_PORT;
    private String mConnectionName   = null;
    private String mProxyServer      = null;
    private String mProxyBypass      = null;
    private int  mRetryCount      = DEF_RETRY;
    private boolean mStopOnError      = true;
    private boolean mPassive          = false;
    /**
     * Records whether setPassive was called, so doStartTag can tell an explicit false from the
     * default and adopt the handler's passive mode only in the default case.
     */
    private boolean isPassiveSet      = false;
    private String mName            = null;
    private String mAsciiExtensionList = DEF_EXT_LIST;
    private String mTransfermode    = DEF_TRANSFER_MODE;
    private boolean mFailifexists     = true;
    private String mDirectory       = null;
    private String mLocalFile       = null;
    private String mRemoteFile      = null;
    private String mItem            = null;
    private String mExistingName    = null;
    private String mNewName         = null;
    private boolean debug             = false;
    private String result           = "CFFTP";
  private long startTime          = 0;
	/**
	 * One factory shared by every tag instance; createFtpHandler is given the tag and its page
	 * context.
	 */
	private static FtpHandlerFactory factory = new FtpHandlerFactory();

	private FtpInterface ftpInterface = null;


	private String mActionParam         = null;
	/**
	 * -1 means no buffer size was given; doStartTag forwards any other value, and only on
	 * non-secure connections.
	 */
	private int mBufferSize            = -1;
	private int mAlloSize 	     	   = -1;

	public int getAlloSize()
	{
    	return mAlloSize;
  	}

    public void setAlloSize(int value)
    {
    	mAlloSize = value;
    }

  public int getBufferSize()
  {
    return mBufferSize;
  }

  public void setBufferSize(int value)
  {
    mBufferSize = value;
  }

  public String getActionParam(){
  	return mActionParam;
  }
  public void setActionParam(String value){
  	mActionParam = value;
  }
	protected Permission getPermission(){
     return tp;
  }

  public void setAction(String value)
  {
    mAction = value;
  }

  public String getAction()
  {
    return mAction;
  }

  public void setUsername(String value)
  {
    mUsername = value;
  }

  public String getUsername()
  {
    return mUsername;
  }

  public void setPassword(String value)
  {
    mPassword = value;
  }

  protected String getPassword()
  {
    return mPassword;
  }

  public void setServer(String value)
  {
    mServer = value;
  }

  public String getServer()
  {
    return mServer;
  }

  public void setFingerPrint(String value)
  {
    mFingerPrint = value;
  }

  public String getFingerPrint()
  {
    return mFingerPrint;
  }

  public void setPassphrase(String value)
  {
    mPassphrase = value;
  }

  public String getPassphrase()
  {
    return mPassphrase;
  }


  public void setKey(String value)
  {
    mKey = value;
  }

  public String getKey()
  {
    return mKey;
  }
   public void setSecure(boolean value)
  {
    mSecure = value;
  }

  public boolean isSecure()
  {
    return mSecure;
  }


  /* this value is given in seconds
     and stored in milliseconds */
  public void setTimeout(int value)
  {
    // Seconds times 1000, so 30 gives 30000; int arithmetic wraps for values above 2147483
    // seconds.
    mTimeout = value * 1000;
  }

  public long getTimeout()
  {
    return mTimeout;
  }

  public void setPort(int value)
  {
    mPort = value;
  }

  public int getPort()
  {
    return mPort;
  }

  public void setConnection(String value)
  {
    mConnectionName = value;
  }

  public String getConnection()
  {
    return mConnectionName;
  }

  public void setProxyserver(String value)
  {
    mProxyServer = value;
  }

  public String getProxyserver()
  {
    return mProxyServer;
  }

  public void setProxybypass(String value)
  {
    mProxyBypass = value;
  }

  public String getProxybypass()
  {
    return mProxyBypass;
  }

  public void setRetrycount(int value)
  {
    mRetryCount = value;
  }

  public int getRetrycount()
  {
    return mRetryCount;
  }

  public void setStoponerror(boolean value)
  {
    mStopOnError = value;
  }

  public boolean isStoponerror()
  {
    return mStopOnError;
  }

  public void setPassive(boolean value)
  {
    mPassive = value;
    // Any call, even with false, marks the mode as chosen by the page.
    isPassiveSet = true;
  }

  public boolean getPassive()
  {
    return mPassive;
  }

    public boolean isPassiveSet() {
        return isPassiveSet;
    }

    public void setName(String value)
  {
    mName = value;
  }

  public String getName()
  {
    return mName;
  }

  public void setAsciiextensionlist(String value)
  {
    mAsciiExtensionList = value;
  }

  public String getAsciiextensionlist()
  {
    return mAsciiExtensionList;
  }

  public void setTransfermode(String value)
  {
    mTransfermode = value;
  }

  public String getTransfermode()
  {
    return mTransfermode;
  }

  public void setFailifexists(boolean value)
  {
    mFailifexists = value;
  }

  public boolean isFailifexists()
  {
    return mFailifexists;
  }

  public void setDirectory(String value)
  {
    mDirectory = value;
  }

  public String getDirectory()
  {
    return mDirectory;
  }

  public void setLocalfile(String value)
  {
    mLocalFile = value;
  }

  public String getLocalfile()
  {
    return mLocalFile;
  }

  public void setRemotefile(String value)
  {
    mRemoteFile = value;
  }

  public String getRemotefile()
  {
    return mRemoteFile;
  }

  public void setItem(String value)
  {
    mItem = value;
  }

  public String getItem()
  {
    return mItem;
  }

  public void setExisting(String value)
  {
    mExistingName = value;
  }

  public String getExisting()
  {
    return mExistingName;
  }

  public void setNew(String value)
  {
    mNewName = value;
  }

  public String getNew()
  {
    return mNewName;
  }

  public void setDebug(boolean value)
  {
    debug = value;
  }

  public boolean isDebug()
  {
    return debug;
  }

  public void setResult(String value)
  {
    result = value;
  }

  public String getResult()
  {
    return result;
  }

  public long getElapsedTime()
  {
    // Counts from startTime, which doStartTag sets after handler setup; before that startTime is
    // 0, so the result is the whole current clock value.
    return System.currentTimeMillis() - startTime;
  }


  public void release()
  {
    // Resets the attribute fields and systemType before super.release, so values from one use
    // don't carry into the next; ftpInterface is left alone because doStartTag replaces it.
    mAction = null;
  	mActionParam = null;
	mBufferSize = -1;
    mAlloSize = -1;
    mUsername = null;
    mPassword = null;
    mServer       = null;
    mTimeout      = DEF_TIMEOUT;
    mPort         = DEF_PORT;
    mConnectionName   = null;
    mProxyServer      = null;
    mProxyBypass      = null;
    mRetryCount       = DEF_RETRY;
    mStopOnError      = true;
    mPassive          = false;
    isPassiveSet      = false;
    mName             = null;
    mAsciiExtensionList = DEF_EXT_LIST;
    mTransfermode    = DEF_TRANSFER_MODE;
    mFailifexists     = true;
    mDirectory        = null;
    mLocalFile        = null;
    mRemoteFile       = null;
    mItem             = null;
    mExistingName     = null;
    mNewName          = null;
    debug             = true;
    result          = "CFFTP";
    startTime       = 0;
    mSecure = false;
    mKey = null;
    mPassphrase = null;
    mFingerPrint = null;
    systemType = null;
    super.release();
  }

    /**
     * Settles secure mode and port before the factory builds the handler, because the handler is
     * built from this tag. For example, a named connection holding a ChannelSftp with the port
     * left at 21 ends up secure on port 22. An explicitly set port other than 21 or 0 is kept.
     */
    private FtpInterface doInterfaceSetup() {
	// findAttribute searches the page, request, session and application scopes in turn; with no
	// connection name there is nothing to look up.
	Object connection = (mConnectionName != null ) ? pageContext.findAttribute(mConnectionName) : null;
	if (connection != null && connection instanceof ChannelSftp) {
	    this.mSecure=true;	    
	}
	if (mSecure && (getPort() == DEF_PORT || getPort() == 0) ) setPort(DEF_SECURE_PORT);
	ftpInterface = factory.createFtpHandler(this, pageContext);
	return ftpInterface;
    }

  public void checkTimeout() throws RequestTimedOutException
  {
    // Called once the connection is open, so a request that ran out of time while connecting fails
    // before any action runs.
    if (RequestMonitor.isRequestTimedOut())
    {
      throw new RequestTimedOutException(tagNameFromClass());
    }
  }



  //All action are handled here..
  public int doStartTag() throws JspException
  {
    onTagStart();
     ftpLog.info("Starting FTP request {action='" + mAction +"'}");
    //First handle the connection attribute.
    ftpInterface = doInterfaceSetup();
    // The tag's flag follows the handler only when the page did not set passive itself.
    if (!isPassiveSet && ftpInterface.isPassive())
    {
      mPassive = true;

    }

    // The handler reads the tag's attributes and settings through this reference.
    ftpInterface.setFtptag(this);

    // Set here so the time logged in the finally block covers connecting and the action but not
    // handler setup.
    startTime = System.currentTimeMillis();

    // When secure, the named JCE provider is taken out of the provider list for the whole request
    // if it is installed. The finally block puts it back at position 1 under the same condition.
    Provider jSafeProvider = Security.getProvider("JsafeJCE");
    if(mSecure && jSafeProvider!=null) 
         Security.removeProvider("JsafeJCE");


    try
    {  // Open connection
        ftpInterface.createConnection();

        checkTimeout();

        // The buffer size goes only to non-secure handlers and is then cleared to -1.
        if (!isSecure() && mBufferSize != -1) {
            ftpInterface.setBufferSize(mBufferSize);
            mBufferSize = -1;
        }

        // Action names are matched without regard to case. Each matched branch returns, though
        // the finally block still runs.
        if( "Open".equalsIgnoreCase(mAction) )
        {
            ftpInterface.setConnectionResult();
            return SKIP_BODY;
        }
        else  if( "Close".equalsIgnoreCase(mAction) )
        {
            ftpInterface.closeConnection();
            return SKIP_BODY;
        }
        else  if( "ChangeDir".equalsIgnoreCase(mAction) )
        {
            ftpInterface.changeDir( adjustCharset(mDirectory) );
            return SKIP_BODY;
        }
        else  if( "CreateDir".equalsIgnoreCase(mAction) )
        {
            ftpInterface.createDir( adjustCharset(mDirectory));
            return SKIP_BODY;
        }
        else  if( "ListDir".equalsIgnoreCase(mAction) )
        {
            ftpInterface.listDir(adjustCharset(mDirectory), mName );
            return SKIP_BODY;
        }
        else  if( "GetFile".equalsIgnoreCase(mAction) )
        {
            ftpInterface.getFile();
            return SKIP_BODY;
        }
        else  if( "PutFile".equalsIgnoreCase(mAction) )
        {
            ftpInterface.putFile();
            return SKIP_BODY;
        }
        else  if( "Rename".equalsIgnoreCase(mAction) )
        {
            ftpInterface.rename(adjustCharset(mExistingName), adjustCharset(mNewName));
            return SKIP_BODY;
        }
        else  if( "Remove".equalsIgnoreCase(mAction) )
        {
            ftpInterface.remove(adjustCharset(mItem));
            return SKIP_BODY;
        }
        else  if( "RemoveDir".equalsIgnoreCase(mAction) )
        {
            ftpInterface.removeDir(adjustCharset(mDirectory));
            return SKIP_BODY;
        }
        else  if( "GetCurrentDir".equalsIgnoreCase(mAction) )
        {
            ftpInterface.getCurrentDir();
            return SKIP_BODY;
        }
        else  if( "GetCurrentURL".equalsIgnoreCase(mAction) )
        {
            ftpInterface.getCurrentURL();
            return SKIP_BODY;
        }
        else  if( "ExistsDir".equalsIgnoreCase(mAction) )
        {
            ftpInterface.existsDir(adjustCharset(mDirectory));
            return SKIP_BODY;
        }
        else  if( "ExistsFile".equalsIgnoreCase(mAction)
                || "Exists".equalsIgnoreCase(mAction) ) // "Exists" is accepted as an alias of ExistsFile
        {
            ftpInterface.existsFile(adjustCharset(mRemoteFile));
            return SKIP_BODY;
        }
        else if ( "quote".equalsIgnoreCase(mAction) )
        {
            // quote, site, acct and allo are refused on secure connections.
            // SFtpInvalidActionException is an ApplicationException, so the catch below passes it
            // to checkError.
            if (isSecure()) {
                throw new SFtpInvalidActionException(mAction);
            }

            ftpInterface.quote(mActionParam);
            return SKIP_BODY;
        }
        else if ( "site".equalsIgnoreCase(mAction) )
        {
            if (isSecure()) {
                throw new SFtpInvalidActionException(mAction);
            }

            ftpInterface.site(mActionParam);
            return SKIP_BODY;
        }
        else if ( "acct".equalsIgnoreCase(mAction) )
        {
            if (isSecure()) {
                throw new SFtpInvalidActionException(mAction);
            }

            ftpInterface.acct(mActionParam);
            return SKIP_BODY;
        }
        else if ( "allo".equalsIgnoreCase(mAction) )
        {
            if (isSecure()) {
                throw new SFtpInvalidActionException(mAction);
            }

           // mAlloSize is -1 unless setAlloSize was called.
           ftpInterface.allo(mAlloSize);
           return SKIP_BODY;
        }

        // unknown action: the connection is closed
        else if( ! "Close".equalsIgnoreCase(mAction) )
        {
            ftpInterface.closeConnection();
        }

    } catch(IOException se) {
        ftpLog.info("FTP request failed Error message= " + se.getMessage() + "}");
        // IOExceptions reach checkError together with the action name. Other ApplicationExceptions
        // use the one-argument checkError, and anything else is rethrown as a RuntimeException.
        ftpInterface.checkError(mAction, se);
    } catch(Exception e) {
          ftpLog.info("FTP request failed Error message= " + e.getMessage() + "}");
          if( e instanceof ApplicationException )
              ftpInterface.checkError( (ApplicationException)e );
          else throw (RuntimeException) e;
    } finally {
        // Same condition as the removal above, so the provider is reinserted only when it was
        // taken out.
        if(mSecure && jSafeProvider!=null) 
            Security.insertProviderAt(jSafeProvider,1);
         ftpLog.info("FTP request completed {Time taken=" + this.getElapsedTime()  + " ms}");
         onTagEnd();
    }

    // Reached after an unknown action, or after checkError returns without throwing.
    return SKIP_BODY;
  }

    /**
     * Static logger under "coldfusion.ftp" that receives the start, failure and completion
     * messages.
     */
    private static Logger ftpLog = ServiceFactory.getLoggingService().getLogger("coldfusion.ftp");

    /**
     * Read once, when the class is loaded.
     */
    private static String DEFAULT_CHARSET = System.getProperty("file.encoding");

    /**
     * Encodes the text with the platform default charset and reads those bytes back as ISO-8859-1,
     * giving one char per byte. With a UTF-8 default, "é" (bytes C3 A9) becomes the two chars
     * "Ã©". A null input makes getBytes throw; the catch returns the input, so null comes back as
     * null. An unknown charset also returns the input unchanged.
     */
    public static String adjustCharset(String ip) {
        //possible undecomposable character is currently not handled
        // what should happen in that case?
        try {
            return new String(ip.getBytes(DEFAULT_CHARSET),"ISO-8859-1");
        }
        catch(Exception ex) {
            return ip;
        }
    }

  private String systemType;

    /**
     * Inner, non-static class, so it is created only with an enclosing FtpTag, here by doStartTag.
     * The refused action's name is kept in Action.
     */
    public class SFtpInvalidActionException extends ApplicationException
    {
	public String Action;
	SFtpInvalidActionException(String action){
	    this.Action=action;
	}
    }
    
    public String getSystemType() {
        return systemType;
    }

    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }
  
}
