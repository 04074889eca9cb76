// Stand-in for the installer framework's exception that a custom-code action throws to fail.
package com.zerog.ia.api.pub;

public class InstallException extends Exception {
}
