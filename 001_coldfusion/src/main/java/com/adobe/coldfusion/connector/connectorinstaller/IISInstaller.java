/*
 * Installs, repairs and removes an ISAPI redirector connector on IIS, for one site or, with site
 * number "0", for all sites at once. installConnector checks the IIS version and the IISAdmin
 * service, sets the bitness on wsInfo, and copies the connector DLL into a new connector
 * directory. It then wires IIS in one of two ways: below version 7 through Win32Handler calls for
 * virtual directories, script maps, mime types, filters and web service extensions, and from
 * version 7 on through an external AppCmd helper run by runAppCmd. After that it writes the
 * workers, uriworkermap and redirector property files, records the install through
 * PropertyFileEditor and can restart the W3SVC service. removeConnector undoes this and, where an
 * all-sites install exists, hands the site back to it; wsInfo carries the request throughout and
 * is briefly swapped for the global entry in some paths, restored in a finally block.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;
import com.adobe.coldfusion.connector.util.Trace;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Each public entry point reads the inherited wsInfo, wsMajorVer and jrunInfo fields.
 * installConnector and removeConnector open their own PropertyFileEditor and pass it down, so
 * every lookup within one call sees the same connector property data.
 */
public class IISInstaller extends WebServerInstaller
{
  /**
   * Used both as the filter name and as its description. clearIISJrunFilter finds the filter again
   * by this name, so a filter registered under another value would not be cleared on removal.
   */
  private static final String APPSERVER_FILTER_NAME = "tomcat";
  private static final String APPSERVER_FILTER_DESC = "tomcat";

  /**
   * setWebServiceExtension appends "_" and the site number to this, so site "3" registers "Jakarta
   * Tomcat_3" and the all-sites install registers "Jakarta Tomcat_0".
   */
  private static final String APPSERVER_WEBSVCEXT_NAME = "Jakarta Tomcat";
  private static final String APPSERVER_APP_TAG = "Macromedia Servers";
  private static final String APPSERVER_GROUP_ID = "MACRSRV";
  private static final String SERVICE_DISPLAY_NAME = "\"World Wide Web Publishing Service\"";
  private static final String W3SVC_SERVICE_NAME = "W3SVC";
  private static final String IISADMIN_SERVICE_NAME = "IISAdmin";
  /**
   * Alias of the virtual directory that points at the connector directory; it also forms the
   * extension URI written to the redirector properties, "/jakarta/isapi_redirect.dll".
   */
  private static final String APPSERVER_SCRIPTS_DIR = "jakarta";
  private static final String CFIDE_DIR = "CFIDE";

  /**
   * isValidVersion accepts a major version from 5 to 10 inclusive; VERSIONS_SUPPORTED is only the
   * text shown in the messages and plays no part in the check.
   */
  private static final int IIS_VERSION_MAJOR_MIN = 5;
  private static final int IIS_VERSION_MAJOR_MAX = 10;
  private static final String VERSIONS_SUPPORTED = "4.x, 5.x, 6.x, 7.x, 8.x, 10.x";
  /**
   * getConnectorName returns this name, but several path builders below append
   * "isapi_redirect.dll" literally when they locate another entry's connector, so both places must
   * change together.
   */
  private static final String IIS_CONNECTOR5 = "isapi_redirect.dll";
  /**
   * getIniFileName picks IIS6_WILDCARD_INI for IIS 6 and for 7 and above, and IIS5_INI for
   * anything older.
   */
  private static final String IIS5_INI = "jrun.ini"; 
  private static final String IIS6_WILDCARD_INI = "jrun_iis6_wildcard.ini";
  private static final String IIS6_INI = "jrun_iis6.ini";
  private static final String IIS7_INI = "jrun_iis7.ini"; 
  /**
   * Set once in the constructor; it decides whether a web service extension is registered during
   * install and whether clearScriptMaps runs even when wsInfo has no mappings.
   */
  private boolean isIIS6 = false; 

  /**
   * Its int-returning IIS calls treat 0 as success. For default documents, virtual directory
   * removal and web service extensions, only a negative value is an error, and a positive one
   * passes without logging.
   */
  protected Win32Handler handler;
  /**
   * Each entry is one "extension,type" string passed whole to addMimeType; setMimeType applies
   * them only when the major version is below 7.
   */
  private Vector mimetypes = new Vector();
  
  // Constructor
  IISInstaller() throws ConnectorInstallerException, IOException
  {
    // The version values are read once here, and isValidVersion, installConnector and setMimeType
    // use these copies; getIniFileName instead asks IISWebSites for the major version again.
    supportedVersionStr = IISInstaller.VERSIONS_SUPPORTED;
    wsMajorVer = IISWebSites.getIISMajorVer();
    wsMinorVer = IISWebSites.getIISMinorVer();
    wsVersionStr = IISWebSites.getIISVersionStr();
    isIIS6 = IISWebSites.isIIS6();    
    handler = new Win32Handler();
    // The two mime types registered on every site that an install below IIS 7 wires up.
    mimetypes.add(".air,application/vnd.adobe.air-application-installer-package+zip");
    mimetypes.add(".flv,video/x-flv");
  }
  
  /**
   * Both pipes of the child are drained on their own threads, because a child that fills an
   * undrained pipe buffer blocks, and waitFor in executeCommand would then never return.
   */
  private void consumeStreams(Process p) {
			consumeStream(p.getInputStream(), false);
			consumeStream(p.getErrorStream(), true);
	}
  /**
   * Each call starts a new thread that copies the stream to standard output in chunks of up to 512
   * bytes until end of stream, then closes it. A read error ends the copy quietly and is not
   * reported.
   */
  private void consumeStream(final InputStream in, final boolean log) {
			new Thread(new Runnable() {
					public void run() {
							byte[] buff = new byte[512];
							int read;
							String data;

							try {
									while((read = in.read(buff)) != -1) {
                    // Only the bytes of this read are decoded, using the platform default charset.
                    data = new String(buff, 0, read);
                    if(log) System.out.println(data);
                    else System.out.println(data);
                  }
							}
							catch(IOException ioe) {}
							finally {
									try {
											in.close();
									}
									catch(IOException ioe) {}
							}
					}
			}).start();
	}

  /**
   * Restarts afterwards only if W3SVC is running now, so a stopped web server stays stopped after
   * the install.
   */
  public void installConnector() throws Exception {
    installConnector(getStateWS().isStarted());
  }

  /**
   * Runs the command, waits for it to finish and drains its output.
   * @returns 0 on success, -1 on failure
   */
  private int executeCommand(String[] cmd) {
    int exitval = 0;
    Runtime r = Runtime.getRuntime();
    Process p;
    try {
      // Each array element reaches the helper as its own argument, so paths with spaces stay
      // intact.
      p = r.exec(cmd);
      consumeStreams(p);
      // Blocks until the helper exits; the drain threads keep running meanwhile, so large output
      // cannot stall the child.
      p.waitFor();      
      // Any nonzero exit code is logged and reduced to -1; the actual code is not kept.
      if(p.exitValue() != 0) {
        CIUtil.logDebug("Error while configuring connector for IIS. Make sure you have administrator privileges");
        System.out.println("Error while configuring connector for IIS. Make sure you have administrator privileges");
        return (-1);
      }
      p.destroy();
    }
    catch (IOException io) {
      return (-1);
    }
    catch (InterruptedException ie) {
      // An interrupt while waiting is reported the same way as a failed command.
      return (-1);
    }  
    return exitval;
  }

  /**
   * Turns the -1 into an exception, so a failing step stops the rest of an AppCmd sequence. Steps
   * that already ran are not undone.
   */
  private void runAppCmd(String[] cmd) throws ConnectorInstallerException {
    if (executeCommand(cmd) != 0)
      throw new ConnectorInstallerException("Error while configuring connector for IIS. Make sure you have administrator privileges");
  }

