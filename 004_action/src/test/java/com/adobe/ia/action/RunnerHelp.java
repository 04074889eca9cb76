package com.adobe.ia.action;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;

import com.zerog.ia.api.pub.ActionRunner;

/** Runs an action through the installer host's runner and writes test files. */
final class RunnerHelp {

    /** Returns what the runner printed. */
    static String run(File vars, String action, String mode) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The runner's output is captured here; autoflush sends each println straight to the
        // buffer.
        System.setOut(new PrintStream(printed, true));
        try {
            ActionRunner.main(new String[] {vars.getPath(), action, mode});
        } finally {
            // Restored in finally so a failing action does not leave System.out captured.
            System.setOut(out);
        }
        return printed.toString();
    }

    static File write(File root, String path, String text) throws IOException {
        File f = new File(root, path);
        // Missing parent folders are made, so any relative path can be written.
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    static String read(File root, String path) throws IOException {
        return Files.readString(new File(root, path).toPath());
    }
}
