package com.sap.smd.util;

import java.io.Serializable;

/**
 * A named value: toString returns the name, and two instances of the same class with the same
 * name are equal.
 */
public class Stringable implements Serializable {

  static final long serialVersionUID = -2846309876515573541L;

  private final String mm_name;

  public Stringable(String name) {
    mm_name = name;
  }

  public String toString() {
    return mm_name;
  }

  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || obj.getClass() != getClass()) {
      return false;
    }
    String other = ((Stringable) obj).mm_name;
    return mm_name == null ? other == null : mm_name.equals(other);
  }

  public int hashCode() {
    return mm_name == null ? 0 : mm_name.hashCode();
  }
}
