package com.sap.smd.agent.launcher;

import java.io.File;

/**
 * Files of the agent configuration. The paths are relative, so they resolve against the working
 * directory, which must be the agent root folder.
 */
public class Constants {

  /** The configuration folder of the agent: configuration */
  public static final File ROOT_CONFIGURATION = new File("configuration");

  /** The agent runtime properties: configuration/runtime.properties */
  public static final File FILE_RUNTIME_PROPERTIES = new File(ROOT_CONFIGURATION, "runtime.properties");

  /** The agent secure store: configuration/secstore.properties */
  public static final File FILE_SECSTORE_PROPERTIES = new File(ROOT_CONFIGURATION, "secstore.properties");

  /** The folder of the agent key store: configuration/security */
  public static final File FOLDER_SECURITY = new File(ROOT_CONFIGURATION, "security");

  /** The agent key store (JKS), whose password is kept in the secure store: configuration/security/agent.keystore */
  public static final File FILE_KEYSTORE = new File(FOLDER_SECURITY, "agent.keystore");

  private Constants() {
  }
}
