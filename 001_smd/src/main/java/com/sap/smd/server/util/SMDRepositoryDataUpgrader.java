/*
 * Runs one-time repository data migrations and records the last completed one in a properties file
 * under the server configuration path. run reads that file, decides whether migration is pending,
 * switches the server into maintenance mode while the tasks run, and restores the previous mode
 * afterwards. getVersionToExecute picks the tasks that follow the recorded version from the static
 * ALL_VERSIONS list, which the constructor fills, so an instance must be constructed first. The
 * only task, V1, copies each plugin's resources into the global scope and then deletes the old
 * copies.
 */
package com.sap.smd.server.util;

import com.sap.smd.SMDManager;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.IRunner;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDPluginName;
import com.sap.smd.server.manager.SMDRepository;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;

public class SMDRepositoryDataUpgrader implements IRunner {

  private static final String FILENAME_REPOSITORY_UPGRADE_PROPERTIES =
      "repository.upgrade.properties";

  private static final String LAST_UPGRADE_VERSION_KEY = "lastUpgradeVersion";

  /**
   * Same location that run later writes to as CONFIG_ROOT_PATH plus "com.sap.smd.server".
   */
  private static final String PATH = SMDRepository.CONFIG_ROOT_PATH + "/com.sap.smd.server";

  /**
   * Name recorded once migration succeeds; it is also compared against the recorded version to
   * decide whether anything is pending.
   */
  private static final String MIGRATION_VERSION = "V1";

  /**
   * Ordered list of migration tasks; the order decides which tasks follow a recorded version.
   */
  private static IRunner[] ALL_VERSIONS = null;

  public SMDRepositoryDataUpgrader() {
    super();
    ALL_VERSIONS = new IRunner[] { new V1() };
  }

  /**
   * Runs the pending migration tasks in maintenance mode and records the upgraded version.
   */
  public void run() throws Throwable {

    try {

      Properties configuration =
          SMDRepository.getInstance().getConfigAsProperties(PATH,
              FILENAME_REPOSITORY_UPGRADE_PROPERTIES);
      // Migration is treated as pending when the file is missing or empty, or when the recorded
      // version differs from MIGRATION_VERSION ignoring case; a file without the key reads as
      // "V0".
      boolean updateAlreadyDone = true;

      if (configuration == null || configuration.size() == 0) {
        updateAlreadyDone = false;
      } else {

        String version = configuration.getProperty(LAST_UPGRADE_VERSION_KEY, "V0");

        if (!version.equalsIgnoreCase(MIGRATION_VERSION)) {
          updateAlreadyDone = false;
        }
      }

      if (configuration == null) {
        configuration = new Properties();
      }
      if (!updateAlreadyDone) {

        // Get the maintenance mode state
        boolean maintenanceModeAlreadyEnabled = SMDManager.getInstance().isMaintenanceMode();

        // The mode is switched on here only if it was off, and the finally block switches it back
        // only in that case.
        if (!maintenanceModeAlreadyEnabled) {
          // disable the smd server by setting the maintenance mode to true
          SMDManager.getInstance().setMaintenanceMode(true);
        }

        try {

          // With a file that has other keys but no lastUpgradeVersion, every task runs; with a
          // recorded "V0" no task name ends in "V0", so the list is empty and only the
          // already-upgraded message is logged.
          IRunner[] migrationTasks = getVersionToExecute(configuration);

          if (migrationTasks.length > 0) {

            boolean errors = false;
            for (int index = 0; index < migrationTasks.length; index++) {
              IRunner task = migrationTasks[index];

              try {
                // call the run method
                task.run();
              } catch (OutOfMemoryError error) {
                // OutOfMemoryError propagates out of run; the finally block still restores
                // maintenance mode.
                throw error;
              } catch (Throwable e) {
                SMDLogger
                    .exception(
                        "[SMDRepositoryDataUpgrader] Unexpected error occurs during the migration task "
                            + task + " execution.",
                        e);
                // The first failing task stops the remaining ones, and no version is stored, so
                // the next run starts again.
                errors = true;
                break;
              }
            }

            if (errors) {
              // update failed !
              SMDLogger.error("[SMDRepositoryDataUpgrader] SMD Repository data upgrade failed ! ");

            } else {

              // Store the information that upgrade as been succeeded
              configuration.setProperty(LAST_UPGRADE_VERSION_KEY, MIGRATION_VERSION);
              // Records the time of the successful upgrade in milliseconds alongside the version.
              configuration.setProperty("timestamp", "" + System.currentTimeMillis());

              SMDRepository.getInstance().storeConfigAsProperties(SMDRepository.CONFIG_ROOT_PATH,
                  "com.sap.smd.server", FILENAME_REPOSITORY_UPGRADE_PROPERTIES, configuration);

              SMDLogger.info("[SMDRepositoryDataUpgrader] SMD Repository data upgraded to "
                  + MIGRATION_VERSION);

            }
          } else {
            SMDLogger.info("[SMDRepositoryDataUpgrader] SMD Repository data already upgraded to "
                + MIGRATION_VERSION);
          }
        } finally {
          if (!maintenanceModeAlreadyEnabled) {
            SMDManager.getInstance().setMaintenanceMode(false);
          }
        }
      } else {
        SMDLogger
            .info("[SMDRepositoryDataUpgrader] no data to update in SMD  Repository.");
      }
    } catch (SMDException e) {
      // Only SMDException is caught here; other throwables from reading or storing the
      // configuration propagate to the caller.
      SMDLogger.exception("[SMDRepositoryDataUpgrader] SMD Repository data update failed ! ", e);
    }

  }

