package com.adobe.ia.action;

import static com.adobe.ia.action.RunnerHelp.read;
import static com.adobe.ia.action.RunnerHelp.run;
import static com.adobe.ia.action.RunnerHelp.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallDataTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File t;
    String vars;

    @Before
    public void registry() throws Exception {
        t = tmp.getRoot();
        write(t, "reg.xml", "<servers><server><name>cfusion</name><directory>" + t + "/cfusion</directory></server>"
                + "<server><name>inst2</name><directory>" + t + "/inst2</directory></server></servers>");
        String r = t + "/cfusion";
        vars = "INSTALLER_TYPE_1=standalone\nJ2EE_CONST=j2ee\nCF_DEF_INST_NAME=cfusion\nINSTANCE_LIST=cfusion,inst2\n"
                + "CF_INSTANCE_ROOT=" + r + "\nSERVER_INST_XML=" + t + "/reg.xml\nUSER_MAGIC_FOLDER_5=" + r + "/hf/backup\n"
                + "UPDATES_HOTFIX=" + r + "/lib/updates\nDOC_ROOT=" + r + "/wwwroot\nLIB_HOTFIX=" + r + "/lib\n";
    }

    @Test
    public void installCopiesIntoEveryInstance() throws Exception {
        write(t, "data/updates/chf1.jar", "u");
        write(t, "data/wwwroot/CFIDE/a.cfm", "new");
        write(t, "data/cfusion/new.jar", "n");
        write(t, "data/cfusion/jetty/lib/j.jar", "j");
        write(t, "data/hf.jar", "h");
        for (String inst : new String[] {"cfusion", "inst2"}) {
            write(t, inst + "/lib/old.jar", "old");
            write(t, inst + "/wwwroot/CFIDE/old/x.cfm", "x");
            write(t, inst + "/wwwroot/WEB-INF/cfclasses/c.class", "c");
            new File(t, inst + "/hf/backup").mkdirs();
        }
        File props = write(t, "vars.properties", vars + "UPDATES_DIR_NAME=lib/updates\nUPDATES_DATA_DIR=" + t + "/data/updates\n"
                + "DOC_DATA_DIR=" + t + "/data/wwwroot\nCFUSION_DATA_DIR=" + t + "/data/cfusion\nSRC_UPDATES_FILE=" + t + "/data/hf.jar\n"
                + "DEST_UPDATES_FILE=" + t + "/cfusion/lib/updates/hf.jar\nINSTALL_UPDATES_DIR=" + t + "/cfusion/lib/updates\n"
                + "DELETE_FILES_LIB=/old.jar\nDELETE_DIRS_WROOT=/CFIDE/old\nINSTALLED_UPDATE_LEVEL=2\n");

        String out = run(props, InstallData.class.getName(), "install");

        assertFalse(out, out.contains("="));
        for (String inst : new String[] {"cfusion", "inst2"}) {
            File r = new File(t, inst);
            assertEquals("u", read(r, "lib/updates/chf1.jar"));
            assertEquals("new", read(r, "wwwroot/CFIDE/a.cfm"));
            assertEquals("n", read(r, "lib/new.jar"));
            assertFalse(new File(r, "lib/old.jar").exists());
            assertFalse(new File(r, "wwwroot/CFIDE/old").exists());
            assertFalse(new File(r, "wwwroot/WEB-INF/cfclasses").exists());
            assertFalse(new File(r, "lib/jetty").exists());
            assertEquals("h", read(r, "hf/backup/lib/updates/hf.jar"));
        }
        // No add-on services are installed: the jetty update goes next to the first backup folder.
        assertEquals("j", read(t, "cfusion/hf/jetty/lib/j.jar"));
        assertTrue(Files.getPosixFilePermissions(new File(t, "inst2/lib/new.jar").toPath())
                .contains(PosixFilePermission.OTHERS_WRITE));
    }

    @Test
    public void everyInstanceWithItsOwnJettyGetsTheJettyUpdate() throws Exception {
        write(t, "data/cfusion/jetty/webapps/PDFgServlet/v.txt", "new");
        for (String inst : new String[] {"cfusion", "inst2"}) {
            write(t, inst + "/lib/jetty/webapps/PDFgServlet/v.txt", "old");
        }
        File props = write(t, "vars.properties", vars + "CFUSION_DATA_DIR=" + t + "/data/cfusion\nINSTALL_UPDATES_DIR=" + t
                + "/cfusion/lib/updates\nINSTALLED_UPDATE_LEVEL=3\n");

        run(props, InstallData.class.getName(), "install");

        for (String inst : new String[] {"cfusion", "inst2"}) {
            assertEquals(inst, "new", read(t, inst + "/lib/jetty/webapps/PDFgServlet/v.txt"));
        }
    }

    @Test
    public void uninstallRestoresTheBackups() throws Exception {
        for (String inst : new String[] {"cfusion", "inst2"}) {
            write(t, inst + "/lib/new.jar", "n");
            write(t, inst + "/lib/updates/chf1.jar", "u");
            write(t, inst + "/wwwroot/CFIDE/a.cfm", "new");
            write(t, inst + "/hf/wwwroot/CFIDE/a.cfm", "old");
            write(t, inst + "/hf/backup/lib/old.jar", "old");
        }
        File props = write(t, "vars.properties", vars + "BACKUP_REL_PATH=/hf/backup\nWEBROOT_BACKUP_DIR=" + t + "/cfusion/hf/wwwroot\n"
                + "UNINSTALL_ADDED_FILES_LIB=/new.jar\n");

        run(props, InstallData.class.getName(), "uninstall");

        for (String inst : new String[] {"cfusion", "inst2"}) {
            File r = new File(t, inst);
            assertFalse(new File(r, "lib/new.jar").exists());
            assertEquals(0, new File(r, "lib/updates").list().length);
            assertEquals("old", read(r, "wwwroot/CFIDE/a.cfm"));
            assertEquals("old", read(r, "lib/old.jar"));
        }
    }
}
