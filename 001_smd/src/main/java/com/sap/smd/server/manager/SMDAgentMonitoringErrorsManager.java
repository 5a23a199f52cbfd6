package com.sap.smd.server.manager;

import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.smd.cluster.locking.LockingManager;
import com.sap.smd.cluster.locking.exception.LockingException;
import com.sap.smd.cluster.locking.exception.UnlockingException;
import com.sap.smd.cluster.locking.type.LockingMode;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.IExecutionManager;
import com.sap.smd.server.exec.IRunner;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.util.SelfDiagInternalEvent;
import com.sap.smd.server.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Singleton that buffers agent self-diagnosis events in memory and periodically merges them into
 * one serialized list in the configuration repository, filtered by exclusion lists and capped by
 * the history size.
 */
public class SMDAgentMonitoringErrorsManager {
    private long mm_databasesize;
    
    /**
     * The name of the lock which protects the storage
     */
    public static final String LOCK_NAME = "SMDServer-monerrors-agents";
    
    /**
     * The key used by the {@link StopWatchExecutor} in order to schedule the execution 
     */
    private static final String JOB_KEY = "DBAgentErrorsStorageJob";
    
    
    /**
     * A reference to the storage
     */
    private DBStore mm_storage = null;
    
    /**
     * The key used in order to store the history size
     */
    private static final String HISTORY_SIZE_KEY = "history.size";
    
    /**
     * The key used in order to represent the list of agent names to exclude from errors
     */
    private static final String AGENTS_EXCLUDE_LIST = "agent.excluded.list";
    
    /**
     * The key used in order to represent the list of location names to exclude from errors
     */
    private static final String LOCATION_EXCLUDE_LIST = "location.excluded.list";
    
    
    /**
     * The default size of history 
     */
    private static final int DEFAULT_HISTORY_SIZE = 500;
    
    /**
     * The name of the configuration properties inside the history folder
     */
    private static final String CONFIG = "configuration";
    
    /**
     * The pool contains the agent errors
     */
    private static final String CONTENT = "errors";
    
    /**
     * The path inside the global configuration (com.sap.smd.server) which contains the pool of agents errors
     */
    private static final String HISTORY_FOLDER = "/agentErrorsHistory";
    
    /**
     * The root path
     */
    private static final String ROOT_PATH = 
        SMDRepository.CONFIG_ROOT_PATH + "/" + "com.sap.smd.server";
    
    /**
     * The full path inside the configuration in order to reach the archive
     */
    static final String FULL_HISTORY_PATH = 
        ROOT_PATH + HISTORY_FOLDER;
    
    /**
     * Relative path (used during creation of structure in configuration repository)
     */
    private static final String RELATIVE_ROOT_PATH = "com.sap.smd.server" + HISTORY_FOLDER;
    
    /**
     * The instance of the class manager
     */
    private static SMDAgentMonitoringErrorsManager mm_instance = null;
    
    /**
     * The reference to the java buffer, agents errors are put into this buffer and pumped
     * periodically to storage
     */
    private Vector mm_events = null;
    
    /**
     * The maximum size of errors history
     */
    int mm_maxLogSize = DEFAULT_HISTORY_SIZE;
    
    /**
     * List containing the agent names of log records to exclude during adding of logs
     */
    private volatile ArrayList mm_agentExcludedOfLogs = null;

    /**
     * List containing the location names of log records to exclude during adding of logs
     */
    private volatile ArrayList mm_locationExcludedOfLogs = null;

    
    /**
     * Average errors by cycle
     */
    private int mm_averageErrorByCyle = -1;
    
    /**
     * A timestamp which contains last updated 
     */
    private long mm_lastUpdate = -1;
    
    /**
     * a time stamp which contains the last update 
     * @return the time stamp of last update, -1 means if was not modified
     */
    public long getLastUpdateTS() {
        return mm_lastUpdate;
    }
    
    /**
     * the average errors by cycle
     * @return the average errors by cycle always >= 0, -1 means unknown
     */
    public int getAverageErrorByCyle() {
        return mm_averageErrorByCyle;
    }
    
