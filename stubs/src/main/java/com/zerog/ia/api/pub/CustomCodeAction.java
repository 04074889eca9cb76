// Stand-in for the installer framework's custom-code action base class (the framework is a host
// program that can't be had). The host sets the two proxies before it constructs an action.
package com.zerog.ia.api.pub;

public abstract class CustomCodeAction {

    protected static InstallerProxy installerProxy;

    protected static UninstallerProxy uninstallerProxy;

    public abstract void install(InstallerProxy installerProxy) throws InstallException;

    public abstract void uninstall(UninstallerProxy uninstallerProxy) throws InstallException;

    public abstract String getInstallStatusMessage();

    public abstract String getUninstallStatusMessage();
}
