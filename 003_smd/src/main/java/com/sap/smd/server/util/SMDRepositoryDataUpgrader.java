/*
 * Runs a one-time repository data migration and records the reached version in a properties file,
 * so later runs can skip it. run reads that file. If the stored lastUpgradeVersion differs from
 * the current one, it turns on the manager's maintenance mode, asks getVersionToExecute which
 * runners follow the stored version, runs them in table order and stops at the first failure. Only
 * a pass with no failure writes the new version and a timestamp back. The V1 runner copies every
 * plugin resource from its scope-less location into the global-scope store, then deletes the old
 * files and folders. The runner table is static but is refilled by each constructor call.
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

/**
 * Enable update to executed only once if needed
 */
public class SMDRepositoryDataUpgrader implements IRunner {
	 /** Migration parameters file name */
	 private static final String FILENAME_REPOSITORY_UPGRADE_PROPERTIES = "repository.upgrade.properties";
	 /** Last automatic migration version parameter name */
	 private static final String LAST_UPGRADE_VERSION_KEY = "lastUpgradeVersion";
	 /** Migration parameters resource path */
	 private static final String PATH = SMDRepository.CONFIG_ROOT_PATH + "/com.sap.smd.server";
	 /** Current migration version */
	 private static final String MIGRATION_VERSION = "V1";
	  /** All available version table */
	 private static IRunner[] ALL_VERSIONS = null;
	 
	 public SMDRepositoryDataUpgrader() {
		 // V1 is a non-static inner class, so it is built from this instance. Entries must stay in
		 // ascending order, because getVersionToExecute returns only the entries after the stored
		 // one.
		 ALL_VERSIONS = new IRunner[] { new V1() };
	 }
	 
	 /**
	  * Runs the pending repository data migrations in maintenance mode
	  * and records the reached version.
	  */
	public void run() throws Throwable {
		try {
			// Look up the stored migration properties
			Properties configuration = SMDRepository.getInstance()
			.getConfigAsProperties(PATH, FILENAME_REPOSITORY_UPGRADE_PROPERTIES);

			boolean updateAlreadyDone = true;
			if (configuration!=null && configuration.size()!=0){
				// The comparison ignores case, so a stored "v1" also counts as done. A missing key
				// defaults to "V0", which never equals the current version.
				updateAlreadyDone = configuration.getProperty(LAST_UPGRADE_VERSION_KEY, "V0").equalsIgnoreCase(MIGRATION_VERSION) ;
			}
			else{
				// An absent or empty file means no migration was ever recorded.
				updateAlreadyDone = false;
			}
			// An empty Properties object makes getVersionToExecute return the full table and gives
			// a place to write the new version.
			if (configuration==null) configuration = new Properties();

			if (!updateAlreadyDone) {
				// The flag is remembered so the finally block turns maintenance mode off only when
				// this run turned it on, leaving an already-enabled mode in place.
				boolean maintenanceModeAlreadyEnabled = SMDManager.getInstance().isMaintenanceMode();
				if (!maintenanceModeAlreadyEnabled)
				{
					SMDManager.getInstance().setMaintenanceMode(true);
				}
				
				try {
					// Trace: with no stored key the whole table [V1] comes back. With a stored
					// value that matches no runner class name, the result is empty and the
					// "already upgraded" message is logged.
					IRunner[] migrationTasks = getVersionToExecute(configuration);
					// Nothing to run if no version follows the stored one.
					if (migrationTasks.length > 0) {
						boolean errors = false;
						for (int i = 0; i < migrationTasks.length; i++) {
							IRunner task = migrationTasks[i];
							try {

								task.run();
							}
							catch (OutOfMemoryError e) {
								// Out-of-memory errors propagate unlogged. Any other failure is
								// logged and ends the loop, so later runners never see data left
								// behind by a failed one.
								throw e;
							}

							catch (Throwable e) {
								SMDLogger.exception("[SMDRepositoryDataUpgrader] Unexpected error occurs during the migration task "
												+ task + " execution.", e);
								errors = true;
								break;
							}
						}

						// On failure the version is not written, so the next run retries from the
						// same stored version.
						if (errors) {
							SMDLogger.error("[SMDRepositoryDataUpgrader] SMD Repository data upgrade failed ! ");
						} else {
							configuration.setProperty(LAST_UPGRADE_VERSION_KEY, MIGRATION_VERSION);
							configuration.setProperty("timestamp", System.currentTimeMillis()+"");
							// The root path and the subfolder are passed separately, but together
							// they name the same location that PATH reads from.
							SMDRepository.getInstance()
									.storeConfigAsProperties(
											SMDRepository.CONFIG_ROOT_PATH,
											"com.sap.smd.server",
											FILENAME_REPOSITORY_UPGRADE_PROPERTIES,
											configuration);
							SMDLogger.info("[SMDRepositoryDataUpgrader] SMD Repository data upgraded to " + MIGRATION_VERSION);
						}
					}
					else {
						SMDLogger.info("[SMDRepositoryDataUpgrader] SMD Repository data already upgraded to " + MIGRATION_VERSION);
					}
				} finally {
					if (!maintenanceModeAlreadyEnabled)
					{
						SMDManager.getInstance().setMaintenanceMode(false);
					}

				}
			} else
				SMDLogger.info("[SMDRepositoryDataUpgrader] no data to update in SMD  Repository.");

		} catch (SMDException e) {
			// Repository errors while reading or storing the properties are logged and swallowed,
			// so run returns normally.
			SMDLogger.exception("[SMDRepositoryDataUpgrader] SMD Repository data update failed ! ", e);
		}
	}	
	private class V1 implements IRunner {
	
