package com.sap.smd.server.manager;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.ConfigurationLockedException;
import com.sap.engine.frame.core.configuration.InconsistentReadException;
import com.sap.engine.frame.core.configuration.NameAlreadyExistsException;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.NoWriteAccessException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.smd.log.SMDLogger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Copies or deletes the per-plugin custom properties and resources kept under an agent name in the
 * configuration tree, all inside one write transaction. The handler, the root and the error count
 * are fields that each public run resets, so an instance runs one migration or removal at a time.
 */
public class SMDMigration {

	// private attributes
	private SMDRepository mm_repository;					// repository
	private Configuration mm_rootConfiguration;				// configuration root
	private ConfigurationHandler mm_cfgHandler;				// configuration handler
	private int mm_errorCounter;							// number of errors

	/**
	 * Instance of SMDMigration is created
	 * 
	 * @param repository
	 */
	public SMDMigration(SMDRepository repository) {
		mm_repository = repository;
	}

	/**
	 * Get the root configuration
	 */
	void beginTransaction() throws SMDException {
		try {
			// Reset here so each run returns only its own errors.
			mm_errorCounter = 0;
			mm_cfgHandler = SMDRepository.getConfigurationHandler();
			// Write mode is needed because migration creates sub-configurations and files under
			// the root.
			mm_rootConfiguration = SMDRepository.getRootConfiguration(SMDRepository.CONFIG_ROOT_PATH, mm_cfgHandler, SMDRepository.WRITE_MODE);
		} catch (ConfigurationLockedException e) {
			throw new SMDException("Configuration is locked", e);
		} catch (ConfigurationException e) {
			throw new SMDException("Failed to get root configuration", e);
		}
	}

	/**
	 * Commit all modifications to the configuration
	 */
	private void commitTransaction() throws ConfigurationException {
		// commit changes
		mm_cfgHandler.commit();
	}

	/**
	 * Closes the configuration
	 * 
	 */
	void endTransaction() throws SMDException {
		try {
			// close configuration
			if (mm_rootConfiguration != null) {
				mm_rootConfiguration.close();
			}

			// clear references to objects in ConfigurationAPI
			mm_cfgHandler = null;
			// After this, the per-plugin methods fail until beginTransaction runs again, because
			// they all read mm_rootConfiguration.
			mm_rootConfiguration = null;

		} catch (ConfigurationException e) {
			throw new SMDException("Failed to close configuration", e);
		}
	}

	/**
	 * Migrates the all plugin configuration and resources from oldAgentName to newAgentName.
	 * 
	 * @param oldAgentName
	 * @param newAgentName
	 * @return the number of errors
	 */
	public int migrateConfiguration(String oldAgentName, String newAgentName) {
		try {
			// get transaction here ...
			beginTransaction();

			// first migrate the configuration per plugin ...
			List<SMDPluginName> pluginNames = mm_repository.getPluginNames();
			if (pluginNames != null) {
				// Each helper catches its own exceptions, so one failing plugin does not stop the
				// others.
				for (int i = 0; i < pluginNames.size(); i++) {
					SMDPluginName pluginName = pluginNames.get(i);
					// migrate configuration
					migrateConfiguration(pluginName, oldAgentName, newAgentName);
					// migrate also all resources ...
					migrateResources(pluginName, oldAgentName, newAgentName);
				}
			}

			// ... commit modifications here ...
			commitTransaction();
		} catch (Exception e) {
			mm_errorCounter++;
			SMDLogger.exception("Failed to migrate configuration", e);
		} finally {
			try {
				// ... and release the transaction by closing the configuration
				endTransaction();
			} catch (SMDException e) {
				SMDLogger.exception("Failed to migrate configuration", e);
			}
		}

		// return the number of error(s) occur during migration process
		return mm_errorCounter;
	}