    /**
     * the meximum log size
     * @return the max log size
     */
    public int getMaxLogSize() {
        return mm_maxLogSize;
    }
    
    private SMDAgentMonitoringErrorsManager() throws SMDException {
        //- creates structure of config
        createDBStructure();
        //-get the history size from configuration
        mm_maxLogSize = getKeepHistorySize();
        //- storage incoming errors
        mm_events = new Vector(50);
        //- retrieve list of agents to exclude
        String list = getExcludingAgentNames();
        //- retrieve list of locations to exclude
        String listlocation = getExcludingLocationNames();

        //- load the exclude list
        loadAgentExcludeList(list);
        //- load the exclude list
        loadLocationToExcludeList(listlocation);
        //- storage runnable
        mm_storage = new DBStore();
        //- create new execution of storage
        StopWatchExecutor worker = new StopWatchExecutor(JOB_KEY);
        //- assign the runner
        worker.setMethodRunner(mm_storage);
        //- reference to the executor for scheduling jobs for monitoring
        IExecutionManager executor = ExecutionManager.get("SMDServer-History-jobs");
        //- set the minimum pool size
        executor.getPool().setMinimumPoolSize(2);
        executor.getPool().setMinimumPoolSize(3);
        //- schedule the repeated job
        executor.scheduleExecution(worker, 
                                   30000L, 
                                   20000L, 
                                   true);
    }
    
    private void loadLocationToExcludeList(String list) {
        ArrayList excluded = new ArrayList();
        //- parse the value of list and put it into list
        if(list != null) {
            // Tokens are split on ',' and trimmed before compiling. Each token becomes a
            // case-insensitive Pattern, or the raw untrimmed token if it is not a valid regex. A
            // null list leaves the list empty, so nothing is excluded.
            String[] tokens = StringUtils.tokenize(list,',');
            //- excluded location names
            for(int i = 0; i < tokens.length;i++) {
                //- try to make it as regular expression
                try {
                    Pattern p = Pattern.compile(tokens[i].trim(), Pattern.CASE_INSENSITIVE);
                    excluded.add(p);
                }
                catch(PatternSyntaxException pex) {
                    SMDLogger.debug("[SMDAgentMonitoringError] cannot compile the regex '" + tokens[i].trim()+"'.",pex);
                    //- if cannot become a pattern we put string
                    excluded.add(tokens[i]);
                }
            }
        }
        mm_locationExcludedOfLogs = excluded;
    }

    private void loadAgentExcludeList(String list) {
        ArrayList excluded = new ArrayList();
        //- parse the value of list and put it into list
        if(list != null) {
            // Same parsing as for locations. The new list replaces the old one as a whole, so a
            // reload never merges with earlier entries.
            String[] tokens = StringUtils.tokenize(list,',');
            //- excluded agent names
            for(int i = 0; i < tokens.length;i++) {
                //- try to make it as regular expression
                try {
                    Pattern p = Pattern.compile(tokens[i].trim(), Pattern.CASE_INSENSITIVE);
                    excluded.add(p);
                }
                catch(PatternSyntaxException pex) {
                    SMDLogger.debug("[SMDAgentMonitoringError] cannot compile the regex '" + tokens[i].trim()+"'.",pex);
                    //- if cannot become a pattern we put string
                    excluded.add(tokens[i]);
                }
            }
        }
        mm_agentExcludedOfLogs = excluded;
    }

    
    private void createDBStructure() throws SMDException {
        //- create structure of db
        Configuration configuration = null;
        try {
            ConfigurationHandler cfgHandler = SMDRepository.getConfigurationHandler();
            //- create root, must exist
            configuration = 
                SMDRepository.getRootConfiguration(SMDRepository.CONFIG_ROOT_PATH, cfgHandler, true);
            Configuration currentConfiguration = configuration;
            //- parse tokens for creating paths
            StringTokenizer st = new StringTokenizer(RELATIVE_ROOT_PATH,"/");
            // Walks "com.sap.smd.server/agentErrorsHistory" one level at a time. Missing levels
            // are created and committed at once, so later levels hang under a persisted parent.
            // Empty segments are skipped.
            while (st.hasMoreTokens()) {
                String element = st.nextToken().trim();
                if (element.length() > 0) {
                    if (currentConfiguration.existsSubConfiguration(element)) {
                        currentConfiguration = currentConfiguration.getSubConfiguration(element);
                    } else {
                      currentConfiguration = currentConfiguration.createSubConfiguration(element);
                      //- store the new configuration
                      cfgHandler.commit();
                    }
                }
            }
        }
        catch (ConfigurationException cex) {
            throw new SMDException("Failed to create path: " + RELATIVE_ROOT_PATH, cex);
        }
        finally {
            try {
              if (configuration != null) {
                configuration.close();
              }
            }
            catch (ConfigurationException cex) {
              //- just trace
              SMDLogger.exception("Error occured.", cex);
            }
        }
        Properties p = 
            SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
        if(p == null) {
            p = new Properties();
        }
        int format_version = -1;
        // A missing version reads as -1. Any value other than 1 deletes the stored history before
        // marking it as version 1. A non-numeric value throws NumberFormatException, which is not
        // an SMDException.
        format_version = Integer.parseInt((String)p.getProperty("DBContentVersion", "-1"));
        if (format_version != 1) {
          clearHistory();
          p.setProperty("DBContentVersion", "1");
          //- store it again into DB
          SMDRepository.getInstance().storeConfigAsProperties(ROOT_PATH, HISTORY_FOLDER, CONFIG, p);
        }
    }
    
    
    
