package com.sap.smd.util;

import com.sap.smd.server.util.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds an archive from the files found under some folders.
 */
public class SMDJarUtils {

  public SMDJarUtils() {
  }

  /**
   * Zips every file under the given folders whose name contains one of the filters. The entries
   * are named by the absolute path of the file, without its root, so files of different folders
   * do not collide. Files that cannot be read and linked folders are skipped.
   *
   * @param zipFile the path of the archive to write
   * @param roots the folders (or files) to search
   * @param filters Strings, one of which the file name must contain
   * @throws IOException when the archive cannot be written
   */
  public void makeJarFromDir(String zipFile, String[] roots, Vector filters) throws IOException {
    File destination = new File(zipFile).getCanonicalFile();
    ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(destination));
    try {
      Set entries = new HashSet();
      for (int i = 0; i < roots.length; i++) {
        if (roots[i] == null) {
          continue;
        }
        File root = new File(roots[i].trim());
        if (root.exists()) {
          addFiles(zos, root.getCanonicalFile(), destination, filters, entries);
        }
      }
    } finally {
      zos.close();
    }
  }

  private void addFiles(ZipOutputStream zos, File file, File destination, Vector filters, Set entries) throws IOException {
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children == null) {
        return; // not readable
      }
      for (int i = 0; i < children.length; i++) {
        // linked folders are not followed, so a link back to a parent cannot loop
        if (children[i].isDirectory() && Files.isSymbolicLink(children[i].toPath())) {
          continue;
        }
        addFiles(zos, children[i], destination, filters, entries);
      }
      return;
    }
    if (!file.isFile() || !file.canRead() || file.equals(destination) || !matches(file.getName(), filters)) {
      return;
    }
    String name = file.getAbsolutePath().replace(File.separatorChar, '/');
    int root = name.indexOf(':') == 1 ? 1 : -1; // drive letter
    name = name.substring(root + 1);
    while (name.startsWith("/")) {
      name = name.substring(1);
    }
    if (!entries.add(name)) {
      return;
    }
    InputStream in;
    try {
      in = new FileInputStream(file);
    } catch (IOException e) {
      return; // not readable
    }
    try {
      ZipEntry entry = new ZipEntry(name);
      entry.setTime(file.lastModified());
      zos.putNextEntry(entry);
      FileSystemUtils.copy(in, zos);
      zos.closeEntry();
    } finally {
      in.close();
    }
  }

  private boolean matches(String name, Vector filters) {
    for (int i = 0; i < filters.size(); i++) {
      if (name.indexOf(String.valueOf(filters.get(i))) != -1) {
        return true;
      }
    }
    return false;
  }
}