	/**
	 * Migrates the configuration for a single plugin.
	 * 
	 * @param pluginName
	 * @param oldAgentName
	 * @param newAgentName
	 */
	public void migrateConfiguration(SMDPluginName pluginName, String oldAgentName, String newAgentName) {
		try {
			// copy properties from customer's config: Configuration "vendor/application/oldAgentName"
			String oldPath = new StringBuffer().append(pluginName.getvendor()).append("/").append(pluginName.getAppName()).append("/").append(oldAgentName).toString();
			String newPath = new StringBuffer().append(pluginName.getvendor()).append("/").append(pluginName.getAppName()).append("/").append(newAgentName).toString();
			String configName = "application.custom.properties";
			// For vendor "v", application "app" and agent "agent1" the path is "v/app/agent1". A
			// missing node raises NameNotFoundException, which is ignored and not counted, so a
			// plugin without custom data is no error.
			Configuration configuration = mm_rootConfiguration.getSubConfiguration(oldPath);
			if (configuration != null) {
				// check the existing of configuration
				Configuration data = null;
				if (!configuration.existsSubConfiguration(configName)) {
					SMDLogger.info(new StringBuffer().append("Configuration not found at: ").append(oldPath).append("/").append(configName).toString());
				} else {
					SMDLogger.info(new StringBuffer().append("Configuration found at: ").append(oldPath).append("/").append(configName).toString());
					data = configuration.getSubConfiguration(configName);
					if (data != null) {
						PropertySheet propertySheet = data.getPropertySheetInterface();
						if (propertySheet != null) {
							// get all properties
							SMDPluginProperties pluginProperties = new SMDPluginProperties();
							// ... and load them from the old node for agent
							pluginProperties.load(propertySheet);
							// The target path is created if missing, so the new agent need not
							// exist in the tree beforehand.
							storePropertiesAsPropertySheet(newPath, configName, pluginProperties);
						}
					}
				}
			}
		} catch (NameNotFoundException e) {
			// ignore name not found exception
		} catch (Exception e) {
			mm_errorCounter++;
			SMDLogger.exception(new StringBuffer().append("Failed to migrate application properties from '").append(oldAgentName).append("' to '").append(newAgentName).append("'").toString(), e);
		}
	}

	/**
	 * Stores custom properties in plugin specific configuration
	 *
	 * @param pathToCreateIfMissing
	 * @param configName
	 * @param pluginProperties
	 * @throws SMDException
	 * @throws InconsistentReadException
	 * @throws NameNotFoundException
	 * @throws NameAlreadyExistsException
	 * @throws NoWriteAccessException
	 * @throws ConfigurationException
	 */
	private void storePropertiesAsPropertySheet(String pathToCreateIfMissing, String configName, Properties pluginProperties) throws SMDException, InconsistentReadException, NameNotFoundException, NameAlreadyExistsException, NoWriteAccessException, ConfigurationException {
		// get the configuration root
		Configuration currentConfiguration = mm_rootConfiguration;
		// create subconfigurations if necessary
		StringTokenizer st = new StringTokenizer(pathToCreateIfMissing, "/");
		// StringTokenizer never returns empty tokens, and trimmed blank ones are skipped, so
		// "a//b" and "a/ /b" both yield a then b.
		while (st.hasMoreTokens()) {
			String element = st.nextToken().trim();
			if (element.length() > 0) {
				if (currentConfiguration.existsSubConfiguration(element)) {
					currentConfiguration = currentConfiguration.getSubConfiguration(element);
				} else {
					currentConfiguration = currentConfiguration.createSubConfiguration(element);
				}
			}
		}

		// configuration
		Configuration data = null;

		// check the existence of configuration
		if (!currentConfiguration.existsSubConfiguration(configName)) {
			SMDLogger.info(new StringBuffer().append("Creating configuration at: ").append(pathToCreateIfMissing).append("/").append(configName).toString());
			data = currentConfiguration.createSubConfiguration(configName, 1);
			if (data == null) {
				throw new ConfigurationException(new StringBuffer().append("Cannot create the configuration at: ").append(pathToCreateIfMissing).append("/").append(configName).toString());
			}
		} else {
			SMDLogger.info(new StringBuffer().append("Preserving existing configuration at: ").append(pathToCreateIfMissing).append("/").append(configName).toString());
			data = currentConfiguration.getSubConfiguration(configName);
		}

		// get the property sheet of the agent properties name and remove everything from it so that not keys are preserved
		PropertySheet ps = data.getPropertySheetInterface();
		// The node itself is kept, but its entries are replaced in full, so keys present only
		// under the new agent are lost.
		ps.deleteAllPropertyEntries();

		// iterate over all property keys and modify them
		Iterator iter = pluginProperties.keySet().iterator();
		while (iter.hasNext()) {
			// get plugin property key
			String key = (String) iter.next();
			// value of plugin key
			String value = pluginProperties.get(key).toString();
			// create customer's property (by using plugin key and value)
			PropertyEntry pe = ps.createPropertyEntry(key, value, null);
			// mark the property as secure if the plugin declares it secure
			if (pluginProperties instanceof SMDPluginProperties) {
				if (((SMDPluginProperties) pluginProperties).isPropertySecure(key)) {
					pe.setSecure(true);
				}
			}
		}
	}

