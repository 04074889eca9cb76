/*
 * Stops every server instance named in the comma-separated instance list, plus optional companion
 * services, before an install or uninstall step; install and uninstall both delegate to stop. For
 * each instance whose root directory exists, it first handles the Windows service. It records in a
 * per-instance installer variable whether that service was running, and StartServersAction reads
 * that variable back to decide how to restart the instance. After that it always runs the
 * instance's own stop script. Finally it stops the ODBC, add-on and .NET services or the Jetty
 * script, depending on the RESTART_* flags and the platform.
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
	 * These three values are substituted once, when the object is built, so later changes to these
	 * installer variables are not seen by stop.
	 */
	String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
	String isWindows = installerProxy.substitute("$IS_WINDOWS$");
	String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
	

	@Override
	public String getInstallStatusMessage() {
		return null;
	}

	@Override
	public String getUninstallStatusMessage() {
		return null;
	}


	@Override
	public void install(InstallerProxy proxy) throws InstallException {
		stop();
	}

	@Override
	public void uninstall(UninstallerProxy proxy) throws InstallException {
		stop();
	}

	protected void stop() {
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
		Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
		StringTokenizer tokens = new StringTokenizer(instList, ",");
		while (tokens.hasMoreElements()) {
			String inst = (String) tokens.nextElement();
			// Roots come from the map built out of the server-instance XML; an instance whose root
			// directory is missing is skipped entirely.
			String instanceRoot = fullServerMaps.get(inst);
			if (new File(instanceRoot).exists()) {
				if (isWindows.equals("true")) {
					
					String serviceName = "";
					if (inst.equals(defaultInstName)) {
						// The default instance uses the bare service name; any other instance, say
						// inst1, becomes the quoted name "<version> Application Server inst1".
						serviceName = "\"" + cfVersion + " Application Server" + "\"";
					} else {
						serviceName = "\"" + cfVersion + " Application Server" + " " + inst + "\"";
					}

					String stopServiceCommand = "sc stop " + serviceName;

					String qcServiceCommand = "sc qc " + serviceName;
					// Starts as true, so when the service does not exist the flag stays true and
					// sc stop is still issued, even though the recorded variable is "false".
					boolean isServiceRunning = true;
					boolean isServiceExists = Executes.isServiceExists(qcServiceCommand, instanceRoot,installerProxy);
					if (isServiceExists) {
						String queryServiceCommand = "sc query " + serviceName;
						isServiceRunning = Executes.isServiceRunning(queryServiceCommand,installerProxy);
						// For inst1 the variable is $inst1PRE_INST_TIME_SVC_RUNNING$;
						// StartServersAction uses sc start only when this is not "false".
						if (isServiceRunning)
							installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING" + "$", "true");
						else
							installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING" + "$", "false");
					} else {
						installerProxy.setVariable("$" + inst + "PRE_INST_TIME_SVC_RUNNING" + "$", "false");
					}
					
					if(isServiceRunning) {
						// Services are running, lets stop them
						Executes.exec(stopServiceCommand, true,installerProxy);
					}
				}
				
				// Runs on every platform, Windows included, after any service stop.
				String installerUI = installerProxy.substitute("$INSTALLER_UI$");
				String stopCommand = "";
				
				// Silent installs on '/'-separator platforms use the coldfusion_hf script; all
				// other cases use the plain coldfusion script.
				if(installerUI !=null && installerUI.equals("SILENT") && File.separatorChar=='/'){
					stopCommand = instanceRoot + "/bin/coldfusion_hf stop";
				}else{
					stopCommand = instanceRoot + "/bin/coldfusion stop";
				}
				
				Executes.exec(stopCommand, true,installerProxy);
				
			}
		}
		// The RESTART_* flags are read once after every instance has been handled; only exactly
		// "true" triggers a stop.
		String restartOdbc = installerProxy.substitute("$RESTART_ODBC$");
		String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
		String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");
		if (isWindows.equals("true")) {
			if (restartOdbc != null && restartOdbc.equals("true")) {
				String odbcServiceSrvName = "\"" + cfVersion + " ODBC Server" + "\"";
				String odbcServiceAgentName = "\"" + cfVersion + " ODBC Agent" + "\"";
				Executes.exec("sc stop "+odbcServiceSrvName, true, installerProxy);
				Executes.exec("sc stop "+odbcServiceAgentName, true, installerProxy);
			}
			if (restartJetty != null && restartJetty.equals("true")) {
				String addOnServiceName = "\"" + cfVersion + " Add-on Services" + "\"";
				Executes.exec("sc stop "+addOnServiceName, true, installerProxy);
				try {
					// Blocks for 40 seconds after the add-on stop; an interrupt is only printed
					// and the method carries on.
					Thread.sleep(40000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			if (restartDotnet != null && restartDotnet.equals("true")) {
				String dotnetServiceName = "\"" + cfVersion + " .NET Service" + "\"";
				Executes.exec("sc stop "+ dotnetServiceName, true, installerProxy);
			}
		}
		else {
			// Off Windows only Jetty is handled, through its script, and only when the path is set
			// and the file exists.
			if (restartJetty != null && restartJetty.equals("true")) {
				String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
				if(hfJettyScriptPath !=null && new File(hfJettyScriptPath).exists()){
					Executes.exec(hfJettyScriptPath+" stop", true, installerProxy);
					try {
						Thread.sleep(40000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
		}
		
	}

}