    /**
     * Singleton getter
     * @return instance to manager
     */
    public static synchronized SMDAgentMonitoringErrorsManager getInstance() {
        if(mm_instance == null) {
            try {
                // If construction fails, mm_instance stays null, so the next call tries again. The
                // failure reaches callers as an unchecked IllegalStateException.
                mm_instance = new SMDAgentMonitoringErrorsManager();
            }
            catch(SMDException sex) {
                SMDLogger.exception("Cannot create the instance of SMDAgentMonitoringErrorManager",sex);
                throw new IllegalStateException("Cannot instantiate the class SMDAgentMonitoringErrorManager, check the log.");
            }
        }
        return mm_instance;
    }

    /**
     * Call this after server is shutdown in order to clean up the resources
     */
    public static synchronized void shutdown() {
        // After shutdown, a later getInstance() builds a fresh instance and schedules a new
        // storage job.
        if(mm_instance != null) {
            synchronized(mm_instance) {
                mm_instance.destroy();
                mm_instance = null;
            }
        }
    }

    /**
     * set the  number of lines to keep
     * @param numberOfLines the number of lines to keep
     * @throws SMDException 
     */
    public synchronized void setKeepHistorySize(int numberOfLines) throws SMDException{
        //- 1. retrieval configuration
        Properties p = 
            SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
        if(p == null) {
            p = new Properties();
        }
        //- 2. modify the value
        //- set number into properties
        p.setProperty(HISTORY_SIZE_KEY,String.valueOf(numberOfLines));
        //- store it again into DB
        SMDRepository.getInstance().storeConfigAsProperties(ROOT_PATH, HISTORY_FOLDER, CONFIG, p);
        mm_maxLogSize = numberOfLines;
    }
    
    /**
     * The history size of agent errors
     * @return the history size, the default size if not configured
     */
    public int getKeepHistorySize() throws SMDException {
        Properties p = SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
        if(p == null) {
            //- default is 500 records
            return DEFAULT_HISTORY_SIZE;
        }
        String size = p.getProperty(HISTORY_SIZE_KEY);
        if(size == null) {
            return DEFAULT_HISTORY_SIZE;
        }
        // A stored value that is not an integer throws NumberFormatException. Missing
        // configuration or a missing key gives 500.
        return Integer.parseInt(size);
    }
    
    
    /**
     * The agent names excluded from the errors
     * @return the names of agents, separated by ',', or null if none.
     */
    public String getExcludingAgentNames() throws SMDException {
        Properties p = SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
        if(p == null) {
            return null;
        }
        //- read the list
        String list = p.getProperty(AGENTS_EXCLUDE_LIST);
        if(list != null) {
            return list;
        }
        else {
            //- default is not excluded agent
            return null;
        }
    }
    
