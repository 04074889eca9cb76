// Stand-in for the installer framework's common supertype of its install and uninstall proxies;
// the project's helpers take either proxy through it.
package com.zerog.ia.api.pub;

public interface ActionProxy {
}
