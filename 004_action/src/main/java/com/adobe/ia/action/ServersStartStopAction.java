/*
 * Stops every instance named in the installer's instance list, both before install and before
 * uninstall. For each instance whose root exists, it stops the Windows service first when on
 * Windows. There it records whether that service was running so later steps can tell, then runs
 * the instance's stop script. Afterwards, according to restart flags, it stops the ODBC, add-on
 * and .NET services on Windows, or runs the jetty stop script elsewhere.
 */
package com.adobe.ia.action;

import com.adobe.utils.Executes;
import com.adobe.utils.InstanceList;
import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

public class ServersStartStopAction extends CustomCodeAction {

	/**
	 * These three values are resolved once when the action object is created and shared by every
	 * stop call.
	 */
	String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
	String isWindows = installerProxy.substitute("$IS_WINDOWS$");
	String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
    public ServersStartStopAction() {
        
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
        stop();
    }

    @Override
    public void uninstall(UninstallerProxy installerProxy) throws InstallException {
        stop();
    }


    protected void stop()
    {
      String instList = installerProxy.substitute("$INSTANCE_LIST$");
      String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
      // Unlike InstallData, the instance map always comes from the server instance XML, whatever
      // the installer type.
      Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
      StringTokenizer tokens = new StringTokenizer(instList, ",");
      while (tokens.hasMoreElements())
      {
        String inst = (String)tokens.nextElement();
        String instanceRoot = fullServerMaps.get(inst);
        if(new File(instanceRoot).exists())
        {
	        if(isWindows.equals("true")) {
	        	String serviceName = "";	
	        	// The default instance's service has no suffix; another instance appends its name,
	        	// e.g. version V and instance inst2 give "V Application Server inst2", quoted
	        	// because the name contains spaces.
	        	if(inst.equals(defaultInstName))
	        		serviceName = "\"" + cfVersion + " Application Server" + "\"";
	        	else
	        		serviceName = "\"" + cfVersion + " Application Server " + inst + "\"";
	        	
	        	String stopServiceCommand = "sc stop "+serviceName;
	        	String qcServiceCommand = "sc qc "+serviceName;
	            boolean isServiceRunning = true;
	        	boolean isServiceExists = Executes.isServiceExists(qcServiceCommand,instanceRoot,installerProxy);
	        	// Remember whether the service was running so it can be restarted later
	        	if(isServiceExists) {
	        		String queryServiceCommand ="sc query "+serviceName;
	        		isServiceRunning = Executes.isServiceRunning(queryServiceCommand,installerProxy);
	        		// Stored per instance, e.g. $inst2PRE_INST_TIME_SVC_RUNNING$.
	        		if(!isServiceRunning)
	        			installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING"+"$", "false");
	        		else 
	        			installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING"+"$", "true");
	        		}
	        		
	        	else
	        		installerProxy.setVariable("$"+inst+"PRE_INST_TIME_SVC_RUNNING"+"$", "false");
	        	if(isServiceRunning)
	        		Executes.exec(stopServiceCommand,true,installerProxy);
	        }
	        
	        String installerUI = installerProxy.substitute("$INSTALLER_UI$");
	        String stopCommand = "";
	        // Silent runs on hosts with '/' as the separator use the _hf stop script instead of
	        // the normal one.
	        if(installerUI != null && installerUI.equals("SILENT") && File.separatorChar == '/')
	        {
	        	stopCommand = instanceRoot + "/bin/coldfusion_hf stop";
	        }
	        else
	        {
	        	stopCommand = instanceRoot + "/bin/coldfusion stop";
	        }
	        // The stop script runs on every platform, after any Windows service stop.
	        Executes.exec(stopCommand,true,installerProxy);
        }
      }
        // Restart flags are read once, after all instances are stopped.
        String restartOdbc = installerProxy.substitute("$RESTART_ODBC$");
      String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
      String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");
      if(isWindows.equals("true")) {
    	  if(restartOdbc != null && restartOdbc.equals("true")) {
	          String odbcServiceSrvName = "\"" + cfVersion + " ODBC Server" + "\"";
	          String odbcServiceAgentName = "\"" + cfVersion + " ODBC Agent" + "\"";
	          // The ODBC server is stopped before the ODBC agent.
	          Executes.exec("sc stop "+odbcServiceSrvName,true,installerProxy);
	          Executes.exec("sc stop "+odbcServiceAgentName,true,installerProxy);
	      }

      	  if(restartJetty != null && restartJetty.equals("true")) {
	
              String addOnServiceName = "\"" + cfVersion + " Add-on Services" + "\"";
	          Executes.exec("sc stop "+addOnServiceName,true,installerProxy);
	          try {
			    // Waits 40 seconds after the stop; an interruption is printed and the method
			    // carries on.
			    Thread.sleep(40000);
            } catch (InterruptedException e) {
            	e.printStackTrace();
            }
	      }
	      if(restartDotnet != null && restartDotnet.equals("true")) {
	          String dotnetServiceName = "\"" + cfVersion + " .NET Service" + "\"";
	          Executes.exec("sc stop "+dotnetServiceName,true,installerProxy);
	      }
      } else {
    	  
    	  if(restartJetty != null && restartJetty.equals("true")) {
    		  
    		  String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
    		  // On other platforms only the script path is used, and only if that file exists.
    		  if(hfJettyScriptPath != null && (new File(hfJettyScriptPath)).exists()) {
    			  Executes.exec(hfJettyScriptPath + " stop", true, installerProxy);
    			  try {
      			    Thread.sleep(40000);
                  } catch (InterruptedException e) {
                  	e.printStackTrace();
                  }
    		  }
    	  }
      }
    }
}
