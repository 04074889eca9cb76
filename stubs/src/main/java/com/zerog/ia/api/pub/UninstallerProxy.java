// Stand-in for the installer framework's uninstall-time proxy. No member of it is called; it is
// only handed on where a proxy is expected.
package com.zerog.ia.api.pub;

public class UninstallerProxy implements ActionProxy {
}
