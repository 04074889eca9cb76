/*
 * Starts every listed server instance again after an install or uninstall step, with a 1.5-second
 * pause between instances. It then restarts the companion services and the Jetty script. On
 * Windows each instance is started through its service, unless sc reports that the service is
 * missing or ServersStartStopAction recorded "false" for that instance; in those cases the
 * instance's start script is used. Off Windows the script is always used.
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

public class StartServersAction extends CustomCodeAction {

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
		startServers();
	}

	@Override
	public void uninstall(UninstallerProxy proxy) throws InstallException {
		startServers();
	}
	
	public void startServers() {
		String instList = installerProxy.substitute("$INSTANCE_LIST$");
		String defaultInstName = installerProxy.substitute("$CF_DEF_INST_NAME$");
		String cfVersion = installerProxy.substitute("$COLDFUSION_VERSION$");
		String isWindows = installerProxy.substitute("$IS_WINDOWS$");
		String servInstXML = installerProxy.substitute("$SERVER_INST_XML$");
		Map<String, String> fullServerMaps = InstanceList.getInst(servInstXML);
		StringTokenizer tokens = new StringTokenizer(instList, ",");
		while (tokens.hasMoreElements()) {
			String inst = (String) tokens.nextElement();
			String instanceRoot = fullServerMaps.get(inst);

			// The coldfusion_hf script is chosen only for silent installs on '/'-separator
			// platforms where COMMAND_INSTALL is set and not "true". This is one condition more
			// than the stop side checks.
			String startCommand = "";
			
			String installerUI = installerProxy.substitute("$INSTALLER_UI$");
			String installFromCommand = installerProxy.substitute("$COMMAND_INSTALL$");
			if(installerUI !=null && installerUI.equals("SILENT") && File.separatorChar=='/' && installFromCommand!=null && !installFromCommand.equalsIgnoreCase("true")){
				startCommand = instanceRoot + "/bin/coldfusion_hf start";
			}else{
				startCommand = instanceRoot + "/bin/coldfusion start";
			}
			
			
			if (isWindows.equals("true")) {
				String serviceName = "";
				// Same naming as the stop action: the default instance gets the bare name, and any
				// other instance gets its name appended.
				if (inst.equals(defaultInstName)) {
					serviceName = "\"" + cfVersion + " Application Server" + "\"";
				} else {
					serviceName = "\"" + cfVersion + " Application Server" + " " + inst + "\"";
				}

				// The text returned by Executes.exec is searched below for sc's "service does not
				// exist" message.
				String serviceDescription = Executes.exec("sc qdescription " + serviceName, true,installerProxy);
				String isSrvcExists = (String) installerProxy.getVariable(
						"$" + inst + "PRE_INST_TIME_SVC_RUNNING" + "$");

			
				// "false".equals tolerates a null, so an instance with no recorded value goes to
				// sc start unless sc reports the service missing.
				if (serviceDescription.contains("service does not exist") || "false".equals(isSrvcExists)) {
					Executes.exec(startCommand, false,installerProxy);
				} else {

					String startServiceCommand = "sc start " + serviceName;
					Executes.exec(startServiceCommand, false,installerProxy);

				}
			}
			else {
				Executes.exec(startCommand, false,installerProxy);
			}
			
			// Wait for servers to start in a gap of 1.5Sec before starting other instances
			try {
				// An interrupt is swallowed, and the remaining instances still start.
				Thread.sleep(1500);
			} catch (InterruptedException e1) {}
			
		}
		
		// The ODBC, add-on and .NET services that ServersStartStopAction stopped are started again.
		if (isWindows.equals("true")) {
			String restartOdbc = installerProxy.substitute("$RESTART_ODBC$");
			String restartJetty = installerProxy.substitute("$RESTART_JETTY$");
			String restartDotnet = installerProxy.substitute("$RESTART_DOTNET$");
			if (restartOdbc != null && restartOdbc.equals("true")) {
				String odbcServiceSrvName = "\"" + cfVersion + " ODBC Server" + "\"";
				String odbcServiceAgentName = "\"" + cfVersion + " ODBC Agent" + "\"";
				Executes.exec("sc start "+odbcServiceSrvName, false, installerProxy);
				Executes.exec("sc start "+odbcServiceAgentName, false, installerProxy);
			}
			if (restartJetty != null && restartJetty.equals("true")) {
				String addOnServiceName = "\"" + cfVersion + " Add-on Services" + "\"";
				Executes.exec("sc start "+addOnServiceName, false, installerProxy);
			}
			if (restartDotnet != null && restartDotnet.equals("true")) {
				String dotnetServiceName = "\"" + cfVersion + " .NET Service" + "\"";
				Executes.exec("sc start "+ dotnetServiceName, false, installerProxy);
			}
		}


		// Unlike the stop side, this ignores RESTART_JETTY and the platform: any existing script
		// at the configured path is started.
		String hfJettyScriptPath = installerProxy.substitute("$JETTY_SCRIPT_PATH$");
		if(hfJettyScriptPath !=null && new File(hfJettyScriptPath).exists()){
			Executes.exec(hfJettyScriptPath+" start", false, installerProxy);
		}
	}

}
