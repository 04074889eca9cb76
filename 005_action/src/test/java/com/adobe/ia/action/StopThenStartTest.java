package com.adobe.ia.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zerog.ia.api.pub.ActionRunner;

/** ServersStartStopAction then StartServersAction, each run by the installer host's runner. */
public class StopThenStartTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Logs its arguments, one [arg] each, a line per call. */
    private static final String LOG_ARGS = "#!/bin/sh\nfor a in \"$@\"; do printf '[%s]' \"$a\"; done >> \"$(dirname \"$0\")/%LOG%\"\n"
            + "echo >> \"$(dirname \"$0\")/%LOG%\"\n";

    private File vars;

    private void script(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        file.setExecutable(true);
    }

    private File registry(String isWindows) throws Exception {
        File t = tmp.getRoot();
        script(new File(t, "inst1/bin/coldfusion"), LOG_ARGS.replace("%LOG%", "../coldfusion.log"));
        Files.writeString(new File(t, "reg.xml").toPath(),
                "<servers><server><name>inst1</name><directory>" + t + "/inst1</directory></server></servers>");
        vars = new File(t, "vars.properties");
        Files.writeString(vars.toPath(), "SERVER_INST_XML=" + t + "/reg.xml\nINSTANCE_LIST=inst1\nCF_DEF_INST_NAME=cfusion\n"
                + "COLDFUSION_VERSION=CF 2026\nIS_WINDOWS=" + isWindows + "\n");
        return new File(t, "inst1/coldfusion.log");
    }

    /** Runs the action and appends what the runner printed to the variables, as the next action sees them. */
    private String run(String action) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            ActionRunner.main(new String[] {vars.getPath(), action, "install"});
        } finally {
            System.setOut(out);
        }
        Files.write(vars.toPath(), printed.toByteArray(), StandardOpenOption.APPEND);
        return printed.toString();
    }

    @Test
    public void scriptStopsThenStartsTheInstance() throws Exception {
        File log = registry("false");
        run(ServersStartStopAction.class.getName());
        run(StartServersAction.class.getName());
        assertEquals("[stop]\n[start]\n", Files.readString(log.toPath()));
    }

    @Test
    public void windowsServiceIsRecordedStoppedAndStartedAgain() throws Exception {
        File sc = new File(System.getProperty("fakeBin"), "sc");
        script(sc, LOG_ARGS.replace("%LOG%", "sc.log") + "echo 'STATE : 4 RUNNING'\n");
        new File(sc.getParentFile(), "sc.log").delete();
        File log = registry("true");

        String out = run(ServersStartStopAction.class.getName());
        run(StartServersAction.class.getName());

        assertTrue(out, out.contains("inst1PRE_INST_TIME_SVC_RUNNING=true"));
        String svc = "[CF 2026 Application Server inst1]\n";
        assertEquals("[qc]" + svc + "[query]" + svc + "[stop]" + svc + "[qdescription]" + svc + "[start]" + svc,
                Files.readString(new File(sc.getParentFile(), "sc.log").toPath()));
        assertEquals("[stop]\n", Files.readString(log.toPath()));
    }

    @Test
    public void windowsOdbcServicesAreStoppedAndStartedAgain() throws Exception {
        File sc = new File(System.getProperty("fakeBin"), "sc");
        // One write a call: the start commands run side by side.
        script(sc, "#!/bin/sh\necho \"$*\" >> \"$(dirname \"$0\")/sc.log\"\n");
        File scLog = new File(sc.getParentFile(), "sc.log");
        scLog.delete();
        registry("true");
        Files.writeString(vars.toPath(), "RESTART_ODBC=true\n", StandardOpenOption.APPEND);

        run(ServersStartStopAction.class.getName());
        run(StartServersAction.class.getName());

        String want = "start CF 2026 ODBC Agent\n";
        for (int i = 0; i < 50 && !Files.readString(scLog.toPath()).contains(want); i++) {
            Thread.sleep(100);
        }
        String log = Files.readString(scLog.toPath());
        assertTrue(log, log.contains("stop CF 2026 ODBC Server\nstop CF 2026 ODBC Agent\n")
                && log.contains("start CF 2026 ODBC Server\n") && log.contains(want));
    }
}
