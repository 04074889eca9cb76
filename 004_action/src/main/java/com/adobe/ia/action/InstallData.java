/*
 * Prepares each instance named in the installer's instance list for the update and then copies the
 * update data into it. Install first builds a map from instance name to instance root. It then
 * retargets every installer path from the default instance root to the current one, and deletes
 * listed web-root folders and old lib files. It copies updates, doc-root and lib data, places the
 * jetty update, and backs up the updates file. Uninstall walks the same list and undoes this: it
 * deletes added lib files, clears the updates folder, and restores the web root and every
 * backed-up file. Every path comes from installer variables resolved through the shared
 * installerProxy.
 */
package com.adobe.ia.action;

import com.adobe.utils.CopyUtils;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class InstallData extends CustomCodeAction {
    
    /**
     * Path to the server instance XML, resolved once when the action object is created; install
     * and uninstall read it only when the installer type is not the J2EE one.
     */
    String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
    
    public InstallData() {
        
    }

    @Override
    public String getInstallStatusMessage() {
        return null;
    }

    @Override
    public String getUninstallStatusMessage() {
        return null;
    }

    @Override
    public void install(InstallerProxy installerProxy) throws InstallException {
        // Maps instance name to instance root; every later path is retargeted with the root found
        // here.
        Map instMap = null;
        String  osName = System.getProperty("os.name").toLowerCase();
        String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
        String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
        String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
        String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
        String updatesDirName = installerProxy.substitute("$UPDATES_DIR_NAME$");
        // For the J2EE installer type there is a single instance, so the map holds only the
        // default name pointing at the default instance root.
        if(j2eeConst.equals(installerType)) {
            instMap = new HashMap();
            instMap.put(defaultInstName, cfInstRoot);
        } else {
            instMap = InstanceList.getInst(servInstXML);
        }
        String srcUpdatesDataDir = installerProxy.substitute("$UPDATES_DATA_DIR$");
        String srcDocDataDir = installerProxy.substitute("$DOC_DATA_DIR$");
        String srcCfusionDataDir = installerProxy.substitute("$CFUSION_DATA_DIR$");
        String srcUpdatesFile = installerProxy.substitute("$SRC_UPDATES_FILE$");
        // Sits one level above java.home; it is copied into the instance lib folder only on Mac
        // hosts.
        String toolsJarPath = System.getProperty("java.home") + "/../lib/tools.jar";
        String instList = installerProxy.substitute("$INSTANCE_LIST$");
        // Instance names are comma-separated; an empty list leaves the loop unrun and install does
        // nothing more.
        StringTokenizer instTokens = new StringTokenizer(instList,",");
        while (instTokens.hasMoreTokens()) {
            String instanceName = (String)instTokens.nextToken();
            // Each listed name must be a key of the map, since a null root makes the replace calls
            // below throw.
            String currentInstRoot = (String)instMap.get(instanceName);
            String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
            // Installer paths are substituted for the default instance root, so replacing that
            // prefix points them at this instance, e.g. with root /srv/a/cfusion and current root
            // /srv/a/inst2, /srv/a/cfusion/updates becomes /srv/a/inst2/updates.
            destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);
            String destDocrootHotFix = installerProxy.substitute("$DOC_ROOT$");
            String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
            String destUpdatesFile = installerProxy.substitute("$DEST_UPDATES_FILE$");
            String destUpdatesDir = installerProxy.substitute("$INSTALL_UPDATES_DIR$");
            String installBackUpDir = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
            String filesForDelList = installerProxy.substitute("$DELETE_FILES_LIB$");
            // Solaris and SunOS hosts use their own list of lib files to delete.
            if(osName != null && (osName.contains("sunos") || osName.contains("solaris"))) {
            	filesForDelList = installerProxy.substitute("$DELETE_FILES_LIB_SOLARIS$");
            }

            // Built here but only consumed after the lib copy, so deleted files are not recreated
            // by that copy.
            StringTokenizer filesForDel = new StringTokenizer(filesForDelList,",");
            String webRootfilesForDelList = installerProxy.substitute("$DELETE_DIRS_WROOT$");
            StringTokenizer webRootfilesForDel = new StringTokenizer(webRootfilesForDelList,",");
            // Web-root folders are removed before the new doc data is copied over them.
            while(webRootfilesForDel.hasMoreElements()) {
                String dir = (String)webRootfilesForDel.nextToken();
                CopyUtils.deleteDir(destDocrootHotFix.replace(cfInstRoot, currentInstRoot)+dir,installerProxy);
            }
            String installedUpdLevel = installerProxy.substitute("$INSTALLED_UPDATE_LEVEL$");
            // parseInt throws NumberFormatException on a non-numeric level; "2" deletes the
            // compiled classes folder, "3" or higher keeps it.
            if(Integer.parseInt(installedUpdLevel) < 3)
            {
                String dirForDelete = "/WEB-INF/cfclasses";
                CopyUtils.deleteDir(destDocrootHotFix.replace(cfInstRoot, currentInstRoot)+dirForDelete,installerProxy);
            }
            
            // Each copy uses its own CopyUtils instance, and setFilePerm is called on that same
            // instance right after its copy.
            CopyUtils copyUtils = new CopyUtils();
            copyUtils.copyDirectory(new File(srcUpdatesDataDir), new File(destUpdatesHotFix),installerProxy);
            copyUtils.setFilePerm(installerProxy);
            CopyUtils copyUtils2 = new CopyUtils();
            copyUtils2.copyDirectory(new File(srcDocDataDir), new File(destDocrootHotFix.replace(cfInstRoot, currentInstRoot)),installerProxy);
            copyUtils2.setFilePerm(installerProxy);
            // Instance lib folder; its jetty subfolder decides where the jetty update goes.
            String cfRoot = destLibHotFix.replace(cfInstRoot, currentInstRoot);
            installBackUpDir = installBackUpDir.replace(cfInstRoot, currentInstRoot);
            String jettyFolderNameWinMac = "ColdFusionAdd-onServices";
            String jettyFolderNameUnix = "coldfusionaddonservices";
            // Candidate Add-on Services locations, checked in order below; the first that holds a
            // PDFgServlet webapp wins.
            String jeeOrStandaloneMacPath = installerProxy.substitute("$PROGRAMS_DIR$") + "/" + jettyFolderNameWinMac;
            String jeeOrStandaloneWinPath = installerProxy.substitute("$SYSTEM_DRIVE_ROOT$") + "/" + jettyFolderNameWinMac;
            String defaultLnxPath = "/opt/" + jettyFolderNameUnix;
            // Fallback target: the parent of this instance's backup folder.
            String jettyNotInstalledPaths = installBackUpDir + "/../";
            
            // Copy the jetty update into the instance's own jetty (it stays for the next instance), else move it to
            // wherever the Add-on Services are installed, else next to the backup folder
            try
            {
            	if(new File(cfRoot + "/jetty/webapps/PDFgServlet").exists())
                {
            		CopyUtils.copyFolder(srcCfusionDataDir + "/jetty", cfRoot + "/jetty", installerProxy);
                }
                else if(new File(jeeOrStandaloneMacPath + "/webapps/PDFgServlet").exists())
	            {
	            	// Two steps: the data's jetty folder is renamed beside the data folder to the
	            	// Windows/Mac folder name, then that folder is moved under the programs
	            	// directory, so it replaces the installed one by name.
	            	CopyUtils.moveFolderToFolder(srcCfusionDataDir + "/jetty", srcCfusionDataDir + "/../" + jettyFolderNameWinMac, installerProxy);
	            	CopyUtils.moveFolderToFolder(srcCfusionDataDir + "/../" + jettyFolderNameWinMac, installerProxy.substitute("$PROGRAMS_DIR$"), installerProxy);
	            }
            	else if(new File(jeeOrStandaloneWinPath + "/webapps/PDFgServlet").exists())
	            {
	            	CopyUtils.moveFolderToFolder(srcCfusionDataDir + "/jetty", srcCfusionDataDir + "/../" + jettyFolderNameWinMac, installerProxy);
	            	CopyUtils.moveFolderToFolder(srcCfusionDataDir + "/../" + jettyFolderNameWinMac, installerProxy.substitute("$SYSTEM_DRIVE_ROOT$"), installerProxy);
	            }
            	else if(new File(defaultLnxPath + "/webapps/PDFgServlet").exists())
            	{
            		// Same two-step move on Unix, using the lowercase folder name and /opt/ as the
            		// parent.
            		CopyUtils.moveFolderToFolder(srcCfusionDataDir + "/jetty", srcCfusionDataDir + "/../" + jettyFolderNameUnix, installerProxy);
	            	CopyUtils.moveFolderToFolder(srcCfusionDataDir + "/../" + jettyFolderNameUnix, "/opt/", installerProxy);
            	}
            	else
                {
                	CopyUtils.moveFolderToFolder(srcCfusionDataDir + "/jetty", jettyNotInstalledPaths, installerProxy);
                }
            }
            catch(Exception e)
            {
            	// If the copy or any move fails, the jetty folder goes to the fallback location
            	// instead.
            	CopyUtils.moveFolderToFolder(srcCfusionDataDir + "/jetty", jettyNotInstalledPaths, installerProxy);
            }
            try
            {
                
                CopyUtils copyUtils3 = new CopyUtils();
                // Runs after the jetty update. A jetty folder that was moved away is no longer in
                // the cfusion data and is not copied into lib; one that was copied into this
                // instance's own lib/jetty is copied there again. A failure stops the install.
                copyUtils3.copyDirectory(new File(srcCfusionDataDir), new File(destLibHotFix.replace(cfInstRoot, currentInstRoot)), installerProxy);
                copyUtils3.setFilePerm(installerProxy);
            }
            catch(Exception e)
            {
                // Wraps the copy failure as the cause of an InstallException, which aborts install
                // for this and every later instance.
                throw (InstallException) new InstallException().initCause(e);
            }
            
            // Lib files listed for deletion are removed after the new lib data is in place.
            while(filesForDel.hasMoreElements()) {
                String file = (String)filesForDel.nextToken();
                CopyUtils.deleteFile(destLibHotFix.replace(cfInstRoot,currentInstRoot)+file,installerProxy);
            }
            destUpdatesFile = destUpdatesFile.replace(cfInstRoot,currentInstRoot);
            // Checks the unlowered os.name for "Mac", unlike the lowercase check above.
            if(System.getProperty("os.name").contains("Mac")) 
            {
                CopyUtils.copyFileToFolder(toolsJarPath, currentInstRoot+"/lib",installerProxy);
            }
            // The updates file is only seeded from the source when the instance has none; a copy
            // failure is ignored.
            if(!new File(destUpdatesFile).exists()) {
                try {
                    CopyUtils.copyFileToFolder(srcUpdatesFile,   destUpdatesDir.replace(cfInstRoot,currentInstRoot),installerProxy);
                } catch(Exception e) {
                    
                }
            }
            File updatesFile = new File(destUpdatesFile);
            // Writable for every user, since ownerOnly is false.
            updatesFile.setWritable(true, false);
            try {
                // Backs the updates file up under the backup folder's updates subfolder; a failure
                // is ignored and the loop moves on.
                CopyUtils.copyFileToFolder(destUpdatesFile,   installBackUpDir+"/"+updatesDirName,installerProxy);
            } catch (Exception e) {
                
            }
        }

    }

    @Override
    public void uninstall(UninstallerProxy proxy)
            throws InstallException {
        Map instMap = null;
        // Removed from backup file paths to get each original path, e.g. root/bk/lib/x.jar with
        // relative path /bk becomes root/lib/x.jar; every occurrence is removed.
        String bakupDirRelPathFromInstRoot = installerProxy.substitute("$BACKUP_REL_PATH$");
        String installerType = installerProxy.substitute("$INSTALLER_TYPE_1$");
        String j2eeConst = installerProxy.substitute("$J2EE_CONST$");
        String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
        String cfInstRoot = installerProxy.substitute("$CF_INSTANCE_ROOT$");
        String destLibHotFix = installerProxy.substitute("$LIB_HOTFIX$");
        if(j2eeConst.equals(installerType)) {
            instMap = new HashMap();
            instMap.put(defaultInstName, cfInstRoot);
        } else {
            instMap = InstanceList.getInst(servInstXML);
        }
        String instList = installerProxy.substitute("$INSTANCE_LIST$");
        StringTokenizer instTokens = new StringTokenizer(instList,",");
        while(instTokens.hasMoreTokens()) {
            String instanceName = (String)instTokens.nextToken();
            String currentInstRoot = (String)instMap.get(instanceName);
            // Instances whose root is gone are skipped, so nothing is restored for them.
            if(new File(currentInstRoot).exists()) {
                String destwebRootBackupDir = installerProxy.substitute("$WEBROOT_BACKUP_DIR$");
                String destBackupHotFix = installerProxy.substitute("$USER_MAGIC_FOLDER_5$");
                String docrootHotFix = installerProxy.substitute("$DOC_ROOT$");
                String destUpdatesHotFix = installerProxy.substitute("$UPDATES_HOTFIX$");
                destwebRootBackupDir = destwebRootBackupDir.replace(cfInstRoot, currentInstRoot);
                destBackupHotFix = destBackupHotFix.replace(cfInstRoot, currentInstRoot);
                docrootHotFix = docrootHotFix.replace(cfInstRoot, currentInstRoot);
                destUpdatesHotFix = destUpdatesHotFix.replace(cfInstRoot, currentInstRoot);
                String filesForDelList = installerProxy.substitute("$UNINSTALL_ADDED_FILES_LIB$");
                StringTokenizer filesForDel = new StringTokenizer(filesForDelList,",");
                try {
                    while(filesForDel.hasMoreElements()) {
                        String file = (String)filesForDel.nextToken();
                        // Deletes the lib files this update added, retargeted to the current
                        // instance.
                        CopyUtils.deleteFile(destLibHotFix.replace(cfInstRoot,currentInstRoot)+file,uninstallerProxy);
                    }
                    // Clears the instance's updates folder, then copies the saved web root back
                    // over the doc root.
                    CopyUtils.cleanUpDir(destUpdatesHotFix,uninstallerProxy);
                    CopyUtils.copyFolder(destwebRootBackupDir,docrootHotFix,uninstallerProxy);
                    File FdestBackupHotFix = new File(destBackupHotFix);
                    List<File> files = CopyUtils.getFileListing(FdestBackupHotFix);
                    // Restore each backed-up file to its original location
                    for(File file : files) {
                        if(file.isFile()) {
                            String filePath = file.toString();
                            try {
                                // A failed restore of one file is ignored so the rest are still
                                // tried.
                                CopyUtils.copyFile(filePath,filePath.replace(bakupDirRelPathFromInstRoot,""),uninstallerProxy);
                            } catch (Exception e) {
                                
                            }
                        }
                            
                    }
                } catch (FileNotFoundException e) {
                } catch (Exception e) {
                }
            }
        }

    }

}
