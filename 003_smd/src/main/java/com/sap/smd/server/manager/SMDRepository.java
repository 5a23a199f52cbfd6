package com.sap.smd.server.manager;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationChangedListener;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.engine.frame.core.configuration.NameNotFoundException;
import com.sap.engine.frame.core.configuration.addons.PropertyEntry;
import com.sap.engine.frame.core.configuration.addons.PropertySheet;
import com.sap.smd.SMDConstants;
import com.sap.smd.SMDManager;
import com.sap.smd.api.IManagingConnectionManipulator;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.util.FileSystemUtils;
import com.sap.smd.server.util.SMDMessage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.TreeSet;

/**
 * The server's repository, kept in the engine's configuration manager.
 * <p>
 * Under {@link #CONFIG_ROOT_PATH}:
 * <ul>
 * <li>server data: nodes and files given by their callers (maintenance mode, upgrade reports,
 * history, ...), the known agents and the host mapping (files of node
 * <code>com.sap.smd.server</code>) and the registration candidates (one property sheet per GUID
 * under <code>com.sap.smd.server/registration_candidates</code>);</li>
 * <li>per agent application: the custom properties of an agent in
 * <code>vendor/application/agentKey/application.custom.properties</code>, and the custom resources
 * in <code>vendor/application/archive/scope/resource</code> (scope: an agent key, or
 * {@link #GLOBAL_SCOPE} for all agents).</li>
 * </ul>
 * The agent applications (plugins) are the engine applications of vendor
 * {@link #VENDOR_SAP_ONLY} whose global properties (property sheet of
 * <code>apps/vendor/application/PATH_GLOBAL_PROPERTIES</code>) say
 * <code>internal.smd.plugin=true</code> and list their archives, comma separated, in
 * <code>internal.smd.archives</code>; the archives are file entries of the same configuration.
 * The list of plugins is read once and read again after an application event in maintenance
 * mode or when maintenance mode is switched off.
 * </p>
 */
public class SMDRepository implements ISMDMessageListener {

    /** the root configuration of the server's data */
    public static final String CONFIG_ROOT_PATH = "smd";

    /** the value of getRootConfiguration's write flag that opens for writing */
    public static final boolean WRITE_MODE = true;

    /** the vendor of the engine applications that carry agent applications */
    public static final String VENDOR_SAP_ONLY = "sap.com";

    /**
     * The configuration, relative to an application's configuration apps/vendor/application,
     * whose property sheet holds the application's global properties; its file entries are the
     * agent archives. It is the path SMDPluginName.getConfigPath() names.
     */
    public static final String PATH_GLOBAL_PROPERTIES = "servlet_jsp";

    /** the node of the server's own data, relative to the root */
    private static final String SERVER_NODE = "com.sap.smd.server";

    private static final String KNOWN_AGENTS_FILE = "known_agents.properties";

    private static final String HOST_MAPPING_FILE = "host_mapping.properties";

    private static final String CANDIDATES_NODE = SERVER_NODE + "/registration_candidates";

    /** the property sheet of the custom properties of one agent, as SMDMigration names it */
    private static final String CUSTOM_PROPERTIES = "application.custom.properties";

    /** the scope folder of the resources that apply to all agents */
    private static final String GLOBAL_SCOPE = "_global";

    /** the key of the cluster messages that carry known agents */
    private static final String NOTIFICATION_KEY = "com.sap.smd.server.manager.SMDRepository";

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private static SMDRepository mm_instance = null;

    /** known agents: agent key to the record of its AgentInformation */
    private Properties mm_knownAgents = null;

    /** host mapping: host name or address (lower case) to agent key */
    private Properties mm_hostMapping = null;

    /** the agent applications; null until read, and after an invalidation */
    private List<SMDPluginName> mm_pluginNames = null;

    private SMDRepository() {
        mm_knownAgents = loadPropertiesFile(KNOWN_AGENTS_FILE);
        mm_hostMapping = loadPropertiesFile(HOST_MAPPING_FILE);
        SMDManager.getInstance().getSmdNotificator().addListener(this);
    }

    public static synchronized SMDRepository getInstance() {
        if (mm_instance == null) {
            mm_instance = new SMDRepository();
        }
        return mm_instance;
    }