	/**
	 * Migrates all resources for a single plugin.
	 * 
	 * @param pluginName
	 * @param oldAgentName
	 * @param newAgentName
	 */
	public void migrateResources(SMDPluginName pluginName, String oldAgentName, String newAgentName) {
		String[] names = null;

		// get all names for all resources ...
		try {
			// A failed lookup is logged but not counted, and the plugin's resources are then
			// skipped.
			names = mm_repository.getAllPluginResourceNames(pluginName, oldAgentName);
		} catch (SMDException e) {
			SMDLogger.exception("Failed to retrieve Agent Application names", e);
		}

		if (names == null) {
			return;
		}

		// process ...
		for (int i = 0; i < names.length; i++) {
			try {
				String completeName = names[i];
				// ... resolve resource location
				String resourceLocation = mm_repository.resolveCustomResourceLocation(pluginName, oldAgentName, completeName);
				// For "v/app/arch/agent1/res.xml" the path is "v/app/arch/agent1" and the name is
				// "res.xml". A location with no slash gives -1, so substring throws and the
				// resource is counted as an error.
				int pos = resourceLocation.lastIndexOf("/");
				// get a path for resource
				String resourcePath = resourceLocation.substring(0, pos);
				// ... and name of resource
				String resourceName = resourceLocation.substring(pos + 1);
				// ... find the resource
				Configuration configuration = mm_rootConfiguration.getSubConfiguration(resourcePath);
				if (configuration.existsFile(resourceName)) {
					// ... create a byte array stream from the resource
					InputStream is = configuration.getFile(resourceName);
					// The whole resource is read into memory before the target folders are
					// created.
					byte content[] = mm_repository.loadContent(is);
					ByteArrayInputStream bais = new ByteArrayInputStream(content);

					// ... resolve new resource location
					String newResourceLocation = mm_repository.resolveCustomResourceLocation(pluginName, newAgentName, completeName);
					int newPos = newResourceLocation.lastIndexOf('/');
					// get a new path for resource
					String newPath = newResourceLocation.substring(0, newPos);
					// ... and name of the new resource
					String newName = newResourceLocation.substring(newPos + 1);

					// get the configuration root
					Configuration currentConfiguration = mm_rootConfiguration;
					// create subconfigurations if necessary
					StringTokenizer st = new StringTokenizer(newPath, "/");
					while (st.hasMoreTokens()) {
						String element = st.nextToken().trim();
						if (element.length() > 0) {
							if (currentConfiguration.existsSubConfiguration(element)) {
								currentConfiguration = currentConfiguration.getSubConfiguration(element);
							} else {
								currentConfiguration = currentConfiguration.createSubConfiguration(element);
							}
						}
					}

					// check the existence of resource
					if (currentConfiguration.existsFile(newName)) {
						// does not overwrite existing resource(s)
						SMDLogger.info(new StringBuffer().append("Preserving existing resource at: ").append(newPath).append("/").append(newName).toString());
					} else {
						// copy existing resource to the new place
						currentConfiguration.addFileAsStream(newName, bais);
					}
				}
			} catch (NameNotFoundException e) {
				// ignore name not found exception
			} catch (Exception e) {
				// Each failing resource is counted once, and the loop goes on with the next name.
				mm_errorCounter++;
				SMDLogger.exception(new StringBuffer().append("Failed to migrate application resources from '").append(oldAgentName).append("' to '").append(newAgentName).append("'").toString(), e);
			}
		}
	}

