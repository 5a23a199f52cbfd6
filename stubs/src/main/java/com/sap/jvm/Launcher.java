// Stand-in for the vendor's JVM, the host the setup tools run on: it reports that JVM's identity and then runs the named tool.
package com.sap.jvm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * {@code java -cp CLASSPATH com.sap.jvm.Launcher MAIN_CLASS ARGS...}: sets {@code java.vm.vendor}
 * and {@code java.vm.name} to the values the vendor's JVM reports, then calls
 * {@code MAIN_CLASS.main(ARGS)} in this JVM. The JVM's exit code is the tool's.
 */
public final class Launcher {

  /** {@code java.vm.vendor} of the vendor's JVM. */
  public static final String VM_VENDOR = "SAP AG";

  /** {@code java.vm.name} of the vendor's JVM. */
  public static final String VM_NAME = "SAP Java Server VM";

  private Launcher() {
  }

  public static void main(String[] args) throws Throwable {
    if (args.length == 0) {
      System.err.println("usage: java -cp CLASSPATH " + Launcher.class.getName() + " MAIN_CLASS [ARGS...]");
      System.exit(2);
    }
    System.setProperty("java.vm.vendor", VM_VENDOR);
    System.setProperty("java.vm.name", VM_NAME);
    Method main = Class.forName(args[0]).getMethod("main", String[].class);
    try {
      main.invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
    } catch (InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
