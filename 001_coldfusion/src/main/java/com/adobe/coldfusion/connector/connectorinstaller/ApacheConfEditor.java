/*
 * Adds or removes the connector configuration of an Apache httpd installation. readApacheFile
 * loads httpd's lines into filedata, leaving out every line that mentions mod_jk.conf. insert then
 * writes a mod_jk.conf beside httpd and appends an Include for it, while remove rewrites httpd
 * without such lines and deletes mod_jk.conf, optionally backing it up first. Both rewrite httpd
 * from filedata alone, so readApacheFile must run first; otherwise httpd is overwritten with only
 * what filedata already holds.
 */
package com.adobe.coldfusion.connector.connectorinstaller;

import com.adobe.coldfusion.connector.util.OrderedProperties;
import com.adobe.coldfusion.connector.util.RB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

class ApacheConfEditor {

    /**
     * Fails with ConnectorInstallerException when the file is null or does not exist. The line
     * buffer starts with room for 50 entries and grows 25 at a time.
     */
    public ApacheConfEditor(File httpdFile,boolean isCF, String binPath) throws ConnectorInstallerException {
        if(httpdFile != null && httpdFile.exists())
        {
            this.httpdFile = httpdFile;
            filedata = new Vector(50, 25);
            bIsCF = isCF;
            apacheBinPath = binPath;
        } else
        {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.FileNotFound", httpdFile));
        }
    }

    public void remove() throws IOException, ConnectorInstallerException {
        remove(false, null);
    }

    /**
     * The backup copy is made only when backup is true, destDirPath is non-null and mod_jk.conf
     * exists. A failed delete is only logged, so remove still returns normally.
     */
    public void remove(boolean backup, String destDirPath) throws IOException, ConnectorInstallerException {
        String confFilePath = httpdFile.getParent() + File.separator + "mod_jk.conf";
        writeApacheFile();
        CIUtil.logDebug(RB.getString(this, "CI.RemoveConfig", "Apache", httpdFile));
        File confFile = new File(confFilePath);
        if(backup)
        {
            File destFile = null;
            if(destDirPath != null)
                destFile = new File(destDirPath + File.separator + "mod_jk.conf");
            if(destFile != null && confFile.exists())
            {
                BufferedReader reader = null;
                PrintWriter writer = null;
                try
                {
                    reader = new BufferedReader(new FileReader(confFile));
                    writer = new PrintWriter(new BufferedWriter(new FileWriter(destFile)));
                    String line = null;
                    while((line = reader.readLine()) != null) 
                        writer.println(line);
                    writer.flush();
                }
                catch(IOException io)
                {
                    // The IOException propagates after the finally block closes both streams. A
                    // close on a stream that was never opened throws NullPointerException, which
                    // is swallowed there.
                    throw io;
                }
                finally
                {
                    try
                    {
                        reader.close();
                    }
                    catch(Exception ex){}
                    try
                    {
                        writer.close();
                    }
                    catch(Exception ex){}
                }
            }
        }
        boolean success = confFile.delete();
        if(!success)
            CIUtil.logDebug(RB.getString(CIUtil.class, "ConnectorInstaller.DeleteFileErr", confFilePath));
    }

    /**
     * Uses the same mod_jk.conf path as remove, so a later remove deletes exactly this file. The
     * Include line is appended as the last line of httpd.
     */
    public void insert(OrderedProperties properties) throws IOException, ConnectorInstallerException, Exception {
        String confFilePath = httpdFile.getParent() + File.separator + "mod_jk.conf";
        writeConfFile(confFilePath, properties);
        filedata.addElement("Include \"" + confFilePath + '"');
        writeApacheFile();
        CIUtil.logDebug(RB.getString(this, "CI.AddConfig", "Apache", httpdFile));
    }

