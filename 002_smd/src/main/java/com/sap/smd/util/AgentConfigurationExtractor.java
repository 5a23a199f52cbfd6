/*
 * Unpacks agent plug-in configuration from EAR and WAR archives into per-archive folders under a
 * destination directory. extractAgeletConfigurationsFromArchiveDir empties the destination, then
 * feeds each archive in the agent archive path to extractAgeletConfigurationIntoFolder. For an
 * EAR, the nested WARs are staged in a temp_war folder. Each WAR gets a default secure store,
 * seeded from the EAR's global properties if there are any. Each WAR's WEB-INF/smd.config content
 * is then flattened into its own folder. extractDir does the entry-level extraction for both steps
 * and closes the JarFile it is given, so every call opens a new one.
 */
package com.sap.smd.util;

import com.sap.engine.lib.jar.JarExtractor;
import com.sap.security.core.server.secstorefs.SecStoreFS;
import com.sap.smd.api.util.FileUtils;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.manager.SMDException;
import com.sap.smd.server.manager.SMDPluginName;
import com.sap.smd.server.util.SecStoreUtils;
import com.sap.smd.util.profile.JStartupProfileHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class AgentConfigurationExtractor {

	/**
	 * Runs the extraction against fixed local archive paths and prints any failure's stack trace
	 * instead of propagating it.
	 */
	public static void main(String[] args) {

		AgentConfigurationExtractor ae = new AgentConfigurationExtractor();

		try {
		ae.extractAgeletConfigurationIntoFolder(
			new File("C:\\usr\\sap\\SMD\\J98\\SMDAgent\\applications.archives\\com.sap.smd.agent.application.asi_7.000.20100325132813.0542.war"),
			new File("C:\\usr\\sap\\SMD\\J98\\SMDAgent\\temp\\test") );
			ae.extractAgeletConfigurationIntoFolder(new File("D:\\perforce3002\\tc\\NWAdminConsole\\702_SP_COR\\builds\\NWAdminConsole\\archive\\dbg\\sap.com~tc~smd~agent~application~connectors.ear"), new File("C:\\usr\\sap\\SMD\\J98\\SMDAgent\\temp\\test") );
			ae.extractAgeletConfigurationIntoFolder(new File("D:\\perforce3002\\tc\\NWAdminConsole\\702_SP_COR\\builds\\NWAdminConsole\\archive\\dbg\\sap.com~tc~smd~agent~application~remoteos.ear"), new File("C:\\usr\\sap\\SMD\\J98\\SMDAgent\\temp\\test") );
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (SMDException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public void extractAgeletConfigurationsFromArchiveDir(File destination) throws SMDException, FileNotFoundException {
		if (destination == null) {
			throw new SMDException("The parameter destination is null");
		} else if (destination.exists() && destination.isFile()) {
			throw new FileNotFoundException("The destination path " +	destination.getAbsolutePath() +	" is a file!.");
		}
		// Leaves destination as an existing empty directory, so configurations from earlier runs
		// never remain.
		this.prepareFolder(destination);

		File archiveDir = new File(JStartupProfileHelper.getSMDAgentArchivePath());
		// A missing archive directory is not an error; the emptied destination is left as is.
		if (!archiveDir.exists()) return;
		File[] plugins = archiveDir.listFiles(new FileFilter() {
										
			public boolean accept(File pathname) {
				// The match is a case-insensitive suffix on plain files only, so both "x.EAR" and
				// "x.war" are processed.
				if (!pathname.isDirectory() && pathname.getName().toLowerCase().endsWith("ear")) 
					return true;
				else if (!pathname.isDirectory() && pathname.getName().toLowerCase().endsWith("war"))
					return true;
				else
					return false;
			}
		});
		
		for (int i=0; i<plugins.length; i++) { 
			File file = plugins[i];
			try {
				extractAgeletConfigurationIntoFolder(file, destination);
				SMDSystemLogger.debug("AgentConfigurationExtractor manager : application configuration " + file.getName() + " extracted into " + destination.getAbsolutePath());
			} catch (Exception e) {
				SMDSystemLogger.exception("Failed to extract agelet configuration of " + file.getName() + ".",e);
				// The first failing archive aborts the loop, so later archives are not extracted,
				// although earlier ones stay on disk.
				throw new SMDException(e);
			}
			
		}
	}

	public void extractAgeletConfigurationIntoFolder(File agelet, File parent_destination) throws SMDException, FileNotFoundException, IOException {
		boolean earFile = false;
		if (agelet == null) {
			throw new SMDException("The parameter agelet is null");
		} else if (parent_destination == null) {
			throw new SMDException("The parameter destination is null");
		} else if (!agelet.exists()) {
			throw new FileNotFoundException("cannot find agelet file " +	agelet.getAbsolutePath());
		} else if (agelet.isDirectory()) {
			throw new FileNotFoundException("The agelet path " +	agelet.getAbsolutePath() +	" is a folder!.");
		} else if (parent_destination.exists() && parent_destination.isFile()) {
			throw new FileNotFoundException("The destination path " + parent_destination.getAbsolutePath() + " is a file!.");
		}		
		
		// Staging folder for WARs nested in an EAR; the finally block at the end removes it even
		// when extraction fails.
		File tempwar = new File(parent_destination, "temp_war");
		try {
			if (agelet.getName().toLowerCase().endsWith("ear")) {
				earFile = true;
				Vector filters = new Vector();
				// The extractor filter is given three case spellings, so only those variants of
				// ".war" are picked out of the EAR.
				filters.add(".war");
				filters.add(".WAR");
				filters.add(".War");
				new JarExtractor().extractJar(agelet.getAbsolutePath(),tempwar.getAbsolutePath(), filters);
			}
			// Get Path
			File destination = new File(parent_destination, SMDPluginName.getArchiveNameWithoutVersion(agelet.getName()));
			final JarExtractor jar = new JarExtractor();
			//1. extract sap.application.global.properties
			if (agelet.getName().toLowerCase().endsWith("ear")) {
				File gprops = new File(destination, "META-INF/sap.application.global.properties");
				// A stale copy is deleted first, so the exists() check below only sees a file
				// extracted from this EAR.
				gprops.delete();
				extractDir(jar, new JarFile(agelet), "META-INF/sap.application.global.properties", destination.getAbsolutePath());
				if (gprops.exists()) {
					FileInputStream inprops = null;
					Properties props = new Properties();
					// Read global properties 
					try {
						inprops = new FileInputStream(gprops);
						props.load(inprops);
					}catch (Exception e) {
						throw new SMDException("Cannot load the default properties of agelet " + agelet.getAbsolutePath());
					} finally {
						if (inprops != null) inprops.close();
					}
					
					try {
						File secStoreFile = new File(destination, "_Default_Configuration.properties");
						SecStoreFS	sprops = SecStoreUtils.getSecureStore(secStoreFile.getAbsolutePath(), null);
						// save the non-internal keys into the default secure store
						
						for (Enumeration enumKeys=props.keys(); enumKeys.hasMoreElements();) {
							String key = (String)enumKeys.nextElement();
							// Keys starting with "internal.smd." or containing "~" are skipped.
							// For example, "timeout" is stored, while "internal.smd.x" and
							// "comp~key" are not.
							if (!key.startsWith("internal.smd.") &&
															!"internal.smd.plugin".equals(key) &&
															!"internal.smd.archives".equals(key) && 
																			key.indexOf("~") == -1 //skip plugin component configuration
							)
								sprops.insertPair(key, props.getProperty(key));
						}
						// The secure store is copied into each nested WAR's folder before that
						// WAR's resources are extracted, and the shared original is then deleted.
						File[] wars = tempwar.listFiles();
						for(int i=0;i<wars.length;i++)
						{
							File warDest = new File(parent_destination, SMDPluginName.getArchiveNameWithoutVersion(wars[i].getName()));
							warDest.mkdirs();
							FileUtils.copy(secStoreFile, new File(warDest, secStoreFile.getName()));
						}
						FileUtils.delete(secStoreFile);
					} catch (Exception e) {
						throw new SMDException("Cannot create the default secure store of " + agelet.getAbsolutePath(), e);
					}
				}
				if (destination.exists())
					com.sap.smd.api.util.FileUtils.removeDir(destination);
			}
			else
			{
				
				// For a WAR the folder is wiped and an empty default secure store is created,
				// since there are no EAR global properties to seed it.
				this.prepareFolder(destination);
				
				// create the default secure store
				try {
					String p =	new File(destination, "_Default_Configuration.properties").getAbsolutePath();
					SecStoreUtils.getSecureStore(p, null);
				} catch (Exception e) {
					throw new SMDException("Cannot create the default secure store of " + agelet.getAbsolutePath(), e);
				}
				
			}
			//extract war
			if(earFile)
			{
				File[] wars = tempwar.listFiles();
				for(int i=0;i<wars.length;i++)
				{
					File warDest = new File(parent_destination, SMDPluginName.getArchiveNameWithoutVersion(wars[i].getName()));
					warDest.mkdirs();
					// Each nested WAR is unpacked into its own versionless folder beside the
					// others under parent_destination.
					this.extractRessourceFromWarFile(wars[i], warDest, jar);
				}
				if(tempwar.exists())
				{
					com.sap.smd.api.util.FileUtils.removeDir(tempwar);
				}
			}
			else
			{
				this.extractRessourceFromWarFile(agelet, destination, jar);
			}
		} finally 
		{
			if(tempwar.exists())
			{
				com.sap.smd.api.util.FileUtils.removeDir(tempwar);
			}
		}
	}
	
	private void prepareFolder(File destination) {
		if (!destination.exists())
			destination.mkdirs();
		else {
			FileUtils.removeDir(destination);
			destination.mkdirs();
		}
	}

	/**
	 * extractDir first writes the entries to destination/WEB-INF/smd.config/... The contents are
	 * then copied up into destination, and the whole WEB-INF folder under destination is deleted.
	 */
	private void extractRessourceFromWarFile(File agelet, File destination, JarExtractor jar) throws IOException {
		//extract ASI ressource
		File ress = new File(destination, "WEB-INF/smd.config/");
		extractDir(jar, new JarFile(agelet), "WEB-INF/smd.config/", destination.getAbsolutePath());
					
		com.sap.engine.lib.io.FileUtils.copyDirectory(ress, destination);
		com.sap.engine.lib.io.FileUtils.deleteDirectory(ress.getParentFile());
	}
	
	
	
	private void extractDir(JarExtractor extractor, JarFile jarFile, String entryName, String destDir) throws IOException{
		try {
			Enumeration entries = jarFile.entries();
			while (entries.hasMoreElements()){
				JarEntry currentEntry = (JarEntry)entries.nextElement();
				// Prefix matching also takes nested entries, e.g. "WEB-INF/smd.config/a/b.xml" for
				// prefix "WEB-INF/smd.config/". Directory entries are skipped, and the extractor
				// recreates paths itself.
				if (currentEntry.getName().startsWith(entryName) && !currentEntry.isDirectory()){
					extractor.extractFile(jarFile, currentEntry.getName(), destDir);
				}
			}
		} finally {
			// The jar is closed here, so callers must not reuse the JarFile they pass in.
			jarFile.close();
		}
	}
}
