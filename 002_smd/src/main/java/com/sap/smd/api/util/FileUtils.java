package com.sap.smd.api.util;

import com.sap.smd.server.util.FileSystemUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the agent and the setup tools.
 */
public class FileUtils {

  private FileUtils() {
  }

  /**
   * Copies the content of a file; an existing destination is overwritten.
   *
   * @param source the file to copy
   * @param destination the file to write
   * @throws IOException when the source cannot be read or the destination cannot be written
   */
  public static void copy(File source, File destination) throws IOException {
    InputStream in = null;
    OutputStream out = null;
    try {
      in = new FileInputStream(source);
      out = new FileOutputStream(destination);
      FileSystemUtils.copy(in, out);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
          // nothing to do, the content has been read
        }
      }
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Deletes a file, or a folder with all its content. A missing file is ignored, and a file that
   * cannot be deleted is left in place.
   *
   * @param file the file or folder to delete
   */
  public static void delete(File file) {
    if (file == null || !file.exists()) {
      return;
    }
    if (file.isDirectory()) {
      File[] children = file.listFiles();
      if (children != null) {
        for (int i = 0; i < children.length; i++) {
          delete(children[i]);
        }
      }
    }
    file.delete();
  }

  /**
   * Removes a folder with all its content.
   *
   * @param dir the folder to remove
   */
  public static void removeDir(File dir) {
    delete(dir);
  }

  /**
   * Moves a file to a new path. When renaming is not possible (for example across file
   * systems), a plain file is copied and the source deleted.
   *
   * @param source the path of the file to move
   * @param destination the new path
   * @throws IOException when the file cannot be moved
   */
  public static void move(String source, String destination) throws IOException {
    File src = new File(source);
    File dest = new File(destination);
    if (src.renameTo(dest)) {
      return;
    }
    if (!src.isFile()) {
      throw new IOException("Cannot move " + src.getAbsolutePath() + " to " + dest.getAbsolutePath());
    }
    copy(src, dest);
    if (!src.delete()) {
      throw new IOException("Cannot delete " + src.getAbsolutePath() + " after copying it to " + dest.getAbsolutePath());
    }
  }
}
