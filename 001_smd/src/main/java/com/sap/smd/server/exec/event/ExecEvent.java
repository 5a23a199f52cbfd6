package com.sap.smd.server.exec.event;

/**
 * ExecEvent, contains possible events for the execution of stop watch executor.
 * 
 */
public class ExecEvent {

  /** Exec event EXEC_START. */
  public static final ExecEvent EXEC_START = new ExecEvent("EXEC_START");

  /** Exec event EXEC_FAILED. */
  public static final ExecEvent EXEC_FAILED = new ExecEvent("EXEC_FAILED");

  /** Exec event EXEC_TIMEOUT. */
  public static final ExecEvent EXEC_TIMEOUT = new ExecEvent("EXEC_TIMEOUT");

  /** Exec event EXEC_SUCCESSFUL. */
  public static final ExecEvent EXEC_SUCCESSFUL = new ExecEvent("EXEC_SUCCESSFUL");

  /** Exec event EXEC_FAILED_WITH_TIMEOUT. */
  public static final ExecEvent EXEC_FAILED_WITH_TIMEOUT = new ExecEvent("EXEC_FAILED_WITH_TIMEOUT");

  /** Exec event EXEC_SUCCESSFUL_WITH_TIMEOUT. */
  public static final ExecEvent EXEC_SUCCESSFUL_WITH_TIMEOUT = new ExecEvent("EXEC_SUCCESSFUL_WITH_TIMEOUT");

  /**
   * Set once by the private constructor, so the six constants above are the only instances and
   * their values never change.
   */
  private String mm_value;

  /**
   * Constructor.
   * 
   * @param value
   *          Initializes the event property of this exec event instance.
   */
  private ExecEvent(final String value) {
    this.mm_value = value;
  }

  /**
   * toString.
   * 
   * @return The event property of this exec event instance as a string.
   */
  public String toString() {
    return this.mm_value;
  }

  /**
   * Test for equality.
   * 
   * @param obj
   *          The instance to be compared with the current instance.
   * 
   * @return True if the string form of the given object equals the event property of this instance, otherwise false.
   */
  public boolean equals(final Object obj) {
    // Compares with the other object's toString(), so any object with the same string form counts
    // as equal, for example the String "EXEC_START".
    return obj != null && this.mm_value.equals(obj.toString());
  }

  /**
   * getValue.
   * 
   * @return The event property of this exec event as a string.
   */
  public String getValue() {
    return this.mm_value;
  }

  /**
   * hashCode.
   * 
   * @return A hash code for this instance.
   */
  public int hashCode() {
    // Uses the same string as equals, so equal events hash alike.
    return this.mm_value.hashCode();
  }
}
