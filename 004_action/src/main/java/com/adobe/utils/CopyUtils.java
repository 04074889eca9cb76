package com.adobe.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.zerog.ia.api.pub.ActionProxy;

/**
 * File work of the installer actions. Copies replace existing files and make the folders they
 * need. A folder to copy or move that does not exist leaves nothing to do; other I/O failures are
 * thrown as UncheckedIOException.
 */
public class CopyUtils {

    /** The files this object copied, for setFilePerm. */
    private final List<File> copied = new ArrayList<File>();

    /** Copies the contents of src into dest, recursively. */
    public void copyDirectory(File src, File dest, ActionProxy proxy) {
        // A src that is neither folder nor file, such as a missing one, copies nothing.
        if (src.isDirectory()) {
            // Made before the children are copied, so empty folders are copied too.
            dest.mkdirs();
            for (File child : listFiles(src)) {
                copyDirectory(child, new File(dest, child.getName()), proxy);
            }
        } else if (src.isFile()) {
            copy(src, dest);
            // Only files are recorded, and only in this object; copyFolder uses a new object, so
            // its list is dropped.
            copied.add(dest);
        }
    }

    /** Makes the files this object copied readable and writable by all users. */
    public void setFilePerm(ActionProxy proxy) {
        for (File file : copied) {
            // ownerOnly false gives the permission to all users; a failure returns false and is
            // ignored.
            file.setReadable(true, false);
            file.setWritable(true, false);
        }
    }

    /** Deletes a folder and everything in it. */
    public static void deleteDir(String path, ActionProxy proxy) {
        delete(new File(path));
    }

    public static void deleteFile(String path, ActionProxy proxy) {
        // The result is ignored: a missing file or a failed delete goes unreported.
        new File(path).delete();
    }

    /** Empties a folder, keeping the folder itself. */
    public static void cleanUpDir(String path, ActionProxy proxy) {
        File dir = new File(path);
        if (dir.isDirectory()) {
            for (File child : listFiles(dir)) {
                delete(child);
            }
        }
    }

    /** Copies the contents of the folder src into the folder dest, recursively. */
    public static void copyFolder(String src, String dest, ActionProxy proxy) {
        new CopyUtils().copyDirectory(new File(src), new File(dest), proxy);
    }

    public static void copyFile(String src, String dest, ActionProxy proxy) {
        copy(new File(src), new File(dest));
    }

    public static void copyFileToFolder(String file, String folder, ActionProxy proxy) {
        File src = new File(file);
        copy(src, new File(folder, src.getName()));
    }

    /**
     * Like mv: renames src to dest when dest does not exist, else moves src into dest; a folder that
     * is already there is merged, its files replaced.
     */
    public static void moveFolderToFolder(String src, String dest, ActionProxy proxy) {
        File from = new File(src);
        File to = new File(dest);
        if (from.exists()) {
            // The target is chosen by whether dest exists, whatever it is; with dest missing, src
            // takes its path.
            move(from, to.exists() ? new File(to, from.getName()) : to);
        }
    }

    /** Every file and folder under dir, recursively, each folder before its contents. */
    public static List<File> getFileListing(File dir) throws FileNotFoundException {
        // A missing folder or a plain file throws instead of giving an empty list.
        if (!dir.isDirectory()) {
            throw new FileNotFoundException(dir + " is not a folder");
        }
        List<File> files = new ArrayList<File>();
        for (File child : listFiles(dir)) {
            files.add(child);
            if (child.isDirectory()) {
                files.addAll(getFileListing(child));
            }
        }
        return files;
    }

    private static void move(File from, File to) {
        try {
            // Two folders merge child by child; the emptied source is then deleted, which fails if
            // anything is left in it.
            if (from.isDirectory() && to.isDirectory()) {
                for (File child : listFiles(from)) {
                    move(child, new File(to, child.getName()));
                }
                Files.delete(from.toPath());
            } else {
                // REPLACE_EXISTING replaces a file, but a target folder that is not empty makes
                // the move fail.
                Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void copy(File src, File dest) {
        try {
            // getAbsoluteFile gives a bare name like "x.jar" a parent, where getParentFile would
            // return null.
            dest.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(src.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(File file) {
        if (file.isDirectory()) {
            for (File child : listFiles(file)) {
                delete(child);
            }
        }
        // Contents go first because File.delete cannot remove a folder that is not empty; failures
        // are ignored.
        file.delete();
    }

    private static List<File> listFiles(File dir) {
        File[] files = dir.listFiles();
        // listFiles gives null for a non-folder or on an I/O error; both are treated as empty.
        if (files == null) {
            return new ArrayList<File>();
        }
        // Sorting fixes the order of copying, deleting and getFileListing across platforms.
        Arrays.sort(files);
        return Arrays.asList(files);
    }
}
