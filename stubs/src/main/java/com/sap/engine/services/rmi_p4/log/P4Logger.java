// Stand-in for the engine's P4 trace: broker messages go to standard error when the system property p4.trace is true.
package com.sap.engine.services.rmi_p4.log;

public class P4Logger {

  private static volatile boolean on = Boolean.getBoolean("p4.trace");

  /** Reads the trace switch (system property p4.trace) again. */
  public static void prepare() {
    on = Boolean.getBoolean("p4.trace");
  }

  public static boolean isOn() {
    return on;
  }

  public static void trace(String message) {
    if (on) {
      System.err.println("[P4] " + message);
    }
  }

  public static void trace(Throwable t) {
    if (on) {
      System.err.print("[P4] ");
      t.printStackTrace();
    }
  }
}
