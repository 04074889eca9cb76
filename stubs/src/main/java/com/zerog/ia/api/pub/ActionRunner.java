// Stand-in for the installer framework's host (a program that can't be had): runs one custom-code
// action the way the framework does. Usage:
//   ActionRunner <variables.properties> <action class> install|uninstall
// The variables are loaded from the properties file (names without '$'). Prints the status
// message and the variables that the action set or changed, in properties form, so the output can
// be appended to the file for the next action, as the framework keeps its variables between actions.
package com.zerog.ia.api.pub;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

public class ActionRunner {

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || !(args[2].equals("install") || args[2].equals("uninstall"))) {
            throw new IllegalArgumentException("usage: ActionRunner <variables.properties> <action class> install|uninstall");
        }
        Properties loaded = new Properties();
        try (InputStream in = new FileInputStream(args[0])) {
            loaded.load(in);
        }
        Map<String, Object> variables = new HashMap<>();
        for (String name : loaded.stringPropertyNames()) {
            variables.put(name, loaded.getProperty(name));
        }
        Map<String, Object> before = new HashMap<>(variables);
        // Set before the action is constructed: its field initialisers read the proxies.
        CustomCodeAction.installerProxy = new InstallerProxy(variables);
        CustomCodeAction.uninstallerProxy = new UninstallerProxy();
        CustomCodeAction action = (CustomCodeAction) Class.forName(args[1]).getDeclaredConstructor().newInstance();
        String status;
        if (args[2].equals("install")) {
            action.install(CustomCodeAction.installerProxy);
            status = action.getInstallStatusMessage();
        } else {
            action.uninstall(CustomCodeAction.uninstallerProxy);
            status = action.getUninstallStatusMessage();
        }
        Properties changed = new Properties();
        for (Map.Entry<String, Object> e : variables.entrySet()) {
            if (!Objects.equals(e.getValue(), before.get(e.getKey()))) {
                changed.setProperty(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        changed.store(System.out, args[2] + " status message: " + status);
        System.out.flush();
    }
}
