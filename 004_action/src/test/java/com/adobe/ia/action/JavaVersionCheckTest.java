package com.adobe.ia.action;

import static com.adobe.ia.action.RunnerHelp.run;
import static com.adobe.ia.action.RunnerHelp.write;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaVersionCheckTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void flagsToolsJarForTheRunningJava() throws Exception {
        File lib = tmp.newFolder("lib");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(lib, "tools.jar")))) {
            // A non-class entry comes first, ahead of A.class.
            jar.putNextEntry(new JarEntry("META-INF/x.txt"));
            jar.putNextEntry(new JarEntry("A.class"));
            // class file magic, minor 0, major 50
            jar.write(new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 50});
        }
        // tools.jar lies beside the given cfusion.jar path; cfusion.jar itself need not exist.
        File props = write(tmp.getRoot(), "vars.properties", "CFUSION_JAR_PATH=" + lib + "/cfusion.jar\n");

        String out = run(props, JavaVersionCheck.class.getName(), "install");

        // For example, java.class.version "61.0" gives 61, so the expected flag is false; only a
        // class version 52 runtime expects true, whatever the jar holds.
        int running = (int) Double.parseDouble(System.getProperty("java.class.version"));
        assertTrue(out, out.contains("UPDATE_TOOLS_JAR=" + (running == 52)));
    }
}
