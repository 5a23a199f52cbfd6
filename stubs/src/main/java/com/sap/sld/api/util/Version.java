// Stand-in for the landscape directory client's model version number (major.minor.micro, ordered).
package com.sap.sld.api.util;

import java.io.Serializable;

public class Version implements Serializable, Comparable<Version> {

  private static final long serialVersionUID = 1L;

  private final int mm_major;
  private final int mm_minor;
  private final int mm_micro;

  public Version(int major, int minor, int micro) {
    mm_major = major;
    mm_minor = minor;
    mm_micro = micro;
  }

  /** Parses "1.5.26" (missing parts are 0). */
  public static Version parse(String text) {
    String[] parts = text.trim().split("\\.");
    int[] n = new int[3];
    for (int i = 0; i < parts.length && i < 3; i++) {
      n[i] = Integer.parseInt(parts[i].trim());
    }
    return new Version(n[0], n[1], n[2]);
  }

  public int compareTo(Version o) {
    if (mm_major != o.mm_major) {
      return mm_major < o.mm_major ? -1 : 1;
    }
    if (mm_minor != o.mm_minor) {
      return mm_minor < o.mm_minor ? -1 : 1;
    }
    return mm_micro == o.mm_micro ? 0 : (mm_micro < o.mm_micro ? -1 : 1);
  }

  public boolean equals(Object o) {
    return o instanceof Version && compareTo((Version) o) == 0;
  }

  public int hashCode() {
    return (mm_major * 1000 + mm_minor) * 1000 + mm_micro;
  }

  public String toString() {
    return mm_major + "." + mm_minor + "." + mm_micro;
  }
}