  /**
   * Returns the migration tasks that follow the last upgraded version stored in the configuration.
   */
  public IRunner[] getVersionToExecute(Properties configuration) {

    // Without a configuration or a recorded version, all tasks are returned.
    if (configuration == null) {
      return ALL_VERSIONS;
    }

    String currentVersion = (String) configuration.getProperty(LAST_UPGRADE_VERSION_KEY);
    if (currentVersion == null) {
      return ALL_VERSIONS;
    }

    ArrayList list = new ArrayList();
    boolean foundCurrentVersion = false;
    for (int index = 0; index < ALL_VERSIONS.length; index++) {
      IRunner versionExecutor = ALL_VERSIONS[index];

      if (foundCurrentVersion) {
        list.add(versionExecutor);
      }

      // Matches by class-name suffix, case-sensitively; the matching task itself is not added
      // because the add is checked before the flag is set. E.g. recorded "V1" matches the V1 task
      // and leaves an empty list.
      if (!foundCurrentVersion && versionExecutor.getClass().getName().endsWith(currentVersion)) {
        foundCurrentVersion = true;
      }
    }

    // An empty array is returned when no task follows the recorded version or none matched it.
    IRunner[] tasks = new IRunner[list.size()];

    if (list.size() == 0) {
      return tasks;
    } else {
      return (IRunner[]) list.toArray(tasks);
    }
  }

  /**
   * For every plugin, copies each resource from its old location into the global scope and then
   * removes the old files and folders.
   */
  private class V1 implements IRunner {

    /*
     * (non-Javadoc)
     * 
     * @see com.sap.smd.server.exec.IRunner#run()
     */
    public void run() throws Throwable {
      Iterator pluginNames = SMDRepository.getInstance().getPluginNames().iterator();

      while (pluginNames.hasNext()) {
        SMDPluginName pluginName = (SMDPluginName) pluginNames.next();

        String[] resources =
            SMDRepository.getInstance().getAllPluginResourceNames(pluginName, null, true);

        InputStream data = null;

        for (int i = 0; i < resources.length; i++) {
          String resource = resources[i];

          // With a null scope this gives vendor/app/archive/resource, e.g. "v/a/r/sub/file.xml".
          String resourceLocation = resolveCustomResourceLocation(pluginName, null, resource);

          // Splits at the last slash into folder and file name, e.g. "v/a/r/sub" and "file.xml".
          int pos = resourceLocation.lastIndexOf("/");

          data = SMDRepository.getInstance().getConfigFileAsStream(
              resourceLocation.substring(0, pos), resourceLocation.substring(pos + 1));

          // A null stream means nothing is read, so that resource is not copied.
          if (data == null) {

            SMDLogger
                .info("[SMDRepositoryDataUpgrader] migration resource " + resource + " of "
                    + pluginName + " to new global scope folder skipped (size=0).");
          } else {

            // The stream is closed in finally so it is released even when storing fails.
            try {
              SMDRepository.getInstance().storeCustomResource(pluginName, null, resource, data);

              SMDLogger.info("[SMDRepositoryDataUpgrader] migration resource " + resource + " of "
                  + pluginName + " to new global scope folder done.");
            } finally {
              // close the inputstream
              data.close();
            }
            data = null;
          }
        }

        // delete all old resource

        for (int index = 0; index < resources.length; index++) {
          String resource = (String) resources[index];

          int delimiter = resource.indexOf('/');
          String root = resolveCustomRootResourceLocation(pluginName);
          // A name with a slash removes its whole first-level folder under the root, e.g.
          // "sub/file.xml" removes "sub"; a plain name removes only that file.
          if (delimiter != -1) {

            String firstFolder = resource.substring(0, delimiter);

            SMDRepository.getInstance().deleteSubConfigutration(root, firstFolder);

          } else {

            SMDRepository.getInstance().deleteConfigFile(root, resource);
          }
        }
      }
    }

    /**
     * Gives vendor/app/archive without a trailing slash, the parent of every old resource.
     */
    private String resolveCustomRootResourceLocation(SMDPluginName pluginName) {
      StringBuffer buffer =
          new StringBuffer(pluginName.getvendor()).append('/').append(pluginName.getAppName())
              .append('/').append(pluginName.getArchiveNameWithoutVersion());

      return buffer.toString();
    }

    /**
     * The scope segment is added only when non-null; V1 always passes null.
     */
    private String resolveCustomResourceLocation(SMDPluginName pluginName, String scope,
        String resourceName) {
      StringBuffer buffer =
          new StringBuffer(pluginName.getvendor()).append('/').append(pluginName.getAppName())
              .append('/').append(pluginName.getArchiveNameWithoutVersion()).append('/');

      if (scope != null) {
        buffer.append(scope).append('/');
      }

      buffer.append(resourceName);

      return buffer.toString();
    }

  }

}
