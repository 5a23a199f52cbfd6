// Stand-in for the engine library's file helpers: copying and deleting folder trees.
package com.sap.engine.lib.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {

    private FileUtils() {
    }

    /**
     * Copies everything inside the folder src into the folder dest (created when missing),
     * replacing files of the same name. src itself must exist.
     */
    public static void copyDirectory(File src, File dest) throws IOException {
        if (!src.isDirectory()) {
            throw new FileNotFoundException("No folder " + src.getAbsolutePath());
        }
        if (!dest.isDirectory() && !dest.mkdirs()) {
            throw new IOException("Cannot create folder " + dest.getAbsolutePath());
        }
        File[] files = src.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + src.getAbsolutePath());
        }
        for (int i = 0; i < files.length; i++) {
            File target = new File(dest, files[i].getName());
            if (files[i].isDirectory()) {
                if (target.getCanonicalFile().equals(src.getCanonicalFile())) {
                    continue; // dest lies inside src: do not copy the copy
                }
                copyDirectory(files[i], target);
            } else {
                copyFile(files[i], target);
            }
        }
    }

    /** Deletes the folder and everything in it; true when it is gone afterwards. */
    public static boolean deleteDirectory(File dir) {
        if (!dir.exists()) {
            return true;
        }
        File[] files = dir.isDirectory() ? dir.listFiles() : null;
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory() && !isLink(files[i])) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    private static boolean isLink(File f) {
        return Files.isSymbolicLink(f.toPath());
    }

    private static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