  /**
   * Validates the environment first, then either refreshes the property files of an existing entry
   * or copies the connector and wires IIS. It then writes the property files, records the entry
   * and optionally restarts W3SVC. A repair of an existing all-sites install below IIS 7 returns
   * early without touching the property files.
   */
  public void installConnector(boolean bRestart) throws Exception
  {
    // The version check runs before anything on disk or in IIS is changed.
    if (!isValidVersion())
      throw new WSVersionNotSupportedException(RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", wsVersionStr, supportedVersionStr));
    // From IIS 7 on, checkWindowsOptions must report true; otherwise the ISAPI error is raised
    // before any change is made.
    if (wsMajorVer >= 7){  
      if (!handler.checkWindowsOptions()) 
      throw new WSVersionNotSupportedException(RB.getString(this, "ConnectorInstaller.IISISAPIErr"));
    }
    // Make sure IISAdmin service is installed and working correctly.
    WebServerState adminSvcState = getNTServiceState(IISADMIN_SERVICE_NAME);
    // Aborts only when IISAdmin is both disabled and stopped; a disabled service that still runs,
    // or a stopped one that is enabled, lets the install go on.
    if (adminSvcState.isDisabled() && adminSvcState.isStopped())
      throw new ConnectorInstallerException(RB.getString(this, "CI.IISAdminServiceDisabled"));
    
    //to support 64 bit - setting web server bitness on the wsInfo instance
    IISWebSites webSites ;
    // "intel-win64" with isWS32 false gives bitness64. "intel-win", or any platform with isWS32
    // true, gives bitness32; for example, "intel-win64" with isWS32 true ends up as bitness32. Any
    // other platform leaves the bitness value as it was.
    if(wsInfo.getPlatform() != null && wsInfo.getPlatform().equals("intel-win64") && !wsInfo.isWS32())
    {
      //this is a 64 bit web server ( could be IIS 6 or 7)
      wsInfo.setBitnessValue("bitness64");
    }
    else if ("intel-win".equals(wsInfo.getPlatform()) || wsInfo.isWS32())
    {
      //this could be IIS 5, IIS 6 or IIS 7
      wsInfo.setBitnessValue("bitness32");
    }

    // An empty CFIDE path falls back to the shipped server root's, as in removeConnector.
    if(wsInfo.getCFIDEpath().length() == 0) {
       wsInfo.setCFIDEpath(CIUtil.getCFIDEDir());
    }
    PropertyFileEditor propEditor = new PropertyFileEditor();
    // A null result means no entry is recorded yet for this web server and site, so this is a
    // first install.
    WebServerInfo oldWsInfo = propEditor.findEntry(wsInfo);

    // A webServerDir of "0" denotes the global (all web sites) configuration;
    // otherwise webServerDir is the number of a specific site.
    //
    // Mime types are only added for IIS 5 & 6; IIS 7 handles them itself.

    if (oldWsInfo != null)
    {
      // A refresh rewrites only workers.properties, passing an empty uriworkermap path, and stores
      // the application server it names in the entry. It returns before the copy and the IIS wiring.
      if (wsInfo.isRefresh())
      {
        String workerpath = wsInfo.getAppServerWebServerDir() + File.separator +
            "workers.properties";
        //refresh
        File workerfile = new File(workerpath);
        if(workerfile.exists()) {
          // The old workers.properties is removed before writeConnectorPropertiesFile writes a new
          // one at the same path.
          workerfile.delete();
        }

        writeConnectorPropertiesFile(workerpath, "");
        // The entry keeps its key, the name of its connector directory, and is stored with the old
        // info and the current jrunInfo.
        propEditor.updateEntry(oldWsInfo.getAppServerWebServerDir().getName(), oldWsInfo, jrunInfo);
        propEditor.writePropertyFile();
        if(bRestart) {
          restartWS();
        }
        return;
      }

      // Any existing entry other than the all-sites one blocks a second install for that site; an
      // existing "0" entry lets the call go on and repair the global configuration.
      if (!oldWsInfo.getWebServerDir().equals("0"))
        throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));

    }
    // Create a connector directory
    webSites = new IISWebSites(propEditor,true);
    // The new directory holds the connector DLL and the property files written below, and its name
    // becomes the entry key in updateEntry.
    File jrunWsDir = createAppServerWsDir();
    // Copy the connector(s) to the connector directory
    try
    {
      // The existing DLL is overwritten only when wsInfo asks for a forced extract.
      copyFiles(jrunWsDir, wsInfo.isForcedExtract());
    }
    catch (Exception e)
    {
      throw e;
    }
    /**
     * 1. If there is already an entry for the site then one of two cases has happened
     * a. The script mappings or virtual directory gui has been deleted
     * b. The connector is already pointing to the site
     * 
     * 2. If not, set the script mappings and virtual directory
     * 
     */
    String connectorPath = jrunWsDir + File.separator + getConnectorName();
    // IIS 7 and later return here after the AppCmd steps and still fall through to write the
    // property files and the entry, unless an exception ends the call.
    if(wsMajorVer >= 7 ) 
    {
      //IIS 7 installation
      installIIS7Connector(propEditor, oldWsInfo, webSites, connectorPath);
    }
    else
    {
        if (oldWsInfo != null)
        {
          // This means the connector is already installed.
    
          if (oldWsInfo.getWebServerDir().equals("0"))
          {
            // Switching the all-sites install between filter and no-filter mode is refused,
            // because the existing global setup was built for the other mode.
            if(oldWsInfo.getUseIISFilter() != wsInfo.getUseIISFilter() ) 
            {              
                throw new ConnectorInstallerException(
                   RB.getString(this, "CI.IISGlobalAlreadyConfigured",RB.getString(this,"CI.IISAllSitesGuiTag")));
            }
    
            // The repair reapplies virtual directories, script maps and mime types to the
            // unconfigured sites, using the stored entry's directory, CFIDE path and mappings with
            // the newly copied connector path. It then returns, so no property file, entry or
            // restart follows.
            setAllVirtualDirectoriesForJRun(webSites, oldWsInfo.getAppServerWebServerDir(), oldWsInfo.getCFIDEpath());
            setAllScriptMaps(webSites, oldWsInfo.getAllMappings(), connectorPath);
    
            setAllMimeType(webSites, mimetypes);
            //done with it, no more work to be done.So return.
            return;
    
          }
          else
          {
            throw new ConnectorInstallerException(RB.getString(this, "CI.WebServerAlreadyConfigured"));
          }
    
        }
        else
        {
          // Entry does not exist.
    
          if (webSites.isConfiguredUnderGlobal(wsInfo.getWebServerDir()))
          {
            //remove virtual directory and filter of specific site
            //it's already handled by global site[ * All websites * ]
            try
            {
              // The site has to leave the all-sites configuration before it gets its own;
              // removeSiteFromGlobal runs with wsInfo set to the global entry, and its failure is
              // ignored.
              removeSiteFromGlobal(propEditor, wsInfo.getWebServerDir());
            }
            catch (ConnectorInstallerException cie)
            {
              // Does not matter if this fails
            }
          }
    
        }
    
        // Filter paths are "/" plus this number, for example "/0" for the all-sites entry and "/3"
        // for site 3.
        String siteNum = wsInfo.getWebServerDir();
        if(wsInfo.getWebServerDir().equals("0")) 
        {
          // The all-sites install touches only sites without their own setup, so sites that have
          // their own connector keep it.
          setAllVirtualDirectoriesForJRun(webSites, jrunWsDir, wsInfo.getCFIDEpath());
          setAllScriptMaps(webSites, wsInfo.getAllMappings(), connectorPath);
          setAllMimeType(webSites, mimetypes);
    
          //On configuring a global site, if a specific site [configuredSitesList] is already  configured, then filter shouldn't
          //be added to a *All site*. Instead it should be added to all unconfigured sites. Hence using getUnconfigured
          if(webSites.getConfigured().size() > 0 ) 
          {
            // setAllFiltersAtSiteLevel skips sites that have their own entry, and the global site;
            // a failing site is skipped without an error.
            setAllFiltersAtSiteLevel(webSites.getUnconfigured(),connectorPath,propEditor);
          }
          else 
          {
            // Create a filter for the site
            if (handler.setIISJrunFilter("/" + siteNum,
                APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC, connectorPath) != 0)
              throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateFilterErr",
                  APPSERVER_FILTER_NAME, getSiteDisplayStr(siteNum)));
            // Reached only when the single all-sites filter on "/0" was created successfully.
            CIUtil.logDebug("Created " + APPSERVER_FILTER_NAME
                + " for site " + getSiteDisplayStr(siteNum));
          }
          
        } 
        else 
        {
            // Create a virtual JRun directory
            setVirtualDirectory(wsInfo.getWebServerDir(),
              APPSERVER_SCRIPTS_DIR, jrunWsDir.getPath(),
              CFIDE_DIR, wsInfo.getCFIDEpath());
    
            // Set script maps for JRun virtual directory
            setScriptMaps(wsInfo.getWebServerDir(), wsInfo.getAllMappings(),connectorPath);
    
            // Below IIS 7 these two mime types are added to this site; a failure is logged but
            // does not stop the install.
            setMimeType(wsInfo.getWebServerDir(), mimetypes);
    
            // When an all-sites install exists, its single filter on "/0" would also cover this
            // site. It is replaced by per-site filters only if every other configured site still
            // uses the global connector, and setAllFiltersAtSiteLevel again skips sites with their
            // own entry.
            WebServerInfo globalInfo = propEditor.findEntry("IIS", "0");
            if(globalInfo != null) 
            {
              //check if the global info is present
              if(isOnlyGlobalSiteExist(globalInfo, webSites, propEditor, null)) 
              {
                
                //If all the websites are using same info as global info then we can safely remove the active 
                //specific site filters and apply the filter on the global site
                String globalConnectorPath = globalInfo.getAppServerWebServerDir()
                + File.separator + getConnectorName();
                //clear the filter on the global site
                handler.clearIISJrunFilter("/0", APPSERVER_FILTER_NAME);
                //Configure all the sites other than the current one
                setAllFiltersAtSiteLevel(webSites.getConfigured(), globalConnectorPath, propEditor);
              }
            }
                   
            // This site's own filter points at the newly copied connector; a nonzero handler
            // result aborts before the property files are written.
            if (handler.setIISJrunFilter("/" + siteNum, APPSERVER_FILTER_NAME,
              APPSERVER_FILTER_DESC,connectorPath) != 0)
                 throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_NAME,
                                                                   getSiteDisplayStr(siteNum)));
            // Logged only after the handler reported success.
            CIUtil.logDebug("Created " + APPSERVER_FILTER_NAME + " for site " + getSiteDisplayStr(siteNum));
            
            }
    
            // On IIS 6 the DLL is registered as a web service extension named with the site
            // number, for both the all-sites and the per-site paths.
            if (isIIS6)
            {
              setWebServiceExtension(siteNum, connectorPath);
            }
        }

    // Write the workers and redirector properties file
    String workerpropsPath  = jrunWsDir + File.separator + "workers.properties";
    // All three property files live in the new connector directory beside the DLL.
    String uriworkerpropsPath = jrunWsDir + File.separator + "uriworkermap.properties";
    String iprestrictionpropsPath = jrunWsDir + File.separator + "iprestriction.properties";
    
       
    // The same call the refresh path makes, here with a real uriworkermap path instead of an empty
    // one.
    writeConnectorPropertiesFile(workerpropsPath,uriworkerpropsPath);
       
    // Write the redirector properties file
    // The extension URI is needed to the IIS filter
    String extension_uri = "/" + APPSERVER_SCRIPTS_DIR + "/" + getConnectorName();
    // The redirector log file is kept in the connector directory as well.
    String log_file = jrunWsDir.getPath() + File.separator + "isapi_redirect.log";
    // The extension URI is the scripts alias plus the DLL name, so the filter can reach the
    // extension through the virtual directory created above.
    OrderedProperties redirectorprops = getRedirectorProperties(extension_uri, log_file, workerpropsPath,uriworkerpropsPath,iprestrictionpropsPath) ;
    String redirectpropspath = jrunWsDir.getPath() + File.separator + "isapi_redirect.properties";
    // The redirector file takes the DLL's base name, isapi_redirect.properties, in the same
    // directory.
    writeRedirectFile(redirectpropspath, redirectorprops);
    
    
    //write readme file under connector directory.
    createReadmeFile();

    // Add the server connector's directory & web server to the connector property file
    propEditor.updateEntry(jrunWsDir.getName(), wsInfo, jrunInfo);

    // Write the connector property file
    propEditor.writePropertyFile();

    File wsconfigproperties = new File(CIUtil.getJRunDir(),
        "wsconfig.properties");

    // The restart comes last, after every file and the property entry have been written.
    if(bRestart){
      restartWS();
    }
  }
  
  /**
   * Configures IIS 7+ by running the AppCmd helper once per step. A failed step or any other
   * exception is passed to the caller.
   */
  private void installIIS7Connector(PropertyFileEditor propEditor, WebServerInfo oldWsInfo,IISWebSites webSites, String connectorPath) throws Exception
  {
    try {
      Runtime r = Runtime.getRuntime();
      // The site name of the current site number is the first target argument of most helper calls
      // below.
      String siteName = IISWebSites.getSiteName(wsInfo.getWebServerDir());   


      Process p = null;
      String exe = null;
      // Filled only for an all-sites install, with the names of the sites that have no setup of
      // their own. It is passed to the helper comma-joined, and the per-site paths pass the string
      // "null" in that position.
      Vector unconfig = new Vector();

      //This will be of use when the site is global
      if(wsInfo.getWebServerDir().equals("0")) 
      {
        ListIterator iter = webSites.getUnconfigured().listIterator();  
        while (iter.hasNext())
        {
          WebSite site = (WebSite) iter.next();  
          unconfig.add(site.getSiteName());
        }
      }

      // Uses the helper path Win32Handler found, or else the bare name, which the operating system
      // resolves when it starts the process. Arguments follow a fixed order: action, site,
      // mappings, connector directory, CFIDE path, site list, connector DLL path and bitness, with
      // an optional trailing "false". The literal "null" marks a value that does not apply.
      if (Win32Handler.appCmdExePath != null) {
        exe = Win32Handler.appCmdExePath;
      } else {
        exe = "ExecuteAppCmd.exe";

      }

      // An existing entry can only be the all-sites one; any other entry is refused just below.
      if (oldWsInfo != null)
      {
        if (oldWsInfo.getWebServerDir().equals("0"))
        {
          if (oldWsInfo.getUseIISFilter() != wsInfo.getUseIISFilter())
          {
            throw new ConnectorInstallerException(RB.getString(this,
                "CI.IISGlobalAlreadyConfigured", RB.getString(this, "CI.IISAllSitesGuiTag")));
          }

          // mappings,websiteid,jrundir,cfide,"",connectorpath
          String[] cmd = { exe, "-createVirtualHandler", siteName,
              oldWsInfo.getAllMappings(),
              oldWsInfo.getAppServerWebServerDir().toString(), oldWsInfo.getCFIDEpath(),
              oldWsInfo.vectorToString(unconfig, ","),connectorPath ,oldWsInfo.getBitnessValue()};
          // Recreates the global handler from the stored entry's mappings, directory and bitness,
          // but points it at the newly copied connector path.
          runAppCmd(cmd);

          // Returns to installConnector, which still rewrites the property files and the entry.
          return;
        }
        else
        {
          throw new ConnectorInstallerException(RB.getString(this,
          "CI.WebServerAlreadyConfigured"));
        }

      }
      else
      {
        // Entry does not exist.
        if(webSites.isGlobalSiteConfigured()) {
          try {

          // wsInfo is replaced by the global entry for the following commands and restored in the
          // finally block, even when a step fails.
          WebServerInfo savedInfo = wsInfo;
          WebServerInfo globalInfo = propEditor.findEntry("IIS","0");
          if(globalInfo!=null){
            try {
              wsInfo = globalInfo;
              if(wsInfo.getCFIDEpath().equals("")) {
                // An empty CFIDE path on the global entry is set to null before the steps run.
                wsInfo.setCFIDEpath(null);
              }

              String oldconnectorPath = wsInfo.getAppServerWebServerDir()
              + File.separator + getConnectorName();

              // 1.remove all mappings
              // 2.remove all virtual directories in global
              // 3.add mappings,jrunenabled=null
              // 4.add virtual directory
              String[] cmd = { exe, "-removeHandlers", "All",
                  wsInfo.getAllMappings(),
                  globalInfo.getAppServerWebServerDir().toString(), "null", "null",oldconnectorPath,wsInfo.getBitnessValue() };
              // The first three steps work on the global entry's mappings and connector directory
              // with the connector path built from it, so the existing all-sites handlers are
              // removed and re-added unchanged.
              runAppCmd(cmd);

              String[] cmd1 = { exe, "-removeVirtualDirectory", siteName,
                  wsInfo.getAppServerWebServerDir().toString(), "null","null",oldconnectorPath, wsInfo.getBitnessValue() };

              // Removes the global virtual directories from this site only.
              runAppCmd(cmd1);

              // mappings,websiteid,jrundir,cfide,"",connectorpath
              String[] cmd2 = { exe, "-addHandlers", "All",
                  wsInfo.getAllMappings(),
                  wsInfo.getAppServerWebServerDir().toString(), savedInfo.getCFIDEpath(),"null",oldconnectorPath,wsInfo.getBitnessValue()};
              // The CFIDE path comes from the saved request, not from the global entry.
              runAppCmd(cmd2);

              // 5.remove the specific web site (remove flag will be all)
              // 6.configure the site.

              String[] cmd3 = { exe, "-remove", siteName, wsInfo.getAllMappings(),
                  wsInfo.getAppServerWebServerDir().toString(), savedInfo.getCFIDEpath(),"null",oldconnectorPath, wsInfo.getBitnessValue(), "false" };
              // The trailing "false" is passed to the helper as given.
              runAppCmd(cmd3);

              String[] cmd4 = { exe, "-configure", siteName , wsInfo.getAllMappings(),
                  savedInfo.getAppServerWebServerDir().toString(), savedInfo.getCFIDEpath(),"null",connectorPath,savedInfo.getBitnessValue(),"false"};
              // The last step installs this site with the saved request's directory, bitness and
              // the newly copied connector path.
              runAppCmd(cmd4);
            }
            finally {
              wsInfo = savedInfo;
            }
            // Reached only when the global entry exists. Without one, control leaves the try and
            // goes on to the ordinary per-site configure below.
            return;
          }
          }
          catch(Exception e1) {
            // Prints a short marker and rethrows the same exception, so the caller still sees the
            // original error.
            System.out.println("Error encountered...");
            throw e1;
          }
        } else {

          //remove the site specific configuration from each configured site
          if(wsInfo.getWebServerDir().equals("0")) 
          {
            ListIterator iter = webSites.getConfigured().listIterator();
            while (iter.hasNext())
            {
              WebSite site = (WebSite) iter.next();
              // The global site is skipped here; it is configured after the loop.
              if(site.isGlobalSite()) 
              {
                continue;
              }
              WebServerInfo tmpWSInfo = propEditor.findEntry("IIS", site.getMetabaseKey());
              if(tmpWSInfo != null) {
                String tmpConnectorPath = tmpWSInfo.getAppServerWebServerDir().toString()+File.separator+"isapi_redirect.dll";
                String[] cmd1 = { exe, "-remove", site.getSiteName(), tmpWSInfo.getAllMappings(),
                  tmpWSInfo.getAppServerWebServerDir().toString(),wsInfo.getCFIDEpath(),wsInfo.vectorToString(unconfig, ","), tmpConnectorPath, tmpWSInfo.getBitnessValue(),"false"};
                runAppCmd(cmd1);
              }
            }  
          }
        }

      }
      // Configures the all-sites handler with the list of unconfigured site names. Then, for every
      // configured site that has an entry, it removes and reconfigures that site with its own
      // connector, so those sites keep their own handler on top of the global one.
      if(wsInfo.getWebServerDir().equals("0")) 
      {
        String[] cmd  = { exe, "-configure", siteName, wsInfo.getAllMappings(),
            wsInfo.getAppServerWebServerDir().toString(), wsInfo.getCFIDEpath(),wsInfo.vectorToString(unconfig, ","),connectorPath,wsInfo.getBitnessValue()};

        runAppCmd(cmd);

        ListIterator iter = webSites.getConfigured().listIterator();
        while (iter.hasNext())
        {
          WebSite site = (WebSite) iter.next();

          WebServerInfo tmpWSInfo = propEditor.findEntry("IIS", site.getMetabaseKey());
          if(tmpWSInfo != null) {
            
            String[] cmd1 = { exe, "-remove", site.getSiteName() , tmpWSInfo.getAllMappings(),
                wsInfo.getAppServerWebServerDir().toString(), wsInfo.getCFIDEpath(),wsInfo.vectorToString(unconfig, ","),connectorPath,wsInfo.getBitnessValue(),"false"};
             runAppCmd(cmd1);
             String tmpConnectorPath = tmpWSInfo.getAppServerWebServerDir().toString()+File.separator+"isapi_redirect.dll";
             String[] cmd2 = { exe, "-configure", site.getSiteName() , tmpWSInfo.getAllMappings(),
                tmpWSInfo.getAppServerWebServerDir().toString(),wsInfo.getCFIDEpath(),wsInfo.vectorToString(unconfig, ","), tmpConnectorPath, tmpWSInfo.getBitnessValue(),"false"};
               runAppCmd(cmd2);
          }
        }   
        return;
      } 

      // A specific site with no all-sites setup gets one configure call with "null" as the site
      // list.
      String[] cmd  = { exe, "-configure", siteName, wsInfo.getAllMappings(),
          wsInfo.getAppServerWebServerDir().toString(), wsInfo.getCFIDEpath(),"null",connectorPath, wsInfo.getBitnessValue() };
      runAppCmd(cmd);
      return;
      
    } catch (Exception e1) {
      throw e1;
    }

  }

  /**
   * Restarts afterwards only if W3SVC is running now.
   */
  public void removeConnector() throws Exception {
    removeConnector(getStateWS().isStarted());
  }

  /**
   * A plain removal asks removeAppServerWsDir for a backup.
   */
  public void removeConnector(boolean bRestart) throws Exception {
    removeConnector(bRestart,true);
  }
  /**
   * Unwires IIS for the site or all sites, stops the web server if asked, deletes the connector
   * directory, drops the entry, writes the property file and starts the server again. A stop
   * failure is held until the files are updated and then rethrown instead of starting the server.
   */
  public void removeConnector(boolean bRestart,boolean backup) throws Exception
  {    
    // Make sure IISAdmin service is available.
    WebServerState adminSvcState = getNTServiceState(IISADMIN_SERVICE_NAME);
    if (adminSvcState.isDisabled() && adminSvcState.isStopped())
      throw new ConnectorInstallerException(RB.getString(this, "CI.IISAdminServiceDisabled"));

    // Get the web site directory if directory is empty
    PropertyFileEditor propEditor = new PropertyFileEditor();
    String siteNum = wsInfo.getWebServerDir();
    // When the request names no connector directory, it is taken from the stored entry for this
    // site; if no entry is found, the value stays unset.
    if(wsInfo.getAppServerWebServerDir() == null) {
      WebServerInfo newwsInfo = propEditor.findEntry(wsInfo);
      if(newwsInfo != null) {
       wsInfo.setAppServerWebServerDir(newwsInfo.getAppServerWebServerDir());
      }
    }
    // An empty CFIDE path falls back to the CFIDE folder of the server root that ships with the tool.
    if(wsInfo.getCFIDEpath().length() == 0) {
       wsInfo.setCFIDEpath(CIUtil.getCFIDEDir());
    }

    // Enumerates the sites before any IIS change, and the branches below read their configured and
    // unconfigured lists from this snapshot.
    IISWebSites webSites = new IISWebSites(propEditor, false);
    // The connector path of the install being removed, used for script maps, filters and web
    // service extensions.
    String connectorPath = wsInfo.getAppServerWebServerDir() + File.separator + getConnectorName();
    // IIS 7 and later use the AppCmd helper for every IIS change; the stop, directory removal and
    // entry update after this block run for all versions.
    if(wsMajorVer >= 7 )  {
      //IIS7 WebSite remove handler
      removeIIS7Connector(propEditor,siteNum,webSites, connectorPath);
    } else {
      // Clear the virtual JRun directory
        if(siteNum.equals("0")) {
          clearAllVirtualDirectoriesForJRun(webSites);
          clearAllScriptMaps(webSites, connectorPath);
        } else {
          // A single site loses both virtual directories, the index.cfm default document and its
          // script maps for this connector.
          clearVirtualDirectory(siteNum, APPSERVER_SCRIPTS_DIR);
          clearVirtualDirectory(siteNum, CFIDE_DIR);
          clearDefaultDocument(siteNum, "index.cfm");
          clearScriptMaps(siteNum, connectorPath);
        }

        // The filter is cleared only when this install used one; while sites have their own connector,
        // the all-sites filter is on each site and is cleared below. A nonzero handler result aborts
        // before the property file is touched.
        if(wsInfo.getUseIISFilter() && (!siteNum.equals("0") || isOnlyGlobalSiteExist(propEditor.findEntry("IIS", "0"), webSites, propEditor, siteNum))) {
          // Clear the filter for the site
          if (handler.clearIISJrunFilter("/" + siteNum, APPSERVER_FILTER_NAME) != 0)
            throw new ConnectorInstallerException(RB.getString(this, "CI.IISDeleteFilterErr", APPSERVER_FILTER_NAME,getSiteDisplayStr()));
          CIUtil.logDebug("Removed " + APPSERVER_FILTER_NAME + " for site " + getSiteDisplayStr());  
        }
      
  
        // Only IIS 6 had the extension registered during install, so only IIS 6 clears it here.
        if (isIIS6)
        {
          clearWebServiceExtension(connectorPath);
        }
  
        WebServerInfo globalInfo = propEditor.findEntry("IIS", "0");
  
        // When a single site is removed while an all-sites install exists, the site is handed back
        // to the global setup. Its virtual directories point to the global connector directory,
        // and it gets the global mappings, a web service extension and a filter with the global
        // connector.
        if(!siteNum.equals("0") && globalInfo != null) {
            String tmpConnectorPath = globalInfo.getAppServerWebServerDir().toString()+File.separator+"isapi_redirect.dll";
            setVirtualDirectory(wsInfo.getWebServerDir(),
              APPSERVER_SCRIPTS_DIR, globalInfo.getAppServerWebServerDir().getAbsolutePath(),
              CFIDE_DIR, wsInfo.getCFIDEpath());
            setScriptMaps(siteNum, globalInfo.getAllMappings(), tmpConnectorPath);
            setWebServiceExtension(siteNum, tmpConnectorPath);
            
            //global site exisits and only the global site exist
            if(isOnlyGlobalSiteExist(globalInfo, webSites, propEditor, siteNum)) 
            {
              //temporary stored the site no in a variable
              String siteNo = globalInfo.getWebServerDir();
              
              clearAllFiltersAtSiteLevel(webSites.getConfigured());
              if (handler.setIISJrunFilter("/" + siteNo, APPSERVER_FILTER_NAME,
                APPSERVER_FILTER_DESC,tmpConnectorPath) != 0)
                 throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_NAME,
                                                                   getSiteDisplayStr(siteNum)));
              CIUtil.logDebug("Created " + APPSERVER_FILTER_NAME + " for site " + getSiteDisplayStr(siteNum));
            } else {
              if (handler.setIISJrunFilter("/" + siteNum, APPSERVER_FILTER_NAME,
                  APPSERVER_FILTER_DESC,tmpConnectorPath) != 0)
                   throw new ConnectorInstallerException(RB.getString(this, "CI.IISCreateFilterErr", APPSERVER_FILTER_NAME,
                                                                     getSiteDisplayStr(siteNum)));
              CIUtil.logDebug("Created " + APPSERVER_FILTER_NAME + " for site " + getSiteDisplayStr(siteNum));
            }
            setWebServiceExtension(siteNum,tmpConnectorPath);
        } else if(siteNum.equals("0") && !isOnlyGlobalSiteExist(globalInfo, webSites, propEditor, siteNum)){
            // delete the filter of unconfigured sites
            ArrayList unConfigWS = new ArrayList();
            ArrayList ws = webSites.getConfigured();
            WebSite tmpWS ;
            for(int i = 0; i < ws.size(); i++) {
              tmpWS = (WebSite)ws.get(i);
              // A configured site without its own entry was configured only through the all-sites
              // install.
              if(propEditor.findEntry("IIS", tmpWS.getMetabaseKey()) == null) {
                unConfigWS.add(tmpWS);
              }
            }
            if(unConfigWS.size() > 0)
              clearAllFiltersAtSiteLevel(unConfigWS);
        }
      }

      // Stop the web server if required
      WebServerException stopException = null;
      // The web server is stopped before its connector directory is deleted. A failure to stop is
      // remembered so the cleanup still completes.
      if (bRestart)
        try{
          stopWS();
        }
        catch (WebServerException wse){
          stopException = wse;
        }

      // Remove the application server web server directory
      String key = wsInfo.getAppServerWebServerDir().getName();
      removeAppServerWsDir(backup);

      // Remove the application server from the connector property file
      propEditor.removeEntry(key);
  
      // Write the connector property file
      propEditor.writePropertyFile();

      // Start the web server if required
      if (stopException != null)
        throw stopException;
      // The server is started only if the stop above succeeded; otherwise the stop exception has
      // already been thrown.
      if (bRestart)
        startWS();
    
  }

  /**
   * Returns true when every configured site except siteNum that has its own entry points at the
   * same connector DLL as the global entry. Paths are compared ignoring case, and sites without an
   * entry are skipped. An empty site list gives true. For example, with the global entry in
   * directory D1, a site entry in D1 still matches, while one in D2 returns false at once.
   */
  private boolean isOnlyGlobalSiteExist(WebServerInfo globalInfo, IISWebSites webSites, PropertyFileEditor propEditor, String siteNum) {
    String connectorPath = globalInfo.getAppServerWebServerDir().toString()+File.separator+"isapi_redirect.dll";
    ListIterator iter = webSites.getConfigured().listIterator();
    while (iter.hasNext())
    {
      WebSite site = (WebSite) iter.next();
      
      // During removal the site being removed is left out, since its entry is about to go.
      if(siteNum != null && siteNum.equalsIgnoreCase(site.getMetabaseKey())) 
      {        
        continue;
      }

        WebServerInfo tmpInfo = propEditor.findEntry("IIS", site.getMetabaseKey());
        
        // A configured site with no entry of its own is covered by the global connector and cannot
        // break the match.
        if(tmpInfo == null)
          continue;
        String tmpConnectorPath = tmpInfo.getAppServerWebServerDir().toString()+File.separator+"isapi_redirect.dll";
        if( !tmpConnectorPath.equalsIgnoreCase(connectorPath)) 
        {
          return false;
        }
    }
    
    return true;
  }
  /**
   * IIS 7+ removal through the AppCmd helper. Errors and nonzero exit codes are passed to the
   * caller.
   */
  private void removeIIS7Connector(PropertyFileEditor propEditor,String siteNum, IISWebSites webSites, String connectorPath) throws Exception {
    // The all-sites removal takes the handler off the global level and then restores the sites
    // that have their own entry. A single-site removal takes the site's handler off and, if an
    // all-sites entry exists, points the site back at the global connector.
    try {

      Runtime r = Runtime.getRuntime();
      String siteName = IISWebSites.getSiteName(wsInfo.getWebServerDir());
      //empty in case of specific
      Vector config = new Vector();
      if(siteNum.equals("0")) {
        // Collects the names of the sites set at global level; for a single site the list stays
        // empty.
        ListIterator iter = webSites.getGlobalLevelConfigured().listIterator();
        while (iter.hasNext())
        {
          WebSite site = (WebSite) iter.next();
          config.add(site.getSiteName());
        }
      }
     
      Process p = null;
      String exe = null;
      if (Win32Handler.appCmdExePath != null) {
        exe = Win32Handler.appCmdExePath;
      } else {
        exe = "ExecuteAppCmd.exe";

      }

      
      String appSrvWSDirPath = "null";
      File appSrvWSDir = wsInfo.getAppServerWebServerDir();
      
      // A connector directory that no longer exists is passed to the helper as "null".
      if(appSrvWSDir != null && appSrvWSDir.exists()) {
        appSrvWSDirPath = appSrvWSDir.toString();
      }
      
      // The bitness recorded for the site at install time is used for every helper call, rather
      // than the one derived from the current platform.
      WebServerInfo siteInfo = propEditor.findEntry("IIS" , siteNum);
      wsInfo.setBitnessValue(siteInfo.getBitnessValue());
      if(siteNum.equals("0")) {
        String mappings;
        // With no site configured at global level the helper gets "null" instead of an empty list.
        if(config.size() > 0)
          mappings = wsInfo.vectorToString(config, ",");
        else mappings = "null";
          
         String[] cmd = { exe, "-remove", siteName, wsInfo.getAllMappings(),
           appSrvWSDirPath,wsInfo.getCFIDEpath(), mappings
            ,connectorPath, wsInfo.getBitnessValue() };
         runAppCmd(cmd);
         
         //reconfigure the specifically configured sites
         ListIterator iter = webSites.getConfigured().listIterator();
         while (iter.hasNext())
         {
           WebSite site = (WebSite) iter.next();
           WebServerInfo tmpWSInfo = propEditor.findEntry("IIS", site.getMetabaseKey());
           // Sites without an entry and the global site are skipped; every other site is
           // configured again with its own connector directory, mappings and bitness.
           if(tmpWSInfo == null || site.isGlobalSite()) {
             continue;
           }
           String tmpConnectorPath = tmpWSInfo.getAppServerWebServerDir().toString()+File.separator+"isapi_redirect.dll";
           String[] cmd2 = { exe, "-configure", site.getSiteName(), tmpWSInfo.getAllMappings(),
               tmpWSInfo.getAppServerWebServerDir().toString(),wsInfo.getCFIDEpath(),"null", tmpConnectorPath, tmpWSInfo.getBitnessValue()};
              runAppCmd(cmd2);
           
         }
         
      } else {
          // A specific site's own handler and virtual directories are removed with "null" as the
          // site list.
          String[] cmd = { exe, "-remove", siteName, wsInfo.getAllMappings(),
              appSrvWSDirPath,wsInfo.getCFIDEpath(), "null"
              ,connectorPath, wsInfo.getBitnessValue()};
          runAppCmd(cmd);

          //configure global site on specific site
          WebServerInfo tmpWSInfo = propEditor.findEntry("IIS", "0");
          if(tmpWSInfo != null) {
            
            //clear removeElement in case it is present
             String [] cmd1 = { exe, "-clearRemoveElement", siteName, wsInfo.getAllMappings(),
                 appSrvWSDirPath,wsInfo.getCFIDEpath(), "null"
                 ,connectorPath, wsInfo.getBitnessValue()};
             // Clears any remove element left on the site, so the site can take the global
             // configuration again.
             runAppCmd(cmd1);
             
             // From here on the connector path is the global entry's DLL, so the virtual directory
             // created next points at the all-sites connector.
             connectorPath = tmpWSInfo.getAppServerWebServerDir().toString()+File.separator+"isapi_redirect.dll";
             String [] cmd2 = {exe, "-createVirtualDirectory", siteName, tmpWSInfo.getAllMappings(),
                 tmpWSInfo.getAppServerWebServerDir().toString(),wsInfo.getCFIDEpath(), "null", connectorPath, tmpWSInfo.getBitnessValue()};
             runAppCmd(cmd2);
             
           }
           
        }
            
        } 
        catch (Exception e1) {
          // Prints a marker and rethrows, so the caller decides how to report the failure.
          System.out.println("Error encountered...");
          throw e1;
        }
  }
  
  public void modifyConnector()
      throws Exception
  {
    // Passes whether W3SVC is running now as the restart flag.
    modifyConnector(getStateWS().isStarted());
  }

  public void modifyConnector(boolean bRestart)
      throws Exception
  {
    throw new ConnectorInstallerException("modifyConnector TBD");
  }

  public void getConnectorConfig()
      throws Exception
  {
    // TBD
    throw new ConnectorInstallerException("getConnectorConfig TBD");
  }

  /**
   * Writes each element of filedata as one line, using the platform line separator and default
   * charset, and replaces the file. An IOException is rethrown as a ConnectorInstallerException
   * naming the file.
   */
  private void writeFile(File inFile, Vector filedata)
      throws Exception
  {
    PrintWriter writer = null;
    try {
      writer = new PrintWriter(new BufferedWriter(new FileWriter(inFile)));
      for(int i=0; i<filedata.size(); i++)
      {
        writer.println((String)filedata.elementAt(i));
      }
      writer.flush();
    }
    catch (IOException io){
      throw new ConnectorInstallerException(
          RB.getString(this, "ConnectorInstaller.CommitFileErr", inFile));
    }
    finally {
      // If the FileWriter could not be opened, writer is still null here, and the exception from
      // close is caught and dropped with any other close error.
      try
      {
        writer.close();
      }
      catch (Exception ex)
      {}
    }
  }
  
  /**
   * Succeeds only when startNTService reports true. A false result and any exception both end in
   * the same WebServerException, and the underlying cause is not kept.
   */
  public void startWS() throws WebServerException
  {
    try {
      if (handler.startNTService(W3SVC_SERVICE_NAME)){
        CIUtil.logInfo(RB
          .getString(this, "ConnectorInstaller.StartNTService",
          SERVICE_DISPLAY_NAME));
        return;
      }
    }
    catch (Exception e) {
      // handled below
    }
    throw new WebServerException(wsInfo.getWebServer(), RB.getString(this, "ConnectorInstaller.StartNTServiceErr",
        SERVICE_DISPLAY_NAME));
  }

  /**
   * Same contract as startWS for stopping W3SVC; IISAdmin is not touched.
   */
  public void stopWS() throws WebServerException
  {
    try {
      if (handler.stopNTService(W3SVC_SERVICE_NAME)){
        CIUtil.logInfo(RB.getString(this, "ConnectorInstaller.StopNTService", SERVICE_DISPLAY_NAME));
        return;
      }
    }
    catch (Exception e) {
      // handled below
    }
    throw new WebServerException(wsInfo.getWebServer(), RB.getString(this, "ConnectorInstaller.StopNTServiceErr",
        SERVICE_DISPLAY_NAME));
  }

  /**
   * A stop failure propagates, and start is then not attempted.
   */
  public void restartWS() throws WebServerException
  {
    //throw exception if things go wrong.  
    stopWS();
    startWS();
  }

  /**
   * Reports the W3SVC service state; the IISAdmin service is checked separately by
   * installConnector and removeConnector.
   */
  public WebServerState getStateWS()
  {
    return getNTServiceState(W3SVC_SERVICE_NAME);
  }

  /**
   * Example: major version 6 passes and, when tracing is on, traces a supported message; major
   * version 11 or 4 logs the unsupported message and returns false.
   */
  public boolean isValidVersion()
  {
    boolean valid = false;
    if (wsMajorVer < IIS_VERSION_MAJOR_MIN || wsMajorVer > IIS_VERSION_MAJOR_MAX)
    {
      CIUtil.logInfo(RB.getString(this, "ConnectorInstaller.WSVersionNotSupported", wsVersionStr,
          supportedVersionStr));
    }
    else
    {
      if (Trace.ci)
      {
        Trace.trace(RB.getString(this, "CI.VersionIsSupported", wsInfo.getWebServerDisplay(),
            wsVersionStr));
      }
      valid = true;
    }
    return valid;
  }

  String getSiteDisplayStr() throws ConnectorInstallerException
  {
    return getSiteDisplayStr(wsInfo.getWebServerDir());
  }

  /**
   * Produces the quoted site name followed by the number, for example the quoted name and " (3)"
   * for site 3; it is used only in logs and error messages.
   */
  String getSiteDisplayStr(String siteNum) throws ConnectorInstallerException
  {
    String siteStr = CIUtil.quotePath(IISWebSites.getSiteName(siteNum)) + " (" + siteNum + ")";
    return siteStr;
  }

  /**
   * Two null roots match and a single null never does. Otherwise both are normalised through
   * java.io.File, which on Windows turns '/' into '\', and then compared case-sensitively.
   */
  private boolean cfWebRootMatch(String webRoot1, String webRoot2)
  {
    if (webRoot1 == null && webRoot2 == null)
    {
      return true;
    }
    if (webRoot1 != null && webRoot2 != null)
    {
      // In the registry path separators may be Windows or Unix

      String f1 = new File(webRoot1).getPath();
      String f2 = new File(webRoot2).getPath();

      if (f1.equals(f2))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Remove virtual directories and filter from global web site
   *
   * @param siteNum
   *          String
   * @return boolean
   */
  private boolean removeSiteFromGlobal(PropertyFileEditor propEditor, String siteNum)
      throws ConnectorInstallerException
  {
    // Returns false when there is no all-sites entry, and then nothing is cleared.
    boolean isRemoved = false;

    WebServerInfo savedInfo = wsInfo;
    WebServerInfo globalInfo = propEditor.findEntry("IIS", "0");
    if (globalInfo != null)
    {
      try
      {
        // wsInfo is set to the global entry because clearVirtualDirectory builds its error message
        // from wsInfo's site, and the finally block restores the request even if a removal throws.
        wsInfo = globalInfo;

        clearVirtualDirectory(siteNum, APPSERVER_SCRIPTS_DIR);
        clearVirtualDirectory(siteNum, CFIDE_DIR);
        
        // Clear this site's filter
        handler.clearIISJrunFilter("/" + siteNum, APPSERVER_FILTER_NAME);

        isRemoved = true;
      }
      finally
      {
        wsInfo = savedInfo;
      }
    }
    return isRemoved;
  }

  private void setVirtualDirectory(String siteNum, String alias, String dir,
                                  String cfideAlias, String CFIDEdir)
      throws ConnectorInstallerException
  {
    // Both virtual directories are created with read access, and the alias and CFIDE paths are set
    // before the index.cfm default document is added.
    setVirtualDirectory(siteNum, alias, dir, true);
    setVirtualDirectory(siteNum, cfideAlias, CFIDEdir, true);
    setDefaultDocument(siteNum, "index.cfm");
  }

  private void setVirtualDirectory(String siteNum, String alias, String dir,
      boolean readAccess) throws ConnectorInstallerException
  {
    String siteArg = "/" + siteNum;
    // A nonzero handler result throws. After success the directory is checked again, and a missing
    // directory only produces a warning.
    if (handler.setIISJrunVirtualDir(siteArg, alias, dir, readAccess) == 0)
    {
      CIUtil.logDebug("Created/modified virtual directory " + alias
          + " for site " + getSiteDisplayStr(siteNum) + " with path " + dir);

      // Verify that the virtual directory was actually created
      if (!handler.isIISJrunVirtualDir(siteArg, alias))
      {
        CIUtil.logWarning("Warning: " + alias + " for " + siteArg
            + " was not created");
      }
      return;
    }
    throw new ConnectorInstallerException(RB.getString(this,
        "CI.IISCreateVirtualDirErr", alias, getSiteDisplayStr(siteNum)));
  }

  private void setAllVirtualDirectoriesForJRun(IISWebSites webSites,
                                              File jrunWsDir, String CFIDEdir)
      throws ConnectorInstallerException
  {
    // Only sites without their own setup are touched, and the global site itself is excluded.
    ListIterator iter = webSites.getUnconfigured().listIterator();
    while (iter.hasNext())
    {
      WebSite site = (WebSite) iter.next();
      if(site.isGlobalSite() == false) {
        setVirtualDirectory(site.getMetabaseKey(),
        APPSERVER_SCRIPTS_DIR, jrunWsDir.getPath(),
        CFIDE_DIR, CFIDEdir);
      }
    }
  }
  /**
   * The local wsInfo hides the field; it is only a per-site lookup. A failing filter call skips
   * that site without throwing, so the loop always visits every site.
   */
  private void setAllFiltersAtSiteLevel(ArrayList webSites, String connectorPath,PropertyFileEditor propEditor)
    throws ConnectorInstallerException 
  {
    ListIterator iter = webSites.listIterator();
    while (iter.hasNext())
    {
      WebSite site = (WebSite) iter.next();
      WebServerInfo wsInfo = propEditor.findEntry("IIS", site.getMetabaseKey());
      if (wsInfo != null) {
        //If the site is already configured then ignore it
        continue;
      }
      // The global site is skipped
      if(site.isGlobalSite() == true) {
        continue;
      }
      // A nonzero result skips only the log line for this site.
      if (handler.setIISJrunFilter("/" + site.getMetabaseKey(),
          APPSERVER_FILTER_NAME, APPSERVER_FILTER_DESC,connectorPath) != 0)
         continue;
      CIUtil.logDebug("Created " + APPSERVER_FILTER_NAME + " for site " + getSiteDisplayStr(site.getMetabaseKey()));
    }
  }
  
  /**
   * Clears the filter on each listed site except the global one; failures are skipped without an
   * exception.
   */
  private void clearAllFiltersAtSiteLevel(ArrayList webSites) 
  throws ConnectorInstallerException {
    ListIterator iter = webSites.listIterator();
    while (iter.hasNext())
    {
      WebSite site = (WebSite) iter.next();
      if(site.isGlobalSite()) 
        continue;
        // Clear the filter for the site
        if (handler.clearIISJrunFilter("/" + site.getMetabaseKey(), APPSERVER_FILTER_NAME) != 0)
          continue;
        CIUtil.logDebug("Removed " + APPSERVER_FILTER_NAME + " for site " + 
            getSiteDisplayStr(site.getMetabaseKey()));
    }    
  }
  
  /**
   * Success logs the removal and a negative result throws. A positive result passes without a log
   * line, so a missing directory does not abort the removal.
   */
  private void clearVirtualDirectory(String siteNum, String alias)
      throws ConnectorInstallerException
  {
    String siteArg = "/" + siteNum;

    int iRet = handler.clearIISJrunVirtualDir(siteArg, alias);
    if (iRet == 0)
    {
      CIUtil.logDebug("Removed virtual directory " + alias + " for site " + getSiteDisplayStr(siteNum));
    }
    else if (iRet < 0)
    {
      // The error message names the site of wsInfo, not siteNum, which is why removeSiteFromGlobal
      // sets wsInfo to the global entry first.
      throw new ConnectorInstallerException(RB.getString(this, "CI.IISDeleteVirtualDirErr", alias,
          getSiteDisplayStr()));
    }
  }

  private void clearAllVirtualDirectoriesForJRun(IISWebSites webSites)
      throws ConnectorInstallerException
  {
    // Clears the two virtual directories and the index.cfm default document on each site set at
    // global level; the "0" site itself is not in this loop.
    ListIterator iter = webSites.getGlobalLevelConfigured().listIterator();
    while (iter.hasNext())
    {
      WebSite site = (WebSite) iter.next();
      clearVirtualDirectory(site.getMetabaseKey(), APPSERVER_SCRIPTS_DIR);
      clearVirtualDirectory(site.getMetabaseKey(), CFIDE_DIR);
      clearDefaultDocument(site.getMetabaseKey(), "index.cfm");
    }
  }

  private void setDefaultDocument(String siteNum, String document)
      throws ConnectorInstallerException
  {
    // An empty document name is ignored without calling the handler.
    if(document.length() > 0) 
    {
      int iRet = handler.addDefaultDocument("/" + siteNum, document);
      if (iRet < 0)
      {
        throw new ConnectorInstallerException(RB.getString(this,
            "CI.IISAddDefaultDocErr", document,
            getSiteDisplayStr(siteNum)));
      }
      else if (iRet == 0)
      {
        CIUtil.logDebug("Added default document " + document +
            " for site " + getSiteDisplayStr(siteNum));
      }
    }
  }

  private void clearDefaultDocument(String siteNum, String document)
      throws ConnectorInstallerException
  {
    // Same empty-name and return-code rules as setDefaultDocument.
    if(document.length() > 0) 
    {
      int iRet = handler.removeDefaultDocument("/" + siteNum, document);
      if (iRet < 0)
      {
        throw new ConnectorInstallerException(RB.getString(this,
            "CI.IISRemoveDefaultDocErr", document,
            getSiteDisplayStr(siteNum)));
      }
      else if (iRet == 0)
      {
        CIUtil.logDebug("Removed default document " + document +
            " from site " + getSiteDisplayStr(siteNum));
      }
    }
  }

  private void setWebServiceExtension(String siteNum, String dllPath)
      throws ConnectorInstallerException
  {
     // The extension name carries the site number, so each site registers its own entry for the
     // DLL, and the application tag and group id are fixed for all of them.
     int iRet = handler.setWebServiceExtension(APPSERVER_WEBSVCEXT_NAME+"_"+siteNum,
        dllPath, APPSERVER_APP_TAG, APPSERVER_GROUP_ID);
    if (iRet < 0)
    {
      throw new ConnectorInstallerException(
          RB.getString(this, "CI.IISCreateWebSvcExtErr", APPSERVER_WEBSVCEXT_NAME, dllPath));
    }
    else if (iRet == 0)
    {
      CIUtil.logDebug("Added " + dllPath + " to web service extension \"" +
          APPSERVER_WEBSVCEXT_NAME +"\"");
    }
  }

  private void clearWebServiceExtension( String dllPath)
      throws ConnectorInstallerException
  {
    // Removal is by DLL path, so every extension entry for that connector goes at once.
    int iRet = handler.clearWebServiceExtension(dllPath);
    if (iRet < 0)
    {
      throw new ConnectorInstallerException(RB.getString(this,
          "CI.IISDeleteWebSvcExtErr", APPSERVER_WEBSVCEXT_NAME, dllPath));
    }
    else if (iRet == 0) {
     CIUtil.logDebug("Removed " + dllPath +
        " from web service extension \"" + APPSERVER_WEBSVCEXT_NAME +"\"");
    }
  }

  private void clearScriptMaps(String siteNum, String dllPath)
      throws ConnectorInstallerException
  {
    String siteArg = "/" + siteNum;
    // On IIS 6 the maps are always cleared. Otherwise they are cleared only if wsInfo has
    // mappings, even when siteNum names another site.
    if (isIIS6 || wsInfo.getAllMappings().length() > 0)
    {
      if (handler.clearIISScriptMap(siteArg, dllPath) != 0)
      {
        throw new ConnectorInstallerException(RB
            .getString(this, "CI.IISDeleteMappingsErr", wsInfo.getAllMappings(),
            getSiteDisplayStr(siteNum)));
      }
      CIUtil.logDebug("Removed application extensions for site " +
          getSiteDisplayStr(siteNum) + " for " + dllPath);
    }
  }

  private void clearAllScriptMaps(IISWebSites webSites, String connectorPath)
      throws ConnectorInstallerException
  {
    // Clear from global web site
    clearScriptMaps("0", connectorPath);

    ListIterator iter = webSites.getGlobalLevelConfigured().listIterator();
    while (iter.hasNext())
    {
      WebSite site = (WebSite) iter.next();
      clearScriptMaps(site.getMetabaseKey(), connectorPath);
    }
  }

  private void setAllScriptMaps(IISWebSites webSites, String mappings, String connectorPath)
      throws ConnectorInstallerException
  {
    // Applies the same mappings and connector to each site without its own setup.
    ListIterator iter = webSites.getUnconfigured().listIterator();
    while (iter.hasNext())
    {
      WebSite site = (WebSite) iter.next();
      setScriptMaps(site.getMetabaseKey(), mappings, connectorPath);
    }
  }

  private void setScriptMaps(String siteNum, String mappings, String dllPath)
      throws ConnectorInstallerException
  {
    // Empty mappings mean nothing to map, so the handler is not called and no error can come from
    // it.
    if (mappings.length() > 0)
    {
      if (handler.setIISScriptMap("/" + siteNum, mappings, dllPath) != 0)
      {
        throw new ConnectorInstallerException(RB
            .getString(this, "CI.IISCreateMappingsErr", mappings,
            getSiteDisplayStr(siteNum)));
      }
      CIUtil.logDebug("Created application extensions for site " +
          getSiteDisplayStr(siteNum) + " for " + dllPath);
    }
  }
  private void setAllMimeType(IISWebSites webSites, Vector mimetypes)
      throws ConnectorInstallerException{

    // Adds the mime types to each site without its own setup.
    ListIterator iter = webSites.getUnconfigured().listIterator();
    while(iter.hasNext())  {
      WebSite site = (WebSite) iter.next();
      setMimeType(site.getMetabaseKey(), mimetypes);      
    }
  }
  private void setMimeType(String siteNum, Vector mimetypes)
      throws ConnectorInstallerException
  {
    // IIS 7 and later skip this completely. Below 7 a failed type is logged and printed but not
    // thrown, so the remaining types are still tried.
    if(wsMajorVer < 7) {
    ListIterator iter = mimetypes.listIterator();
	  while(iter.hasNext()) {
	    String mimetype = (String) iter.next();
	    int res = handler.addMimeType("/" + siteNum, mimetype);
	    if(res == 0) {
	      CIUtil.logDebug("Created application mime type extensions for site ");
	    } else { 
	       CIUtil.logError("couldnt add mime type "+mimetype);
	       System.out.println(RB.getString(this, "ConnectorInstaller.AddMimeTypeErr", 
	                               mimetype));
	    }
     }
    }
  }

  private String getIniFileName() {
    String fileName = null;
    // The major version is read again from IISWebSites here instead of using wsMajorVer.
    if (isIIS6 || IISWebSites.getIISMajorVer() >= 7) {
      fileName = IIS6_WILDCARD_INI;
    } else {
      fileName = IIS5_INI;
    }
    return fileName;
  }
  /**
   * Package-private so other installer classes in the package can build the same DLL path.
   */
  String getConnectorName() {
    return IISInstaller.IIS_CONNECTOR5;
  }

  boolean copyFiles(File jrunWsDir, boolean force)
      throws Exception
  {  
    // The resource path is joined without a separator, so getResourcePath must already end with
    // one. Whether the DLL was written is returned, and installConnector does not use the result.
    String connectorPath = jrunWsDir + File.separator + getConnectorName();
    String resourcePath = wsInfo.getResourcePath() + getConnectorName();

    boolean isCopied = CIUtil.extractConnector(resourcePath, connectorPath, force);      
    return isCopied;
  }

  /**
   * Gives the scripts alias to other classes in the package without exposing the constant.
   */
  static String getJRunScriptsDir()
  {
    return APPSERVER_SCRIPTS_DIR;
  }

  /**
   * Matches file names case-sensitively: "jrun.log" and "jrun_iis.log" are accepted, and
   * "jrun.log.1" or "JRun.log" are rejected.
   */
  class JRunLogFileFilter implements FilenameFilter
  {
    public JRunLogFileFilter()
    {}

    public boolean accept(File dir, String name)
    {
      return (name.startsWith("jrun") && name.endsWith(".log"));
    }
  }
}
