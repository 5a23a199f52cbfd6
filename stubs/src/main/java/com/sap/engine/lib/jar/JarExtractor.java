// Stand-in for the engine library's archive extractor, on java.util.jar.
package com.sap.engine.lib.jar;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/** Entries keep their paths below the destination folder; an entry that would leave it is refused. */
public class JarExtractor {

    public JarExtractor() {
    }

    /**
     * Extracts the file entries whose names end with one of the filters (all entries when the
     * filters are null or empty) into destDir, which is created when missing.
     */
    public void extractJar(String jarPath, String destDir, List<?> filters) throws IOException {
        JarFile jar = new JarFile(jarPath);
        new File(destDir).mkdirs();
        try {
            for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
                JarEntry entry = e.nextElement();
                if (!entry.isDirectory() && matches(entry.getName(), filters)) {
                    extractFile(jar, entry.getName(), destDir);
                }
            }
        } finally {
            jar.close();
        }
    }

    /** Extracts one entry of the archive to destDir/entryName. */
    public void extractFile(JarFile jar, String entryName, String destDir) throws IOException {
        JarEntry entry = jar.getJarEntry(entryName);
        if (entry == null) {
            throw new IOException("No entry " + entryName + " in " + jar.getName());
        }
        File root = new File(destDir).getCanonicalFile();
        File target = new File(root, entryName).getCanonicalFile();
        if (!target.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("Entry " + entryName + " lies outside " + root);
        }
        if (entry.isDirectory()) {
            target.mkdirs();
            return;
        }
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create folder " + parent);
        }
        InputStream in = jar.getInputStream(entry);
        try {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } finally {
            in.close();
        }
        if (entry.getTime() > 0) {
            target.setLastModified(entry.getTime());
        }
    }

    private static boolean matches(String name, List<?> filters) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (int i = 0; i < filters.size(); i++) {
            if (name.endsWith(String.valueOf(filters.get(i)))) {
                return true;
            }
        }
        return false;
    }
}
