package com.adobe.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import com.zerog.ia.api.pub.ActionProxy;

/**
 * Runs command lines for the installer actions. A command line is split at white space; a
 * double-quoted part stays one argument, without its quotes.
 */
public class Executes {

    /**
     * Runs the command. When waiting, returns its output (standard output and error together);
     * otherwise the command runs on with its output discarded and "" is returned. A command that
     * cannot be started gives "".
     */
    public static String exec(String cmdLine, boolean wait, ActionProxy proxy) {
        return run(cmdLine, wait, null);
    }

    /** The service exists unless the query of its configuration says it does not. */
    public static boolean isServiceExists(String scQcCmd, String instanceRoot, ActionProxy proxy) {
        // Any other output, including "" from a command that cannot start, counts as existing. The
        // query runs in the instance root.
        return !run(scQcCmd, true, new File(instanceRoot)).contains("does not exist");
    }

    public static boolean isServiceRunning(String scQueryCmd, ActionProxy proxy) {
        return run(scQueryCmd, true, null).contains("RUNNING");
    }

    private static String run(String cmdLine, boolean wait, File dir) {
        ProcessBuilder pb = new ProcessBuilder(split(cmdLine)).directory(dir);
        try {
            if (!wait) {
                // The output is discarded so the unwatched process cannot block on a full pipe; it
                // is never waited for.
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
                return "";
            }
            Process p = pb.redirectErrorStream(true).start();
            // Closing stdin gives a command that reads input end of file instead of a hang.
            p.getOutputStream().close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The output is read to its end before waitFor; waiting first could hang once the pipe
            // buffer fills.
            try (InputStream in = p.getInputStream()) {
                in.transferTo(out);
            }
            p.waitFor();
            return out.toString();
        } catch (IOException e) {
            System.err.println("cannot run " + cmdLine + ": " + e.getMessage());
            return "";
        } catch (InterruptedException e) {
            // The interrupt flag is set again so callers still see it.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /**
     * Example: printf "[%s]" "a b" c gives printf, [%s], a b, c. Quotes are only toggles, so a"b
     * c"d is one argument ab cd, "" is an empty argument, and an unclosed quote runs to the end.
     */
    static List<String> split(String cmdLine) {
        List<String> args = new ArrayList<String>();
        StringBuilder arg = new StringBuilder();
        boolean quoted = false;
        boolean inArg = false;
        for (char c : cmdLine.toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
                inArg = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (inArg) {
                    args.add(arg.toString());
                    arg.setLength(0);
                    inArg = false;
                }
            } else {
                arg.append(c);
                inArg = true;
            }
        }
        if (inArg) {
            args.add(arg.toString());
        }
        return args;
    }
}
