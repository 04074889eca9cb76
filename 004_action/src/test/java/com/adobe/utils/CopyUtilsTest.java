package com.adobe.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File file(String path, String text) throws Exception {
        File f = new File(tmp.getRoot(), path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    @Test
    public void moveRenamesToAMissingFolderAndMergesIntoAnExistingOne() throws Exception {
        file("a/jetty/lib/x.jar", "new");
        File root = tmp.getRoot();
        // addon does not exist, so jetty is renamed to it.
        CopyUtils.moveFolderToFolder(root + "/a/jetty", root + "/addon", null);
        assertEquals("new", Files.readString(new File(root, "addon/lib/x.jar").toPath()));
        assertFalse(new File(root, "a/jetty").exists());

        file("programs/addon/lib/x.jar", "old");
        file("programs/addon/lib/y.jar", "kept");
        // programs exists, so addon moves into it and merges: x.jar is replaced, y.jar kept and
        // the source removed.
        CopyUtils.moveFolderToFolder(root + "/addon", root + "/programs", null);
        assertEquals("new", Files.readString(new File(root, "programs/addon/lib/x.jar").toPath()));
        assertEquals("kept", Files.readString(new File(root, "programs/addon/lib/y.jar").toPath()));
        assertFalse(new File(root, "addon").exists());
    }
}