    /**
     * set this value in order to exclude the agents names matching to this wilcards from writing into database
     * @param value the values which are separated by ','
     * @throws SMDException if problem
     */
    public synchronized void setExcludingAgentNames(String value) throws SMDException {
        //- 1. retrieval configuration
        Properties p = 
            SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
        if(p == null) {
            p = new Properties();
        }
        //- 2. modify the value
        p.setProperty(AGENTS_EXCLUDE_LIST,value);
        //- store it again into DB
        SMDRepository.getInstance().storeConfigAsProperties(ROOT_PATH, HISTORY_FOLDER, CONFIG, p);

        //- reload the exclude list
        loadAgentExcludeList(value);
    }
    
    /**
     * The location names excluded from the errors
     * @return the names of locations, separated by ',', or null if none.
     */
    public String getExcludingLocationNames() throws SMDException {
        Properties p = SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
        if(p == null) {
            return null;
        }
        //- read the list
        String list = p.getProperty(LOCATION_EXCLUDE_LIST);
        if(list != null) {
            return list;
        }
        else {
            //- default is not excluded location
            return null;
        }
    }
    
    /**
     * set this value in order to exclude the location names matching to this wilcards from writing into database
     * @param value the values which are separated by ','
     * @throws SMDException if problem
     */
    public synchronized void setExcludingLocationNames(String value) throws SMDException {
        //- 1. retrieval configuration
        Properties p = 
            SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
        if(p == null) {
            p = new Properties();
        }
        //- 2. modify the value
        p.setProperty(LOCATION_EXCLUDE_LIST,value);
        //- store it again into DB
        SMDRepository.getInstance().storeConfigAsProperties(ROOT_PATH, HISTORY_FOLDER, CONFIG, p);

        //- reload the exclude list
        loadLocationToExcludeList(value);
    }

    
    /**
     * Add agent error
     * @param error the error to add
     */
    public void addAgentError(SelfDiagInternalEvent error) {
        internAddAgentErrors(new SelfDiagInternalEvent[] { error });
    }

     /**
     * Add agent errors
     * @param errors the errors to add
     */
    public void addAgentErrors(SelfDiagInternalEvent[] errors) {
        internAddAgentErrors(errors);
    }
    