		/**
		 * For each plugin the copy loop finishes before the delete loop starts, so every resource
		 * with data is stored in its new place before any old entry is removed.
		 */
		public void run() throws Throwable {
			Iterator iter = SMDRepository.getInstance().getPluginNames().iterator();
			while (iter.hasNext()) {
				SMDPluginName pluginName = (SMDPluginName) iter.next();
				String resources[] = SMDRepository.getInstance().getAllPluginResourceNames(
						pluginName,
						null, true);
			
				InputStream data = null;				
				for (int iRes = 0; iRes < resources.length; iRes++) {
					// Move to the new scope structure the resource into archive
					// root path
					String resource = resources[iRes];
					// Resource "cfg/a.xml" gives vendor/app/archive/cfg/a.xml. Splitting at the
					// last slash gives folder vendor/app/archive/cfg and file a.xml. The built
					// path always holds a slash, so pos is never -1.
					String resourceLocation = resolveCustomResourceLocation(
							pluginName, null, resource);
					// Get data from old scope-less storage folder
					int pos = resourceLocation.lastIndexOf("/");
					data = SMDRepository.getInstance().getConfigFileAsStream(
							resourceLocation.substring(0, pos),
							resourceLocation.substring(pos + 1));
					
					// If no data is found, do not copy it into the new folder
					if (data == null) {
						SMDLogger.info("[SMDRepositoryDataUpgrader] migration resource " + resource
								+ " of " + pluginName
								+ " to new global scope folder skipped (size=0).");
					}
					else {
						try {
							// Store same data into the new folder
							SMDRepository.getInstance().storeCustomResource(pluginName,
									null, resource, data);
							SMDLogger.info("[SMDRepositoryDataUpgrader] migration resource " + resource
									+ " of " + pluginName
									+ " to new global scope folder done.");
						} finally {
							// The stream is closed in finally so a failed store does not leave it
							// open. The failure still propagates out to run.
							data.close();
						}
						data = null;
					}
				}
				// Delete all old resources/folders of the archive
				for (int iRes = 0; iRes < resources.length; iRes++) {
					String resource = resources[iRes];
					// Delete old data storage folder
					int pos = resource.indexOf('/');
					String root = resolveCustomRootResourceLocation(pluginName);
					
					// if the resource is inside a folder, delete its first-level folder
					if (pos != -1) {
						String scopeFolderName = resource.substring(0,pos);
 						SMDRepository.getInstance().deleteSubConfigutration(root, scopeFolderName );
					}
					else {
						// Just delete the file
						SMDRepository.getInstance().deleteConfigFile(root, resource);
					}							
				}
			}
		}
		private String resolveCustomRootResourceLocation(SMDPluginName pluginName) {
			StringBuffer buffer = new StringBuffer(pluginName.getvendor())
					.append('/').append(pluginName.getAppName())
					.append('/').append(pluginName.getArchiveNameWithoutVersion());
			return buffer.toString();
		}
		/**
		 * The only scope passed here is null, which adds no path segment.
		 */
		private String resolveCustomResourceLocation(SMDPluginName pluginName, 
				String scope, String resourceName) {
			StringBuffer buffer = new StringBuffer(pluginName.getvendor())
					.append('/').append(pluginName.getAppName())
					.append('/').append(pluginName.getArchiveNameWithoutVersion())
					.append('/');
			if (scope != null){
				buffer.append(scope).append('/');
			}					
			buffer.append(resourceName);
			return buffer.toString();
		}
	}	
	
	/**
	 * Returns the runners that follow the stored version. A null configuration or a missing key
	 * returns the whole table itself, not a copy.
	 */
	public IRunner[] getVersionToExecute(Properties configuration)
	{
		if (configuration == null)
		{
			return ALL_VERSIONS;
		}
		String currentVersion = configuration.getProperty(LAST_UPGRADE_VERSION_KEY);
		
		if(currentVersion == null)
		{
			return ALL_VERSIONS;
		}
		ArrayList list = new ArrayList();
		int i = 0;
		
		boolean foundCurrentVersion = false;
		// The walk passes over the table once and adds only entries after the one whose class name
		// ends with the stored version. For "V1", the nested class name ending in "$V1" matches
		// and nothing follows it.
		while(i<ALL_VERSIONS.length)
		{
			IRunner versionExecutor = ALL_VERSIONS[i];
			if( foundCurrentVersion)
			{
				list.add(versionExecutor);
			}
			
			if(!foundCurrentVersion && versionExecutor.getClass().getName().endsWith(currentVersion))
			{
				foundCurrentVersion = true;
			}
			
			i ++;
		}
		
		IRunner[] tasks = new IRunner[list.size()];
		// No later runner yields the newly built empty array.
		if(list.size() == 0)
		{
			return tasks;
		}
		return (IRunner[]) list.toArray(tasks);
	}
}