    /**
     * Reads the keys sofile, wokerfile, uriworkermapfile, LogFile, shmFile, LogLevel,
     * LogStampFormat and CFIDEpath from props. A missing key is written as the text null inside
     * the directive.
     */
    public boolean writeConfFile(String path, OrderedProperties props) throws Exception{
        Vector confData = new Vector(20);
        PrintWriter writer = null;
        confData.addElement("# Load mod_jk module");
        confData.addElement("LoadModule    jk_module  \"" + props.getProperty("sofile") + '"');
        confData.addElement("# Where to find workers.properties");
        confData.addElement("JkWorkersFile \"" + props.getProperty("wokerfile") + '"');
        confData.addElement("JkMountFile \"" + props.getProperty("uriworkermapfile") + '"');
        confData.addElement("# Where to put jk logs");
        confData.addElement("JkLogFile \"" + props.getProperty("LogFile") + '"');
		confData.addElement("# custom environment variables");
		confData.addElement("JkEnvVar REDIRECT_URL");
		confData.addElement("JkEnvVar REDIRECT_REMOTE_HOST");
		confData.addElement("JkEnvVar REDIRECT_PATH");
		confData.addElement("JkEnvVar REDIRECT_QUERY_STRING");
		confData.addElement("JkEnvVar REDIRECT_HTTP_ACCEPT");
		confData.addElement("JkEnvVar REDIRECT_HTTP_USER_AGENT");
		confData.addElement("JkEnvVar REDIRECT_REMOTE_ADDR");
		confData.addElement("JkEnvVar REDIRECT_SERVER_NAME");
		confData.addElement("JkEnvVar REDIRECT_SERVER_PORT");
		confData.addElement("JkEnvVar REDIRECT_SERVER_SOFTWARE");
        confData.addElement("# Where to put jk shared memory");
        confData.addElement("JkShmFile \"" + props.getProperty("shmFile") + '"');
        confData.addElement("# Set the jk log level [debug/error/info]");
        confData.addElement("JkLogLevel " + props.getProperty("LogLevel"));
        confData.addElement("# Select the timestamp log format");
        confData.addElement("JkLogStampFormat \"" + props.getProperty("LogStampFormat") + '"');
        confData.addElement("AddHandler jakarta-servlet .cfm .cfml .cfc .cfr .cfswf");
        confData.addElement("DirectoryIndex index.cfm");
        confData.addElement("Alias /CFIDE \"" + props.getProperty("CFIDEpath") + '"');
        confData.addElement("<Directory \"" + props.getProperty("CFIDEpath") + '"' + ">");
        confData.addElement("Options Indexes FollowSymLinks");
        confData.addElement("AllowOverride None");        
		
		//for apache version 2.4 and above changed format for access directives
		if(ApacheInstaller.getMajorVersion(apacheBinPath)>= 2 && ApacheInstaller.getMinorVersion(apacheBinPath)>= 4) {
			confData.addElement("Require all granted");	
		} else {
			confData.addElement("Order allow,deny");
			confData.addElement("Allow from all");
		}
		
        confData.addElement("</Directory>");
        // The pattern is a regular expression matched against file names ending in hbmxml, and
        // access to those files is denied by the directives that follow.
        confData.addElement("<Files ~ \".hbmxml$\">");
        
		//for apache version 2.4 and above changed format for access directives
		if(ApacheInstaller.getMajorVersion(apacheBinPath)>= 2 && ApacheInstaller.getMinorVersion(apacheBinPath)>= 4) {
			confData.addElement("Require all denied");
		} else {
			confData.addElement("Order allow,deny");
			confData.addElement("Deny from all");
		}        
        confData.addElement("</Files>");
        try
        {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(path)));
            for(int i = 0; i < confData.size(); i++)
                writer.println((String)confData.elementAt(i));

            writer.flush();
        }
        catch(IOException io)
        {
            // The original IOException is dropped and only the message naming the path is kept.
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CommitFileErr", path));
        }
        finally
        {
            try
            {
                writer.close();
            }
            catch(Exception ex) { }
        }
        return true;
    }

    /**
     * Returns true if at least one line contains mod_jk.conf anywhere, comments included. Matching
     * lines are left out of filedata, so the next rewrite removes them.
     */
    boolean readApacheFile() throws ConnectorInstallerException {
        boolean AppServerConfigured = false;
        CIUtil.logDebug(RB.getString(this, "CI.ParseConfig", "Apache", httpdFile));
        BufferedReader reader = null;
        try
        {
            reader = new BufferedReader(new FileReader(httpdFile));
            String line = null;
            while((line = reader.readLine()) != null) 
                if(line.indexOf("mod_jk.conf") >= 0)
                    AppServerConfigured = true;
                else
                    filedata.addElement(line);
        }
        catch(IOException io)
        {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.LoadFileErr", httpdFile));
        }
        finally
        {
            try
            {
                if(reader != null)
                    reader.close();
            }
            catch(IOException ioe) { }
        }
        return AppServerConfigured;
    }

    /**
     * Truncates and rewrites httpd in full. An element whose class is exactly java.util.Vector is
     * written as one line per entry, and every other element is cast to String.
     */
    private void writeApacheFile() throws ConnectorInstallerException {
        PrintWriter writer = null;
        try
        {
            writer = new PrintWriter(new BufferedWriter(new FileWriter(httpdFile)));
            for(int i = 0; i < filedata.size(); i++)
            {
                Object elem = filedata.elementAt(i);
                if(elem.getClass().toString().equalsIgnoreCase("class java.util.Vector"))
                {
                    Vector temp = (Vector)filedata.elementAt(i);
                    for(int j = 0; j < temp.size(); j++)
                        writer.println((String)temp.elementAt(j));

                } else
                {
                    writer.println((String)filedata.elementAt(i));
                }
            }
            writer.flush();
            CIUtil.logDebug(RB.getString(this, "ConnectorInstaller.WriteFile", httpdFile));
        }
        catch(IOException io)
        {
            throw new ConnectorInstallerException(RB.getString(this, "ConnectorInstaller.CommitFileErr", httpdFile));
        }
        finally
        {
            try
            {
                writer.close();
            }
            catch(Exception ex) { }
        }
    }

    private File httpdFile;
    /**
     * Holds the httpd lines in order, either as Strings or as nested Vectors of Strings.
     */
    private Vector filedata;
    private String firstAliasDirective = null;
    private boolean bIsCF;
    private static final String handlerlist = ".cfm .cfml .cfc .cfr .cfswf";
	/**
	 * Path to the Apache binary, used only to determine the version for the access-directive
	 * choice.
	 */
	private String apacheBinPath;
}