    /**
     * Add agent errors
     * @param errors the errors to add
     */
    private void internAddAgentErrors(SelfDiagInternalEvent[] errors) {
        // errors and each element must be non-null. Accepted events are only buffered here; they
        // reach the repository on the next DBStore cycle.
        for(int x = 0; x < errors.length; x++) {
            //- retrieve the error
            SelfDiagInternalEvent event = errors[x];
            //- only events with an agent ID are kept
            if(event.agentID != null && 
               event.agentID.length() > 0) {
                //- we have agent id
                boolean add = true;
                //- check if list contains the same agent name
                //- if the size of excluded list <= 0, so no any exluded agents
                ArrayList agentExcluded = mm_agentExcludedOfLogs;
                if(agentExcluded.size() > 0) {
                    //- iterate and try to match
                    for(int i=0; i < agentExcluded.size();i++) {
                        Object oRegex = agentExcluded.get(i);
                        // A compiled pattern must match the whole agent ID, case-insensitively. A
                        // string entry, kept when the regex failed to compile, is a case-sensitive
                        // substring test on the untrimmed token.
                        if(oRegex instanceof Pattern) {
                            //- try to match the agent name
                            Matcher m = ((Pattern)oRegex).matcher(event.agentID);
                            boolean b = m.matches();
                            if(b) {
                                //- trace matched
                                if(SMDLogger.canLog(100)) {
                                    SMDLogger.debug("[SMDAgentMonitoringError] the log entry was skipped because the agent name : " + event.agentID + " is excluded.");
                                }
                                //- since matched set value
                                add = false;
                                //- we have matched so we exit
                                break;
                            }
                        }
                        else {
                            //- entry is string so we simple check for contains
                            String key = (String)oRegex;
                            if(event.agentID != null && 
                               event.agentID.indexOf(key) != -1) {
                                //- trace matched
                                if(SMDLogger.canLog(100)) {
                                    SMDLogger.debug("[SMDAgentMonitoringError] the log entry was skipped because the agent name : " + event.agentID + " is excluded.");
                                }
                                //- since matched set value
                                add = false;
                                //- we have matched so we exit
                                break;
                            }
                        } 
                    }
                }
                //- check if list contains the same location name
                //- if the size of excluded list <= 0, so no any exluded locations
                ArrayList locationExcluded = mm_locationExcludedOfLogs;
                for(int i=0; i < locationExcluded.size();i++) {
                    Object oRegex = locationExcluded.get(i);
                    if(oRegex instanceof Pattern) {
                        //- no location, nothing to match
                        if(event.logRecordLocation == null) {
                            continue;
                        }
                        //- try to match the log record location
                        Matcher m = ((Pattern)oRegex).matcher(event.logRecordLocation);
                        boolean b = m.matches();
                        if(b) {
                            //- trace matched
                            if(SMDLogger.canLog(100)) {
                                SMDLogger.debug("[SMDAgentMonitoringError] the log entry was skipped because the location name : " + event.logRecordLocation + " is excluded.");
                            }
                            //- since matched set value
                            add = false;
                            //- we have matched so we exit
                            break;
                        }
                    }
                    else {
                        //- entry is string so we simple check for contains
                        String key = (String)oRegex;
                        if(event.logRecordLocation != null && 
                           event.logRecordLocation.indexOf(key) != -1) {
                            //- trace matched
                            if(SMDLogger.canLog(100)) {
                                SMDLogger.debug("[SMDAgentMonitoringError] the log entry was skipped because the location name : " + event.logRecordLocation + " is excluded.");
                            }
                            //- since matched set value
                            add = false;
                            //- we have matched so we exit
                            break;
                        }
                    }
                }
                if(add) {
                    mm_events.add(event);
                }
            }
        }
    }
    
    /**
     * The database size
     * @return the size of database
     */
    public long getDatabaseSize() {
        return mm_databasesize;
    }
    
    /**
     * Returns the history of agents errors
     * @return array of stored errors
     * @throws SMDException 
     */
    public SelfDiagInternalEvent[] getHistory() throws SMDException {
        InputStream inp = SMDRepository.getInstance().getConfigFileAsStreamFromAbsolutePath(SMDAgentMonitoringErrorsManager.RELATIVE_ROOT_PATH, SMDAgentMonitoringErrorsManager.CONTENT);
        // No stored content gives an empty array, not an exception. Any failure while reading is
        // rethrown as SMDException.
        if(inp == null) {
            return new SelfDiagInternalEvent[0];
        }
        SelfDiagInternalEvent[] list = new SelfDiagInternalEvent[0];
        ObjectInputStream oinp = null;
        ArrayList arraylist = null;
        try {
            oinp = new ObjectInputStream(inp);
            // Records oinp's underlying stream's available() after the serialization header has
            // been read. getDatabaseSize() returns this value.
            mm_databasesize = inp.available();
            //- desialise the object
            arraylist = (ArrayList)oinp.readObject();
            list = (SelfDiagInternalEvent[])arraylist.toArray(list);

        }
        catch (Exception e) {
            if (SMDLogger.canLog(100) ) {
                SMDLogger.debug("Cannot deserialize the object SMDAgentMonitoringError since repository", e);
            }
            throw new SMDException("Cannot desrialize the object SMDAgentMonitoringError since repository", e);
        }
        finally {
            if(arraylist != null) {
                // Clearing the deserialized list does not affect the result, because toArray has
                // already copied the references into list.
                arraylist.clear();
            }
            arraylist = null;
            try {
                if(oinp != null) {
                    oinp.close();
                }
                inp.close();
                inp = null;
                oinp = null;
            }
            catch(IOException e) {
                if (SMDLogger.canLog(100)) {
                    SMDLogger.debug("Cannot  close the configuration connection of SMD connection logs",e);
                }
            }
        }
        return list;
    }
    