	/**
	 * Removes all data (custom properties and custom resources) for specified agent name.
	 * 
	 * @param agentName
	 * @return the error counter
	 */
	public int removeConfiguration(String agentName) {
		try {
			// get transaction here ...
			beginTransaction();

			// first remove the configuration per plugin ...
			List<SMDPluginName> pluginNames = mm_repository.getPluginNames();
			if (pluginNames != null) {
				for (int i = 0; i < pluginNames.size(); i++) {
					SMDPluginName pluginName = pluginNames.get(i);
					// remove configuration
					removeConfigurationFolder(pluginName, agentName);
					// remove also all resources ...
					removeResourceFolder(pluginName, agentName);
				}
			}

			// ... commit modifications here ...
			commitTransaction();
		} catch (Exception e) {
			mm_errorCounter++;
			SMDLogger.exception("Failed to migrate configuration", e);
		} finally {
			try {
				// ... and release the transaction by closing the configuration
				endTransaction();
			} catch (SMDException e) {
				SMDLogger.exception("Failed to migrate configuration", e);
			}
		}

		// return the error counter
		return mm_errorCounter;
	}

	/**
	 * Removes a configuration folder (with existing custom properties) for specified plugin name (vendor, application).
	 * 
	 * @param pluginName
	 * @param agentName
	 */
	void removeConfigurationFolder(SMDPluginName pluginName, String agentName) {
		try {
			// delete properties from customer's config located under "vendor/application/agentName"
			String path = new StringBuffer().append(pluginName.getvendor()).append("/").append(pluginName.getAppName()).append("/").append(agentName).toString();
			Configuration configuration = mm_rootConfiguration.getSubConfiguration(path);
			if (configuration != null) {
				SMDLogger.info(new StringBuffer().append("Deleting all configuration at: ").append(path).toString());
				// Deletes the whole agent node, including application.custom.properties and any
				// other sub-configurations under it.
				configuration.deleteConfiguration();
			}
		} catch (NameNotFoundException e) {
			// ignore name not found exception
		} catch (Exception e) {
			// Logged and counted.
			mm_errorCounter++;
			SMDLogger.exception(new StringBuffer().append("Failed to remove properties from '").append(agentName).append("'").toString(), e);
		}
	}

	/**
	 * Removes a resources folder (with existing custom resources) for specified plugin name (vendor, application, archive).
	 * 
	 * @param pluginName
	 * @param agentName
	 */
	private void removeResourceFolder(SMDPluginName pluginName, String agentName) {
		try {
			// resolve the custom resources
			StringBuffer buffer = new StringBuffer(pluginName.getvendor()).append('/').append(pluginName.getAppName()).append('/').append(pluginName.getArchiveNameWithoutVersion()).append('/').append(agentName);
			String path = buffer.toString();
			// get the configuration at specified location
			Configuration configuration = mm_rootConfiguration.getSubConfiguration(path);
			if (configuration != null) {
				// delete the configuration
				SMDLogger.info(new StringBuffer().append("Deleting Configuration at: ").append(path).toString());
				configuration.deleteConfiguration();
			}
		} catch (NameNotFoundException e) {
			// ignore name not found exception
		} catch (Exception e) {
			mm_errorCounter++;
			SMDLogger.exception(new StringBuffer().append("Failed to remove resources from '").append(agentName).append("'").toString(), e);
		}
	}
}
