package com.sap.smd.setup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Collects the lines of a generated file (properties, profile or script) and writes them after a
 * header of comment lines that gives the file name, its description and the generation date.
 * The header holds no '=', so readers of key=value lines skip it.
 */
public class SetupFileWriter {

  /** Line separator of this system. */
  public static final String LBR = System.getProperty("line.separator");

  /** File separator of this system. */
  public static final String FSEP = File.separator;

  /** Path separator of this system. */
  public static final String PSEP = File.pathSeparator;

  /** A script; its comment prefix depends on the OS family. */
  private static final int TYPE_SCRIPT = 1;

  /** A properties file or a profile. */
  private static final int TYPE_PROFILE = 2;

  private static final int OS_FAMILY_UNIX = 0;
  private static final int OS_FAMILY_WINDOWS = 1;

  private String mm_name;
  private String[] mm_description;
  private int mm_type;
  private int mm_osFamily;
  private boolean mm_header;
  private StringBuffer mm_content = new StringBuffer();

  /**
   * A properties file or profile with a header.
   */
  public SetupFileWriter(String name, String[] description) {
    this(name, description, TYPE_PROFILE, OS_FAMILY_UNIX, true);
  }

  /**
   * @param type 1 for a Unix script, 2 for a properties file or profile
   */
  public SetupFileWriter(String name, String[] description, int type) {
    this(name, description, type, OS_FAMILY_UNIX, true);
  }

  /**
   * @param type 1 for a script, 2 for a properties file or profile
   * @param osFamily for a script: 0 Unix (comment '#'), 1 Windows (comment 'REM')
   */
  public SetupFileWriter(String name, String[] description, int type, int osFamily) {
    this(name, description, type, osFamily, true);
  }

  /**
   * @param type 1 for a Unix script, 2 for a properties file or profile
   * @param header false to write the lines only, for a block appended to an existing file
   */
  public SetupFileWriter(String name, String[] description, int type, boolean header) {
    this(name, description, type, OS_FAMILY_UNIX, header);
  }

  private SetupFileWriter(String name, String[] description, int type, int osFamily, boolean header) {
    mm_name = name;
    mm_description = description;
    mm_type = type;
    mm_osFamily = osFamily;
    mm_header = header;
  }

  public void addLine(String line) {
    mm_content.append(line).append(LBR);
  }

  public void addLineBreak() {
    mm_content.append(LBR);
  }

  public void addLineBreak(int count) {
    for (int i = 0; i < count; i++) {
      addLineBreak();
    }
  }

  public void addCommentLine(String comment) {
    addLine(getCommentPrefix() + comment);
  }

  /**
   * Adds the line key=value; a null value gives an empty one.
   */
  public void addProperty(String key, String value) {
    addLine(key + "=" + (value == null ? "" : value));
  }

  /**
   * Writes the header and the lines. The stream is flushed, not closed.
   */
  public void writeContent(OutputStream out) throws IOException {
    StringBuffer text = new StringBuffer();
    if (mm_header) {
      text.append(getHeader());
    }
    text.append(mm_content);
    out.write(text.toString().getBytes());
    out.flush();
  }

  /**
   * Writes the file in place: an existing file is overwritten, not deleted first, so it keeps its
   * access rights.
   */
  public void writeContentWithoutDeleteDestination(File file) throws IOException {
    FileOutputStream out = new FileOutputStream(file);
    try {
      writeContent(out);
    } finally {
      out.close();
    }
  }

  private boolean isWindowsScript() {
    return mm_type == TYPE_SCRIPT && mm_osFamily == OS_FAMILY_WINDOWS;
  }

  private String getCommentPrefix() {
    return isWindowsScript() ? "REM " : "# ";
  }

  private String getHeader() {
    StringBuffer header = new StringBuffer();
    String comment = getCommentPrefix();
    if (mm_type == TYPE_SCRIPT) {
      header.append(isWindowsScript() ? "@echo off" : "#!/bin/sh").append(LBR);
    }
    header.append(comment.trim()).append(LBR);
    header.append(comment).append(mm_name).append(LBR);
    header.append(comment.trim()).append(LBR);
    if (mm_description != null) {
      for (int i = 0; i < mm_description.length; i++) {
        header.append(comment).append(mm_description[i]).append(LBR);
      }
    }
    header.append(comment).append("Generated on ").append(new Date()).append(LBR);
    header.append(comment.trim()).append(LBR);
    return header.toString();
  }
}