    /**
     * Deletes the stored history of agents errors
     * @return the result of the deletion
     * @throws SMDException 
     */
    public boolean clearHistory() throws SMDException {
        boolean res =  SMDRepository.getInstance().deleteConfigFile(SMDAgentMonitoringErrorsManager.RELATIVE_ROOT_PATH, SMDAgentMonitoringErrorsManager.CONTENT);
        // The size is reset to 0 whether or not the delete reported success.
        mm_databasesize = 0;
        return res;
    }
    
    private void destroy() {
        if(mm_events != null) {
            // Events still buffered and not yet pumped are discarded here.
            mm_events.clear();
        }
        mm_events = null;
        //- destroy the storage
        mm_storage = null;
        //shut down the executor
        StopWatchExecutor executor = 
                ExecutionManager.get("SMDServer-History-jobs").getExecutor(JOB_KEY);
           if(executor != null) {
            executor.destroy();
            ExecutionManager.get("SMDServer-History-jobs").removeExecutor(executor);
            executor.destroy();
            executor = null;
           }
    }
    
    public String getID() {
        // Class name plus hashCode. A new instance created after shutdown gets a different ID.
        return new StringBuffer().append(SMDAgentMonitoringErrorsManager.class.getName()).append(" ").append(this.hashCode()).toString();
    }
    
    Vector getEvents() {
        return mm_events;
    }
    