    /**
     * Stops the cluster synchronization of known agents and drops the instance.
     */
    public static synchronized void shutdown() {
        if (mm_instance != null) {
            SMDNotification notificator = SMDManager.getInstance().getSmdNotificator();
            if (notificator != null) {
                notificator.removeListener(NOTIFICATION_KEY);
            }
            mm_instance = null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // configuration manager access
    // ---------------------------------------------------------------------------------------

    /**
     * @return a new handler (one transaction) of the engine's configuration manager
     */
    public static ConfigurationHandler getConfigurationHandler() {
        return SMDManager.getInstance().getApplicationServiceContext().getCoreContext()
                .getConfigurationHandlerFactory().getConfigurationHandler();
    }

    /**
     * Opens a configuration; opened for writing, it is created when missing.
     * 
     * @param path the absolute path of the configuration
     * @param handler the handler to open it with
     * @param write true ({@link #WRITE_MODE}) to open for writing
     * @return the opened configuration; the caller closes it
     * @throws ConfigurationException if it cannot be opened, or does not exist for reading
     */
    public static Configuration getRootConfiguration(String path, ConfigurationHandler handler, boolean write)
            throws ConfigurationException {
        try {
            return handler.openConfiguration(path, write ? ConfigurationHandler.WRITE_ACCESS
                    : ConfigurationHandler.READ_ACCESS);
        } catch (NameNotFoundException e) {
            if (!write) {
                throw e;
            }
            return handler.createRootConfiguration(path);
        }
    }

    /** Work done on one opened configuration. */
    private abstract class ConfigurationTask {
        abstract Object run(Configuration configuration) throws ConfigurationException;
    }

    /**
     * Runs the task on the configuration at the absolute path, opened for reading.
     * 
     * @return the task's result, null when the configuration (or a name the task asks for) does
     *         not exist
     */
    private Object read(String path, ConfigurationTask task) throws SMDException {
        Configuration configuration = null;
        try {
            configuration = getRootConfiguration(path, getConfigurationHandler(), false);
            return task.run(configuration);
        } catch (NameNotFoundException e) {
            return null;
        } catch (ConfigurationException e) {
            throw new SMDException("Failed to read configuration " + path, e);
        } finally {
            close(configuration);
        }
    }

    /**
     * Runs the task on the configuration at the absolute path, opened for writing (and created
     * when missing), and commits.
     */
    private Object update(String path, ConfigurationTask task) throws SMDException {
        Configuration configuration = null;
        try {
            ConfigurationHandler handler = getConfigurationHandler();
            configuration = getRootConfiguration(path, handler, WRITE_MODE);
            Object result = task.run(configuration);
            handler.commit();
            return result;
        } catch (ConfigurationException e) {
            throw new SMDException("Failed to update configuration " + path, e);
        } finally {
            close(configuration);
        }
    }

    private static void close(Configuration configuration) {
        if (configuration != null) {
            try {
                configuration.close();
            } catch (ConfigurationException e) {
                SMDLogger.exception("[SMDRepository] Failed to close configuration " + configuration.getPath(), e);
            }
        }
    }

    /** The sub-configuration at the relative path, created when missing. */
    private static Configuration getOrCreate(Configuration parent, String path, int type)
            throws ConfigurationException {
        if (parent.existsSubConfiguration(path)) {
            return parent.getSubConfiguration(path);
        }
        return parent.createSubConfiguration(path, type);
    }

    // ---------------------------------------------------------------------------------------
    // property sheets and files
    // ---------------------------------------------------------------------------------------

    /** Loads the property sheet of the configuration (or of its sub-configuration name). */
    private ConfigurationTask propertySheet(final String name, final SMDPluginProperties target) {
        return new ConfigurationTask() {
            Object run(Configuration configuration) throws ConfigurationException {
                Configuration sheet = name == null ? configuration : configuration.getSubConfiguration(name);
                target.load(sheet.getPropertySheetInterface());
                return target;
            }
        };
    }

    /** The content of a file entry of the configuration, null when there is none. */
    private ConfigurationTask fileContent(final String file) {
        return new ConfigurationTask() {
            Object run(Configuration configuration) throws ConfigurationException {
                // the configuration manager reads the content at once, so it outlives the configuration
                return configuration.existsFile(file) ? configuration.getFile(file) : null;
            }
        };
    }

    /**
     * Reads a property sheet.
     * 
     * @param absolutePath the absolute path of the configuration holding the sheet
     * @param name the name of the sheet's configuration
     * @return the properties, null when there is no such configuration
     * @throws SMDException if it cannot be read
     */
    public Properties getConfigAsProperties(String absolutePath, String name) throws SMDException {
        return (Properties) read(absolutePath, propertySheet(name, new SMDPluginProperties()));
    }

    /**
     * Replaces the entries of a property sheet, creating it when missing.
     * 
     * @param rootPath the absolute path of a configuration
     * @param folder the path of the sheet's parent, relative to rootPath
     * @param name the name of the sheet's configuration
     * @param properties the entries (secure ones stay secure when it is SMDPluginProperties)
     */
    public void storeConfigAsProperties(String rootPath, final String folder, final String name,
            final Properties properties) throws SMDException {
        update(rootPath, new ConfigurationTask() {
            Object run(Configuration root) throws ConfigurationException {
                Configuration sheetConfiguration = getOrCreate(root, folder + "/" + name,
                        Configuration.CONFIG_TYPE_PROPERTYSHEET);
                PropertySheet sheet = sheetConfiguration.getPropertySheetInterface();
                sheet.deleteAllPropertyEntries();
                Iterator keys = properties.keySet().iterator();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    PropertyEntry entry = sheet.createPropertyEntry(key, properties.get(key), null);
                    if (properties instanceof SMDPluginProperties
                            && ((SMDPluginProperties) properties).isPropertySecure(key)) {
                        entry.setSecure(true);
                    }
                }
                return null;
            }
        });
    }

    /**
     * Stores the given properties (their own values, not their defaults) where they name: root
     * path, path and configuration name.
     */
    public void storePluginProperties(SMDPluginProperties properties) throws SMDException {
        storeConfigAsProperties(properties.getRootPath(), properties.getPath(), properties.getConfigName(), properties);
    }

    /**
     * @param ps a property sheet
     * @param key an entry name
     * @return the entry, null when there is none or it cannot be read
     */
    public PropertyEntry _getPropertyEntry(PropertySheet ps, String key) {
        try {
            return ps.getPropertyEntry(key);
        } catch (NameNotFoundException e) {
            return null;
        } catch (ConfigurationException e) {
            SMDLogger.exception("[SMDRepository._getPropertyEntry] Failed to read property " + key, e);
            return null;
        }
    }

    /**
     * @param node a node path relative to the root
     * @param file a file name
     * @return the file's content, null when there is no such file
     * @throws IOException if it cannot be read
     */
    public InputStream getConfigFileAsStream(String node, String file) throws IOException {
        try {
            return getConfigFileAsStreamFromAbsolutePath(node, file);
        } catch (SMDException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * @param path a node path relative to the root
     * @param file a file name
     * @return the file's content, null when there is no such file
     */
    public InputStream getConfigFileAsStreamFromAbsolutePath(String path, String file) throws SMDException {
        return (InputStream) read(CONFIG_ROOT_PATH + "/" + path, fileContent(file));
    }

    /**
     * Writes a file (replacing any) in a node, relative to the root, created when missing.
     */
    public void storeConfiguration(String node, String file, InputStream content) throws SMDException {
        storeConfigurationWithAbsolutePath(node, file, content);
    }

    /**
     * Writes a file (replacing any) in a node, relative to the root, created when missing.
     */
    public void storeConfigurationWithAbsolutePath(final String path, final String file, final InputStream content)
            throws SMDException {
        update(CONFIG_ROOT_PATH, new ConfigurationTask() {
            Object run(Configuration root) throws ConfigurationException {
                Configuration node = getOrCreate(root, path, Configuration.CONFIG_TYPE_NORMAL);
                if (node.existsFile(file)) {
                    node.updateFileAsStream(file, content);
                } else {
                    node.addFileAsStream(file, content);
                }
                return null;
            }
        });
    }

    /**
     * @return true when the file existed and is deleted
     */
    public boolean deleteConfigFile(final String path, final String file) throws SMDException {
        return ((Boolean) update(CONFIG_ROOT_PATH, new ConfigurationTask() {
            Object run(Configuration root) throws ConfigurationException {
                if (!root.existsSubConfiguration(path)) {
                    return Boolean.FALSE;
                }
                Configuration node = root.getSubConfiguration(path);
                if (!node.existsFile(file)) {
                    return Boolean.FALSE;
                }
                node.deleteFile(file);
                return Boolean.TRUE;
            }
        })).booleanValue();
    }

    /**
     * Deletes a node, relative to the root, with everything below it.
     * 
     * @return true when it existed and is deleted
     */
    public boolean deleteSubConfigutration(String parent, String name) throws SMDException {
        final String path = parent + "/" + name;
        return ((Boolean) update(CONFIG_ROOT_PATH, new ConfigurationTask() {
            Object run(Configuration root) throws ConfigurationException {
                if (!root.existsSubConfiguration(path)) {
                    return Boolean.FALSE;
                }
                root.getSubConfiguration(path).deleteConfiguration();
                return Boolean.TRUE;
            }
        })).booleanValue();
    }

    /**
     * @return the file names of a node relative to the root; none when it is missing or unreadable
     */
    public String[] listFilesFromNode(String node) {
        return list(node, false);
    }

    /**
     * @return the sub-node names of a node relative to the root; none when it is missing or unreadable
     */
    public String[] listFoldersFromNode(String node) {
        return list(node, true);
    }

    private String[] list(String node, final boolean folders) {
        try {
            String[] names = (String[]) read(CONFIG_ROOT_PATH + "/" + node, new ConfigurationTask() {
                Object run(Configuration configuration) throws ConfigurationException {
                    return folders ? configuration.getAllSubConfigurationNames() : configuration.getAllFileEntryNames();
                }
            });
            if (names != null) {
                return names;
            }
        } catch (SMDException e) {
            SMDLogger.exception("[SMDRepository.list] Failed to list node " + node, e);
        }
        return new String[0];
    }

    public void addConfigurationChangedListener(ConfigurationChangedListener listener, String path)
            throws SMDException {
        try {
            getConfigurationHandler().addConfigurationChangedListener(listener, path);
        } catch (ConfigurationException e) {
            throw new SMDException("Failed to add the configuration listener of " + path, e);
        }
    }

    public void removeConfigurationChangedListener(ConfigurationChangedListener listener, String path)
            throws SMDException {
        try {
            getConfigurationHandler().removeConfigurationChangedListener(listener, path);
        } catch (ConfigurationException e) {
            throw new SMDException("Failed to remove the configuration listener of " + path, e);
        }
    }

    /**
     * Reads the stream to its end.
     */
    public byte[] loadContent(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileSystemUtils.copy(is, out);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------------------------------
    // agent applications
    // ---------------------------------------------------------------------------------------

    /**
     * @return the agent applications, one per archive; empty when they cannot be read
     */
    public synchronized List<SMDPluginName> getPluginNames() {
        if (mm_pluginNames == null) {
            try {
                mm_pluginNames = readPluginNames();
            } catch (SMDException e) {
                SMDLogger.exception("[SMDRepository.getPluginNames] Failed to read the agent applications", e);
                return new ArrayList<SMDPluginName>();
            }
        }
        return mm_pluginNames;
    }

    private List<SMDPluginName> readPluginNames() throws SMDException {
        final List<SMDPluginName> result = new ArrayList<SMDPluginName>();
        read("apps/" + VENDOR_SAP_ONLY, new ConfigurationTask() {
            Object run(Configuration vendor) throws ConfigurationException {
                String[] applications = vendor.getAllSubConfigurationNames();
                for (int i = 0; i < applications.length; i++) {
                    String path = applications[i] + "/" + PATH_GLOBAL_PROPERTIES;
                    if (!vendor.existsSubConfiguration(path)) {
                        continue;
                    }
                    PropertySheet sheet;
                    try {
                        sheet = vendor.getSubConfiguration(path).getPropertySheetInterface();
                    } catch (ConfigurationException e) {
                        SMDLogger.exception("[SMDRepository.getPluginNames] Failed to read the global properties of "
                                + applications[i], e);
                        continue;
                    }
                    PropertyEntry plugin = _getPropertyEntry(sheet, SMDConstants.KEY_SMD_PLUGIN);
                    PropertyEntry archives = _getPropertyEntry(sheet, SMDConstants.KEY_SMD_ARCHIVES);
                    if (plugin == null || !"true".equalsIgnoreCase(String.valueOf(plugin.getValue()))
                            || archives == null || archives.getValue() == null) {
                        continue;
                    }
                    StringTokenizer st = new StringTokenizer(archives.getValue().toString(), ",");
                    while (st.hasMoreTokens()) {
                        String archive = st.nextToken().trim();
                        if (archive.length() > 0) {
                            result.add(new SMDPluginName(VENDOR_SAP_ONLY, applications[i], archive));
                        }
                    }
                }
                return null;
            }
        });
        if (SMDLogger.canLog(100)) {
            SMDLogger.debug("[SMDRepository.getPluginNames] agent applications: " + result);
        }
        return result;
    }

    /**
     * An application was deployed or removed: the list of agent applications is read again on
     * its next use.
     */
    public synchronized void processApplicationDeploymentEvent(String applicationName) {
        if (SMDLogger.canLog(100)) {
            SMDLogger.debug("[SMDRepository] application event for " + applicationName
                    + ", the agent application list is invalidated.");
        }
        mm_pluginNames = null;
    }

    /**
     * Maintenance mode is off: applications deployed meanwhile (on any cluster node) are taken in
     * on the next use of the agent application list.
     */
    public synchronized void disableMaintenanceMode() {
        mm_pluginNames = null;
    }

    /**
     * @param name an archive name without version
     * @return the agent application with that archive
     * @throws SMDException if there is none
     */
    public SMDPluginName getSMDpluginFromName(String name) throws SMDException {
        Iterator<SMDPluginName> plugins = getPluginNames().iterator();
        while (plugins.hasNext()) {
            SMDPluginName plugin = plugins.next();
            if (plugin.getArchiveNameWithoutVersion().equals(name)) {
                return plugin;
            }
        }
        throw new SMDException("Cannot find the agent application " + name);
    }

    /**
     * @return the archive of the agent application, null when it is missing
     */
    public InputStream getPluginInputStream(SMDPluginName plugin) throws SMDException {
        return (InputStream) read(plugin.getConfigPath(), fileContent(plugin.getArchiveName()));
    }

    /**
     * @return the global properties of the agent application: its application's global
     *         properties
     * @throws SMDException if the application has none
     */
    public SMDPluginProperties getGlobalPluginProperties(SMDPluginName plugin) throws SMDException {
        SMDPluginProperties global = (SMDPluginProperties) read(plugin.getConfigPath(),
                propertySheet(null, new SMDPluginProperties()));
        if (global == null) {
            throw new SMDException("No global properties for the agent application " + plugin.getFullName());
        }
        return global;
    }

    /**
     * @return the custom properties of the agent application for one agent, with the global
     *         properties as defaults; the internal properties are hidden from the enumeration
     */
    public SMDPluginProperties getCustomPluginProperties(SMDPluginName plugin, String agentKey) throws SMDException {
        String path = plugin.getvendor() + "/" + plugin.getAppName() + "/" + agentKey;
        SMDPluginProperties custom = new SMDPluginProperties(CONFIG_ROOT_PATH, path, CUSTOM_PROPERTIES);
        read(CONFIG_ROOT_PATH + "/" + path, propertySheet(CUSTOM_PROPERTIES, custom));
        custom.setDefaultProperties(getGlobalPluginProperties(plugin));
        custom.setHideInternal(true);
        return custom;
    }

    /**
     * @param agent an agent key, null for the resources of all agents
     * @return vendor/application/archive/scope/resource, relative to the root
     */
    public String resolveCustomResourceLocation(SMDPluginName plugin, String agent, String resource) {
        return new StringBuffer(resourceRoot(plugin)).append('/').append(agent == null ? GLOBAL_SCOPE : agent)
                .append('/').append(resource).toString();
    }

    private static String resourceRoot(SMDPluginName plugin) {
        return new StringBuffer(plugin.getvendor()).append('/').append(plugin.getAppName()).append('/')
                .append(plugin.getArchiveNameWithoutVersion()).toString();
    }

    /**
     * @return the names of the resources of the agent application that apply to the agent: those
     *         of all agents and its own
     */
    public String[] getAllPluginResourceNames(SMDPluginName plugin, String agentKey) throws SMDException {
        TreeSet<String> names = new TreeSet<String>(Arrays.asList(getAllPluginResourceNames(plugin, GLOBAL_SCOPE, true)));
        if (agentKey != null) {
            names.addAll(Arrays.asList(getAllPluginResourceNames(plugin, agentKey, true)));
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * @param scope a scope folder of the archive's resources (an agent key or the scope of all
     *        agents); null for the archive's folder itself
     * @param recursive true to list the files of the sub-folders too, as "folder/file"
     * @return the resource names, none when the folder is missing
     */
    public String[] getAllPluginResourceNames(SMDPluginName plugin, String scope, final boolean recursive)
            throws SMDException {
        String path = CONFIG_ROOT_PATH + "/" + resourceRoot(plugin) + (scope == null ? "" : "/" + scope);
        final List<String> names = new ArrayList<String>();
        read(path, new ConfigurationTask() {
            Object run(Configuration folder) throws ConfigurationException {
                listFiles(folder, "", recursive, names);
                return null;
            }
        });
        return names.toArray(new String[names.size()]);
    }

    private static void listFiles(Configuration folder, String prefix, boolean recursive, List<String> names)
            throws ConfigurationException {
        String[] files = folder.getAllFileEntryNames();
        for (int i = 0; i < files.length; i++) {
            names.add(prefix + files[i]);
        }
        if (recursive) {
            String[] folders = folder.getAllSubConfigurationNames();
            for (int i = 0; i < folders.length; i++) {
                listFiles(folder.getSubConfiguration(folders[i]), prefix + folders[i] + "/", true, names);
            }
        }
    }

    /**
     * @return the agent's own resource, else the one of all agents; null when there is none or it
     *         cannot be read
     */
    public InputStream getResourceAsStream(SMDPluginName plugin, String agentKey, String resource) {
        try {
            InputStream is = null;
            if (agentKey != null) {
                is = getResource(resolveCustomResourceLocation(plugin, agentKey, resource));
            }
            if (is == null) {
                is = getResource(resolveCustomResourceLocation(plugin, null, resource));
            }
            return is;
        } catch (SMDException e) {
            SMDLogger.exception("[SMDRepository.getResourceAsStream] Failed to read resource " + resource
                    + " of " + plugin.getFullName(), e);
            return null;
        }
    }

    private InputStream getResource(String location) throws SMDException {
        int pos = location.lastIndexOf('/');
        return getConfigFileAsStreamFromAbsolutePath(location.substring(0, pos), location.substring(pos + 1));
    }

    /**
     * Stores a resource of the agent application.
     * 
     * @param scope an agent key, null for all agents
     */
    public void storeCustomResource(SMDPluginName plugin, String scope, String resource, InputStream content)
            throws SMDException {
        String location = resolveCustomResourceLocation(plugin, scope, resource);
        int pos = location.lastIndexOf('/');
        storeConfigurationWithAbsolutePath(location.substring(0, pos), location.substring(pos + 1), content);
    }

    // ---------------------------------------------------------------------------------------
    // agents
    // ---------------------------------------------------------------------------------------

    /**
     * Records an agent as known (with the time of this connection) and sends it to the other
     * cluster nodes. An agent known under another key before (its key changes when it gets a
     * server name) takes its custom configuration along to the new key.
     */
    public void addKnownAgent(SMDManager.AgentHandleEntry entry) {
        AgentInformation ai = new AgentInformation(entry, new SimpleDateFormat(DATE_PATTERN).format(new Date()));
        Properties agents = new Properties();
        agents.setProperty(ai.getAgentKey(), ai.toRecord());
        Properties hosts = ai.getHostMapping();
        synchronized (mm_knownAgents) {
            String formerKey = merge(agents, hosts);
            if (formerKey != null) {
                int errors = new SMDMigration(this).migrateConfiguration(formerKey, ai.getAgentKey());
                SMDLogger.info("[SMDRepository.addKnownAgent] configuration of agent " + formerKey + " migrated to "
                        + ai.getAgentKey() + " (" + errors + " errors).");
            }
            try {
                storePropertiesFile(KNOWN_AGENTS_FILE, mm_knownAgents);
                storePropertiesFile(HOST_MAPPING_FILE, mm_hostMapping);
            } catch (SMDException e) {
                SMDLogger.exception("[SMDRepository.addKnownAgent] Failed to store the known agents", e);
            }
        }
        try {
            SMDRepositoryNotification notification = new SMDRepositoryNotification(
                    String.valueOf(SMDManager.getInstance().getJ2eeCurrentServerNodeID()), agents, hosts);
            SMDManager.getInstance().getSmdNotificator().broadcastMessage(new SMDMessage(NOTIFICATION_KEY, notification),
                    false);
        } catch (Exception e) {
            SMDLogger.exception("[SMDRepository.addKnownAgent] Failed to send the known agent to the cluster", e);
        }
    }

    /**
     * Adds known agents and host names. A record replaces the record of the same agent ID under
     * another key, with that key's host names. The caller holds the lock of mm_knownAgents.
     * 
     * @return the last replaced key, null when none
     */
    private String merge(Properties agents, Properties hosts) {
        String formerKey = null;
        Iterator keys = agents.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            String agentID = AgentInformation.fromRecord(key, agents.getProperty(key)).getAgentID();
            Iterator known = new ArrayList(mm_knownAgents.keySet()).iterator();
            while (known.hasNext()) {
                String knownKey = (String) known.next();
                if (!knownKey.equals(key) && agentID.equals(
                        AgentInformation.fromRecord(knownKey, mm_knownAgents.getProperty(knownKey)).getAgentID())) {
                    mm_knownAgents.remove(knownKey);
                    mm_hostMapping.values().removeAll(Collections.singleton(knownKey));
                    formerKey = knownKey;
                }
            }
            mm_knownAgents.setProperty(key, agents.getProperty(key));
        }
        mm_hostMapping.putAll(hosts);
        return formerKey;
    }

    public String getKey() {
        return NOTIFICATION_KEY;
    }

    /**
     * Takes in the known agents another cluster node sent (it has stored them already).
     */
    public void receive(Serializable request) {
        SMDRepositoryNotification notification = (SMDRepositoryNotification) request;
        if (SMDLogger.canLog(100)) {
            SMDLogger.debug("[SMDRepository.receive] known agents from node " + notification.mm_fromNodeId + ": "
                    + notification.mm_knownAgents.keySet());
        }
        synchronized (mm_knownAgents) {
            merge(notification.mm_knownAgents, notification.mm_hostMapping);
        }
    }

    /**
     * @return the agents that registered at least once
     */
    public AgentInformation[] getKnownAgents() {
        synchronized (mm_knownAgents) {
            AgentInformation[] result = new AgentInformation[mm_knownAgents.size()];
            Iterator keys = mm_knownAgents.keySet().iterator();
            for (int i = 0; keys.hasNext(); i++) {
                String key = (String) keys.next();
                result[i] = AgentInformation.fromRecord(key, mm_knownAgents.getProperty(key));
            }
            return result;
        }
    }

    /**
     * @param host an agent key, host name or IP address of a known agent (any case)
     * @return the known agent it maps to, null when none
     */
    public AgentInformation resolveHostName(String host) {
        synchronized (mm_knownAgents) {
            String key = mm_hostMapping.getProperty(host.toLowerCase(Locale.ENGLISH));
            String record = key == null ? null : mm_knownAgents.getProperty(key);
            return record == null ? null : AgentInformation.fromRecord(key, record);
        }
    }

    private Properties loadPropertiesFile(String file) {
        Properties properties = new Properties();
        try {
            InputStream is = getConfigFileAsStreamFromAbsolutePath(SERVER_NODE, file);
            if (is != null) {
                properties.load(is);
            }
        } catch (SMDException e) {
            SMDLogger.exception("[SMDRepository] Failed to read " + file, e);
        } catch (IOException e) {
            SMDLogger.exception("[SMDRepository] Failed to read " + file, e);
        }
        return properties;
    }

    private void storePropertiesFile(String file, Properties properties) throws SMDException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            properties.store(out, null);
        } catch (IOException e) {
            throw new SMDException("Failed to write " + file, e);
        }
        storeConfigurationWithAbsolutePath(SERVER_NODE, file, new ByteArrayInputStream(out.toByteArray()));
    }

    // ---------------------------------------------------------------------------------------
    // registration candidates (passive registration through the landscape directory)
    // ---------------------------------------------------------------------------------------

    /**
     * Keeps the credentials an agent gets when it registers with the given GUID.
     */
    public void addRegistrationCandidate(String guid, String name, String caption, String user, String password)
            throws SMDException {
        SMDPluginProperties candidate = new SMDPluginProperties(CONFIG_ROOT_PATH, CANDIDATES_NODE, guid);
        candidate.setProperty(IManagingConnectionManipulator.PROP_GUID, guid);
        candidate.setProperty(IManagingConnectionManipulator.PROP_AGENT_NAME, name);
        candidate.setProperty(IManagingConnectionManipulator.PROP_AGENT_CAPTION, caption);
        candidate.setProperty(IManagingConnectionManipulator.PROP_USER, user, SMDPluginProperties.ATTRIBUTE_SECURE);
        candidate.setProperty(IManagingConnectionManipulator.PROP_PWD, password, SMDPluginProperties.ATTRIBUTE_SECURE);
        storePluginProperties(candidate);
    }

    /**
     * @return the candidate registered with the GUID, null when there is none or it cannot be read
     */
    public Properties getRegistrationCandidate(String guid) {
        try {
            return getConfigAsProperties(CONFIG_ROOT_PATH + "/" + CANDIDATES_NODE, guid);
        } catch (SMDException e) {
            SMDLogger.exception("[SMDRepository.getRegistrationCandidate] Failed to read candidate " + guid, e);
            return null;
        }
    }

    /**
     * @param candidate a candidate as getRegistrationCandidate returns it
     */
    public void removeRegistrationCandidate(Properties candidate) throws SMDException {
        deleteSubConfigutration(CANDIDATES_NODE, candidate.getProperty(IManagingConnectionManipulator.PROP_GUID));
    }

    // ---------------------------------------------------------------------------------------

    /**
     * What the repository keeps of a known agent.
     */
    public static class AgentInformation {

        private static final char SEPARATOR = ';';

        private String mm_agentKey;
        private String mm_agentID;
        private String mm_serverName;
        private String mm_canonicalHostName;
        private String mm_localHostName;
        private String mm_shortHostName;
        private String mm_ipAddress;
        private String mm_version;
        private String mm_lastConnection;

        private AgentInformation() {
        }

        AgentInformation(SMDManager.AgentHandleEntry entry, String lastConnection) {
            // the key of the agent's configuration: its server name, else its canonical host name
            mm_agentKey = entry.m_serverName != null ? entry.m_serverName : entry.m_canonicalHostName;
            mm_agentID = entry.m_agentId;
            mm_serverName = entry.m_serverName;
            mm_canonicalHostName = entry.m_canonicalHostName;
            mm_localHostName = entry.m_localCanonicalHostName;
            mm_shortHostName = entry.m_hostName;
            mm_ipAddress = entry.m_hostAddress;
            try {
                mm_version = entry.m_agentHandleWrapper.getVersion();
            } catch (RemoteException e) {
                SMDLogger.exception("[SMDRepository.AgentInformation] Failed to get the agent version", e);
            }
            mm_lastConnection = lastConnection;
        }

        /** The fields, null as empty, separated by ';'. */
        String toRecord() {
            String[] fields = new String[] { mm_agentID, mm_serverName, mm_canonicalHostName, mm_localHostName,
                    mm_shortHostName, mm_ipAddress, mm_version, mm_lastConnection };
            StringBuffer record = new StringBuffer();
            for (int i = 0; i < fields.length; i++) {
                if (i > 0) {
                    record.append(SEPARATOR);
                }
                if (fields[i] != null) {
                    record.append(fields[i]);
                }
            }
            return record.toString();
        }

        static AgentInformation fromRecord(String agentKey, String record) {
            String[] fields = record.split(String.valueOf(SEPARATOR), -1);
            for (int i = 0; i < fields.length; i++) {
                if (fields[i].length() == 0) {
                    fields[i] = null;
                }
            }
            AgentInformation ai = new AgentInformation();
            ai.mm_agentKey = agentKey;
            ai.mm_agentID = fields[0];
            ai.mm_serverName = fields[1];
            ai.mm_canonicalHostName = fields[2];
            ai.mm_localHostName = fields[3];
            ai.mm_shortHostName = fields[4];
            ai.mm_ipAddress = fields[5];
            ai.mm_version = fields[6];
            ai.mm_lastConnection = fields[7];
            return ai;
        }

        /** The agent key, host names and address (lower case) mapped to the agent key. */
        Properties getHostMapping() {
            Properties mapping = new Properties();
            String[] names = new String[] { mm_agentKey, mm_canonicalHostName, mm_localHostName, mm_shortHostName,
                    mm_ipAddress };
            for (int i = 0; i < names.length; i++) {
                if (names[i] != null) {
                    mapping.setProperty(names[i].toLowerCase(Locale.ENGLISH), mm_agentKey);
                }
            }
            return mapping;
        }

        /** The key of the agent's configuration: its server name, else its canonical host name. */
        public String getAgentKey() {
            return mm_agentKey;
        }

        public String getAgentID() {
            return mm_agentID;
        }

        /** null when the agent has none */
        public String getServerName() {
            return mm_serverName;
        }

        public String getCanonicalHostName() {
            return mm_canonicalHostName;
        }

        /** The fully qualified host name, as the server resolves it. */
        public String getLocalHostName() {
            return mm_localHostName;
        }

        public String getShortHostName() {
            return mm_shortHostName;
        }

        public String getIpAddress() {
            return mm_ipAddress;
        }

        public String getVersion() {
            return mm_version;
        }

        /** The time of the agent's last connection, yyyy-MM-dd HH:mm:ss. */
        public String getLastConnection() {
            return mm_lastConnection;
        }
    }
}
