package com.sap.smd.server.util;

import com.sap.smd.log.SMDLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 
 * 
 *         This class provides useful utilities (like directory related functions) for the Engine.
 *         Additionally some specific paths are stored here, too.
 *  
 */
public class FileSystemUtils {

  /**
   * The name of the temporary directory for the Engine.
   */
  private static final String SMDSERVER_TEMP_DIR = ("./temp/smdserver");

  /**
   * The relative directory of the Engine directory on its node relative to the installation
   * directory.
   */
  private static final String ENGINE_SERVER_NODE_DIR = (".");

  /**
   * Return the name of the temporary directory for the Engine.
   * 
   * @return the name of the temporary directory for the Engine.
   */
  public static String getTempDir() {
    // Relative path, so it resolves against the process working directory.
    return SMDSERVER_TEMP_DIR;
  }

  /**
   * Return the name of the Engine directory on its node relative to the installation directory.
   * 
   * @return Returns the ENGINENODE_DIR.
   */
  public static String getEngineServerNodeDir() {
    return ENGINE_SERVER_NODE_DIR;
  }

  /**
   * Copies the content of an input stream into the content of an output stream
   * 
   * @param in
   *          the source stream
   * @param out
   *          the target stream
   * @return the number of copied bytes
   * @throws IOException
   *           if an error occurs during the reading or the writing
   */
  public static int copy(InputStream in, OutputStream out) throws IOException {
    // Neither stream is closed here; the caller owns both. The count is an int, so it is only
    // exact below 2^31 bytes.
    byte[] buf = new byte[4096];
    int count = 0;
    int n = 0;
    while (-1 != (n = in.read(buf))) {
      out.write(buf, 0, n);
      count += n;
    }
    return count;
  }

  /**
   * Function to zip recursively a directory of the file system
   * 
   * @param realPath
   *          the real directory on the File System
   * @param zipPath
   *          the logical directory in the zip file
   * @param zos
   *          the stream to write
   * @throws IOException
   *           if an error occurs while reading the dir or writing the zip archive
   */
  public static void zipDir(String realPath, String zipPath, ZipOutputStream zos)
      throws IOException {
    // Only regular files become entries. Empty directories produce no entry, and anything that is
    // neither file nor directory is skipped.
    File dirObj = new File(realPath + File.separator + zipPath);
    // A missing path and a plain file raise the same IOException.
    if (dirObj.exists()) {
      if (dirObj.isDirectory()) {
        File[] fileList = dirObj.listFiles();
        for (int i = 0; i < fileList.length; i++) {
          if (fileList[i].isDirectory()) {
            // zipPath grows with "/" separators, so entry names use forward slashes on every
            // platform.
            zipDir(realPath, zipPath + "/" + fileList[i].getName(), zos);
          } else if (fileList[i].isFile()) {
            zipFile(realPath, zipPath + "/" + fileList[i].getName(), zos);
          }
        } // for
      } else {
        throw new IOException("Directory " + zipPath + " does not exist.");
      }
    } else {
      throw new IOException("Directory " + zipPath + " does not exist.");
    }
  }

  /**
   * Function to zip a file on the file system
   * 
   * @param realPath
   *          the real directory on the File System
   * @param zipFilePath
   *          the logical entry path in the zip file
   * @param zos
   *          the stream to write
   * @throws IOException
   *           if an error occurs while reading the file or writing the zip archive
   */
  static void zipFile(String realPath, String zipFilePath, ZipOutputStream zos) throws IOException {
    File file = new File(realPath + zipFilePath);
    FileInputStream fis = new FileInputStream(file);
    BufferedInputStream bis = new BufferedInputStream(fis);
    try {
      CRC32 crc32 = new CRC32();
      // Stripping one leading slash or backslash keeps entry names relative, e.g. "/conf/a.xml"
      // becomes "conf/a.xml".
      if (zipFilePath.startsWith("/") || zipFilePath.startsWith("\\")) {
        zipFilePath = zipFilePath.substring(1);
      }
      ZipEntry fileEntry = new ZipEntry(zipFilePath);
      fileEntry.setSize(file.length());
      fileEntry.setTime(file.lastModified());
      fileEntry.setCrc(crc32.getValue());
      zos.putNextEntry(fileEntry);
      byte[] data = new byte[1024];
      int byteCount;
      while ((byteCount = bis.read(data, 0, 1024)) > -1) {
        crc32.update(data, 0, byteCount);
        zos.write(data, 0, byteCount);
      } // while
      fileEntry.setCrc(crc32.getValue());
    } finally {
      bis.close();
      fis.close();
    }
    zos.closeEntry();
  }

  /**
   * Utility function for the removal of a directory. It will recursively delete the contenet of the
   * directory, and the directory itself, if includeRoot is true.
   * 
   * @param folder
   *          the directory to delete
   * @param includeRoot
   *          true if the directory itself should be deleted and not only its content
   * @throws IOException
   *           if an error occurs while reading the files in the folder, or deleting content from
   *           the folder
   */
  public static void removeFolderRecursively(File folder, boolean includeRoot) throws IOException {
    // listFiles returns null when folder is not a directory or cannot be read; then only the root
    // deletion is attempted.
    File[] children = folder.listFiles();
    File aChild = null;
    if (children != null && children.length > 0) {
      for (int i = 0; i < children.length; i++) {
        aChild = children[i];
        if (aChild.isDirectory()) {
          removeFolderRecursively(aChild, true);
        } else {
          // delete the file
          if (!aChild.delete()) {
            // Failures are logged, not thrown, so removal continues with the remaining children.
            SMDLogger.error(
                "[FileSystemUtils.removeFolderRecursively] Cannot delete file '"
                    + aChild.getAbsolutePath() + "'.");
          }
        }
      }
    }
    // Children go first because File.delete fails on a non-empty directory.
    if (includeRoot) {
      if (!folder.delete()) {
        SMDLogger.error("[FileSystemUtils.removeFolderRecursively] Cannot delete folder '"
            + folder.getAbsolutePath() + "'.");
      }
    }
  }
}