    /**
     * Runner of manager
     * @see com.sap.smd.server.exec.IRunner 
     */
    class DBStore implements IRunner {
        /**
         * Runs on the History-jobs executor. It moves the buffered events into the stored list,
         * keeps only the newest mm_maxLogSize records, and writes the list back as one serialized
         * ArrayList.
         */
        public void run() throws Throwable {
            Vector events = getEvents();
            //- calculating the average and keeping of events per cycle
            //- means statistics; such as average per cycle, max over all time, etc
            if(mm_averageErrorByCyle == -1)
                mm_averageErrorByCyle = events.size();
            else
                mm_averageErrorByCyle = ((mm_averageErrorByCyle + events.size())/2);
            //- just pump data out of buffer
            if(events.size() == 0)
                return;
            // The lock is the Vector's own monitor, which its synchronized add() also uses. Events
            // arriving during the pump wait until it ends, so the final clear() cannot drop an
            // event added between copy and clear.
            synchronized(events) {
                //- stores the eventes priviously into vertor, so we are not interefered with 
                ArrayList arraylist = null;
                try {
                    //- 1. first we take the lock and retrieve the configuration
                    LockingManager.lock(LOCK_NAME, LockingMode.EXCLUSIVE_NON_CUMULATIVE, 10 * 1000);
                    InputStream inp = 
                        SMDRepository.getInstance().getConfigFileAsStreamFromAbsolutePath(SMDAgentMonitoringErrorsManager.RELATIVE_ROOT_PATH,SMDAgentMonitoringErrorsManager.CONTENT);
                    //- stream deserialisation
                    ObjectInputStream oinp = null;
                    try {
                        if(inp == null) {
                            //- no any events stored
                            arraylist = new ArrayList();
                        }
                        else {
                            try {
                                oinp = new ObjectInputStream(inp);
                                //- 256MB is maximum otherwise we reset at all whole storage
                                if(oinp.available() > 256000 * 1000) {
                                    //- clear the events which where storaged
                                    events.clear();
                                    //- reset to whole storage
                                    SMDLogger.error("SMD Connection logs storage is full, automatic cleanup done.");
                                    arraylist = new ArrayList();
                                }
                                else {
                                    arraylist = (ArrayList)oinp.readObject();
                                }
                            }
                            catch(Exception e) {
                                if (SMDLogger.canLog(100)) {
                                    SMDLogger.debug("Cannot deserialize the object SMDAgentMonitoringError since repository",e);
                                }
                                //- unreadable storage, start with a new list
                                arraylist = new ArrayList();
                            }
                        }
                    }
                    finally {
                        try {
                            if(oinp != null) {
                                oinp.close();
                                oinp = null;
                            }
                            if(inp != null) {
                                inp.close();
                                inp = null;
                            }
                        }
                        catch(IOException e) {
                            if (SMDLogger.canLog(100)) {
                                SMDLogger.debug("Cannot deserialize the object SMDAgentMonitoringError since repository",e);
                            }
                        }
                    }
                    //- put new values into list
                    for (int x = 0; x < events.size(); x++) {
                        SelfDiagInternalEvent event = (SelfDiagInternalEvent)events.get(x);
                        arraylist.add(event);
                    }
                    // Sorting through the wrapper sorts the backing arraylist in place. subList
                    // below therefore reads the sorted order.
                    List list = Collections.synchronizedList(arraylist);
                    //- descending sorting, newer first
                    Collections.sort(
                        list, 
                        new Comparator() {
                            // Orders by logRecordTS descending. Equal timestamps compare as 0, and
                            // Collections.sort is stable, so their relative order is kept.
                            public int compare(Object o1, Object o2) {
                                SelfDiagInternalEvent ev1 = 
                                    (SelfDiagInternalEvent)o1;
                                SelfDiagInternalEvent ev2 = 
                                    (SelfDiagInternalEvent)o2;
                                if(ev1.logRecordTS > ev2.logRecordTS) {
                                    return (-1);
                                }
                                else if(ev1.logRecordTS < ev2.logRecordTS) {
                                    return (1);
                                }
                                else 
                                    return (0);
                            }
                        });
                    //- if size is to be greater than number of records for keeping then set the size
                    //- remove all above max records
                    if(arraylist.size() > mm_maxLogSize) {
                        arraylist = new ArrayList(list.subList(0, mm_maxLogSize));
                    }
                    //- 3. stores the collection as object
                    ByteArrayOutputStream bstream = new ByteArrayOutputStream();
                    ObjectOutputStream oout = null;
                    try {
                        //- serialize 
                        oout = new ObjectOutputStream(bstream);
                        //- write the array list containing the errors
                        oout.writeObject(arraylist);
                        //- store it
                        SMDRepository.getInstance().storeConfigurationWithAbsolutePath(SMDAgentMonitoringErrorsManager.RELATIVE_ROOT_PATH,
                                                              SMDAgentMonitoringErrorsManager.CONTENT,
                                                              new ByteArrayInputStream(bstream.toByteArray()));
                        //- set the time stamp
                        mm_lastUpdate = System.currentTimeMillis();
                        // The buffer is cleared only after the store succeeds. If serialization or
                        // the store throws, the events stay buffered and are retried on the next
                        // cycle.
                        events.clear();
                    }
                    catch(Exception e) {
                        if (SMDLogger.canLog(100)) {
                            SMDLogger.debug("Cannot serialize the object SMDAgentMonitoringError into repository",e);
                        }
                    }
                    finally {
                        try {
                            if(oout != null) oout.close();
                            oout = null;
                        }
                        catch(IOException e) {
                            if (SMDLogger.canLog(100)) {
                                 SMDLogger.debug("Cannot serialize the object SMDAgentMonitoringError into repository",e);}
                        }
                    }
                }
                catch (LockingException e) {
                    if(SMDLogger.canLog(400)) {
                        SMDLogger.warning("Cannot get the lock " + LOCK_NAME + ", so update of agent connection logs is postponed");
                    }
                    else {
                        if (SMDLogger.canLog(100)) {
                            SMDLogger.debug("Cannot get the lock " + LOCK_NAME + ", so update of agent connection logs is postponed",e);
                        }
                    }
                }
                finally {
                    // This runs on every exit path: store success, store failure and lock failure.
                    // The unlock is attempted each time.
                    if(arraylist != null) {
                        arraylist.clear();
                    }
                    arraylist = null;
                    try {
                        LockingManager.unlock(LOCK_NAME, LockingMode.EXCLUSIVE_NON_CUMULATIVE);
                    }
                    catch (UnlockingException e) {
                        SMDLogger.exception("Cannot remove the lock " + LOCK_NAME + ".",e);
                    }
                }
            }
        }
    }
}
