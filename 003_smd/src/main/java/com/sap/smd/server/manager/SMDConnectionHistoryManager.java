package com.sap.smd.server.manager;

import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.cluster.event.ClusterEventListener;
import com.sap.engine.frame.core.configuration.Configuration;
import com.sap.engine.frame.core.configuration.ConfigurationException;
import com.sap.engine.frame.core.configuration.ConfigurationHandler;
import com.sap.smd.SMDManager;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.event.AgentConnectionErrorContext;
import com.sap.smd.api.event.ISMDAgentListener;
import com.sap.smd.cluster.locking.LockingManager;
import com.sap.smd.cluster.locking.exception.LockingException;
import com.sap.smd.cluster.locking.exception.UnlockingException;
import com.sap.smd.cluster.locking.type.LockingMode;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.IExecutionManager;
import com.sap.smd.server.exec.IRunner;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.util.SecurityUtil;
import com.sap.smd.server.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SMDConnectionHistoryManager implements ISMDAgentListener, ClusterEventListener {

  /**
   * This is set only by getHistory() and clearHistory().
   */
  private long mm_databasesize;

  // lock for storage
  public static final String LOCK_NAME = "SMDServer-connections-logs";

  private static final String JOB_KEY = "DBConnectionStorageJob";

  private DBStore mm_storage = null;

  private static final String HISTORY_SIZE_KEY = "history.size";

  private static final String AGENTS_EXCLUDE_LIST = "agent.excluded.list";

  private static final int DEFAULT_HISTORY_SIZE = 250;

  // content info
  private static final String CONFIG = "configuration";

  private static final String CONTENT = "log";

  private static final String HISTORY_FOLDER = "connections_history";

  private static final String ROOT_PATH = SMDRepository.CONFIG_ROOT_PATH + '/' + "com.sap.smd.server";

  /**
   * Properties are read through this absolute path and written through ROOT_PATH with
   * HISTORY_FOLDER. Both name the same node.
   */
  static final String FULL_HISTORY_PATH = ROOT_PATH + '/' + HISTORY_FOLDER;

  /**
   * The stored history content is addressed by this path relative to the repository root.
   */
  private static final String RELATIVE_ROOT_PATH = "com.sap.smd.server/" + HISTORY_FOLDER;

  // singleton
  private static SMDConnectionHistoryManager mm_instance = null;

  // list of connection events
  private Vector mm_events = null;

  /**
   * The store job reads this without synchronization, so a new limit takes effect on a later run.
   */
  int mm_maxLogSize = DEFAULT_HISTORY_SIZE;

  private boolean mm_logLevelInfoEnable = false;

  private boolean mm_logLevelWarnEnable = false;

  private boolean mm_logLevelErrEnable = false;

  // list of exclusing patterns
  private ArrayList mm_agentExcludedOfLogs = null;

  // object stream sizer
  SizerOutputStream mm_bufferSizeOf = null;

  ObjectOutputStream mm_objSizer = null;

  /**
   * Constructor
   * 
   * @throws SMDException
   */
  private SMDConnectionHistoryManager() throws SMDException {

    // create the LOB structure
    createDBStructure();

    // load the size of history to keep
    mm_maxLogSize = getKeepHistorySize();

    // initialize the events synch list
    mm_events = new Vector(50);

    mm_logLevelInfoEnable = isEnableLogLevel(0);
    mm_logLevelWarnEnable = isEnableLogLevel(1);
    mm_logLevelErrEnable = isEnableLogLevel(2);

    // load the list of exclude agents of history
    String list = getExcludingAgentNames();
    loadAgentExcludeList(list);

    // initialize and start the worker to store the connections logs.
    mm_storage = new DBStore();
    StopWatchExecutor worker = new StopWatchExecutor(JOB_KEY);

    worker.setMethodRunner(mm_storage);
    // The store job drains the queue filled by addLogEntry. Without it, the queue stops accepting
    // entries after 300.
    IExecutionManager executor = ExecutionManager.get("SMDServer-History-jobs");
    executor.getPool().setMinimumPoolSize(2);
    executor.getPool().setMinimumPoolSize(3);
    executor.scheduleExecution(worker, 60000L, 20000L, false);

    // object stream sizer
    mm_bufferSizeOf = new SizerOutputStream(64000);
    try {
      // Creating the stream writes its header into the sizer. That count is cleared by the first
      // reset in addLogEntry.
      mm_objSizer = new ObjectOutputStream(mm_bufferSizeOf);
    } catch (IOException e) {
      throw new SMDException(e);
    }

  }

  /**
   * compile the strings describe the filters into regex patterns.
   * 
   * @param list
   */
  private void loadAgentExcludeList(String list) {
    mm_agentExcludedOfLogs = new ArrayList();
    if (list != null) {
      String[] tokens = StringUtils.tokenize(list, ',');
      for (int mm_i = 0; mm_i < tokens.length; mm_i++) {
        try {
          // An invalid regex is not discarded. It is kept as its raw string and used as a
          // substring match in addLogEntry.
          Pattern pattern = Pattern.compile(tokens[mm_i], Pattern.CASE_INSENSITIVE);
          mm_agentExcludedOfLogs.add(pattern);
        } catch (PatternSyntaxException e) {
          SMDLogger.debug("[SMDconnectionHistory] cannot compile the regex '" + tokens[mm_i] + "'.", e);
          mm_agentExcludedOfLogs.add(tokens[mm_i]);
        }
      }
    }
  }

  /**
   * Create the database structure to use.
   * 
   * @throws SMDException
   */
  private void createDBStructure() throws SMDException {

    Configuration configuration = null;

    try {
      ConfigurationHandler cfgHandler = SMDRepository.getConfigurationHandler();

      configuration = SMDRepository.getRootConfiguration(SMDRepository.CONFIG_ROOT_PATH, cfgHandler, true);
      Configuration currentConfiguration = configuration;

      StringTokenizer st = new StringTokenizer(RELATIVE_ROOT_PATH, "/");

      // Each path segment is opened or created in turn, and the handler is committed after each
      // creation so the new node exists before its child is added.
      while (st.hasMoreTokens()) {
        String element = st.nextToken().trim();
        if (element.length() > 0) {

          if (currentConfiguration.existsSubConfiguration(element)) {
            currentConfiguration = currentConfiguration.getSubConfiguration(element);
          } else {
            currentConfiguration = currentConfiguration.createSubConfiguration(element);
            cfgHandler.commit();
          }
        }
      }
    } catch (ConfigurationException e) {
      throw new SMDException("Failed to create path: " + RELATIVE_ROOT_PATH, e);
    } finally {
      try {
        if (configuration != null) {
          configuration.close();
        }
      } catch (ConfigurationException e1) {
        SMDLogger.exception("Error occured.", e1);
      }
    }

    // check the version of the DB model.
    Properties p = SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
    if (p == null) {
      p = new Properties();
    }
    int format_version = -1;

    // SMD Db format version.
    String key = "DBContentVersion";

    String value = "-1";

    // remove old version of db to recreate it.
    value = p.getProperty(key, "-1");
    format_version = Integer.parseInt(value);

    // Any stored format other than 2, including a missing value read as -1, deletes the stored
    // history before the version is written. A non-numeric value makes parseInt throw
    // NumberFormatException.
    if (format_version != 2) {

      // delete the current DB content and recreate the new version.
      clearHistory();

      p.setProperty("DBContentVersion", "2");

      SMDRepository.getInstance().storeConfigAsProperties(ROOT_PATH, HISTORY_FOLDER, CONFIG, p);
    }

  }

  /**
   * get the unique instance
   * 
   * @return the history manager
   */
  public synchronized static SMDConnectionHistoryManager getInstance() {
    if (mm_instance == null) {
      try {
        mm_instance = new SMDConnectionHistoryManager();
      } catch (SMDException e) {
        SMDLogger.exception("Cannot create the instance of SMDConnectionHistoryManager", e);
        throw new IllegalStateException("Cannot instantiate the class SMDConnectionHistoryManager, check the log.");

      }
    }
    return mm_instance;
  }

  /**
   * destroy the history manager.
   */
  public synchronized static void shutdown() {
    if (mm_instance != null) {
      // This takes the instance lock so that an addLogEntry call already running finishes before
      // the queue and sizer are set to null.
      synchronized (mm_instance) {
        mm_instance.destroy();
        mm_instance = null;
      }
    }

  }

  /**
   * Set the property : history.size so the maximum entries kept by the history.
   * 
   * @throws SMDException
   */
  public synchronized void setKeepHistorySize(int numberOfLines) throws SMDException {

    Properties p = SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
    if (p == null) {
      p = new Properties();
    }

    p.setProperty(HISTORY_SIZE_KEY, String.valueOf(numberOfLines));

    SMDRepository.getInstance().storeConfigAsProperties(ROOT_PATH, HISTORY_FOLDER, CONFIG, p);

    // The cache is updated only after the value is stored, so a failed store leaves the limit in
    // use unchanged.
    mm_maxLogSize = numberOfLines;
  }

  /**
   * Get the value of the property : history.size. If not found default value is returned.
   * 
   * @throws SMDException
   */
  public int getKeepHistorySize() throws SMDException {

    Properties p = SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
    if (p == null) {
      return DEFAULT_HISTORY_SIZE;
    }
    String size = p.getProperty(HISTORY_SIZE_KEY);
    if (size == null) {
      return DEFAULT_HISTORY_SIZE;
    }
    // A non-numeric stored value makes this throw NumberFormatException instead of falling back to
    // the default.
    return Integer.parseInt(size);
  }

  /**
   * Get the list of the all names of agents for which history entries will never done. This used to filter the entries
   * to be forwarder to the caller and for entries stored, for exemple, avoid huge of agent ping logs.
   * 
   * @throws SMDException
   */
  public String getExcludingAgentNames() throws SMDException {
    Properties p = SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
    if (p == null) {
      return null;
    }

    String list = p.getProperty(AGENTS_EXCLUDE_LIST);

    // handover of names are comma separated ( optional reg-exp can be specified to match with multiple agents).
    if (list != null) {
      return list;
    }
    return null;
  }

  /**
   * Set the list of the all names of agents for which history entries will never done. This used to filter the entries
   * to be forwarder to the caller and for entries stored, for exemple, avoid huge of agent ping logs.
   * 
   * @param value
   * @throws SMDException
   */
  public synchronized void setExcludingAgentNames(String value) throws SMDException {

    Properties p = SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
    if (p == null) {
      p = new Properties();
    }

    // handover of names are comma separated ( optional reg-exp can be specified to match with multiple agents).
    p.setProperty(AGENTS_EXCLUDE_LIST, value);

    SMDRepository.getInstance().storeConfigAsProperties(ROOT_PATH, HISTORY_FOLDER, CONFIG, p);

    // The in-memory filter is replaced only after the list is stored, and from the same string.
    loadAgentExcludeList(value);
  }

  /**
   * Add of log of information level for an agent identifier. If agent is member of exclude list, no logs are done
   * 
   * @param agentName
   * @param message
   */
  public void addLogInfoEntry(String agentName, String message) {
    addLogEntry(agentName, 0, message);
  }

  /**
   * Add of log of warning level for an agent identifier. If agent is member of exclude list, no logs are done
   * 
   * @param agentName
   * @param message
   */
  public void addLogWarningEntry(String agentName, String message) {
    addLogEntry(agentName, 1, message);
  }

  /**
   * Add of log of error level for an agent identifier. If agent is member of exclude list, no logs are done
   * 
   * @param agentName
   * @param message
   */
  public void addLogErrorEntry(String agentName, String message) {
    // This goes through the four-argument overload with a null trace, so the error type is
    // recorded as -1.
    addLogEntry(agentName, 2, message, null);
  }

  /**
   * Add of log of error level with a stack strace for an agent identifier. If agent is member of exclude list, no logs
   * are done.
   * 
   * @param agentName
   * @param message
   * @param e
   * @param errorType
   */
  public void addLogErrorEntry(String agentName, String message, Throwable e, int errorType) {
    addLogEntry(agentName, 2, message, e, errorType);
  }

  /**
   * Add a new entry.
   * 
   * @param level
   * @param message
   */
  public void addLogEntry(String agentName, int level, String message) {
    addLogEntry(System.currentTimeMillis(), SecurityUtil.getCurrentUser(), agentName, level, message, null, -1);
  }

  /**
   * Add a new entry.
   * 
   * @param level
   * @param message
   * @param stackTrace
   */
  public void addLogEntry(String agentName, int level, String message, Throwable stackTrace) {
    addLogEntry(System.currentTimeMillis(), SecurityUtil.getCurrentUser(), agentName, level, message, stackTrace, -1);
  }

  /**
   * Add a new entry.
   * 
   * @param level
   * @param message
   * @param stackTrace
   */
  public void addLogEntry(String agentName, int level, String message, Throwable stackTrace, int errorType) {
    addLogEntry(System.currentTimeMillis(), SecurityUtil.getCurrentUser(), agentName, level, message, stackTrace,
        errorType);
  }

  /**
   * Add a new entry.
   * 
   * @param level
   * @param message
   * @param stackTrace
   */
  public void addLogEntry(ISMDAgentHandle handle, int level, String message, Throwable stackTrace) {
    try {
      // The server name is preferred, and the canonical host name is used only when no server name
      // is set.
      String agentName = handle.getServerName();
      if (agentName == null) {
        agentName = handle.getCanonicalHostName();
      }
      addLogEntry(System.currentTimeMillis(), SecurityUtil.getCurrentUser(), agentName, level, message, stackTrace,
          -1);
    } catch (RemoteException e) {
      SMDLogger.exception("Cannot write connection log for a diagnostics agent.", e);
    }

  }

  /**
   * Add of log of information level for an agent handle. If agent is member of exclude list, no logs are done
   * 
   * @param handle
   * @param message
   */
  public void addLogInfoEntry(ISMDAgentHandle handle, String message) {
    addLogEntry(handle, 0, message, null);
  }

  /**
   * Add of log of warning level for an agent handle. If agent is member of exclude list, no logs are done
   * 
   * @param handle
   * @param message
   */
  public void addLogWarningEntry(ISMDAgentHandle handle, String message) {
    addLogEntry(handle, 1, message, null);
  }

  /**
   * Add of log of error level for an agent handle. If agent is member of exclude list, no logs are done
   * 
   * @param handle
   * @param message
   */
  public void addLogErrorEntry(ISMDAgentHandle handle, String message) {
    addLogEntry(handle, 2, message, null);
  }

  /**
   * Add of log of error level with a stack strace for an agent handle. If agent is member of exclude list, no logs
   * are done.
   * 
   * @param handle
   * @param message
   * @param e
   */
  public void addLogErrorEntry(ISMDAgentHandle handle, String message, Throwable e) {
    addLogEntry(handle, 2, message, e);
  }

  /**
   * Add a new entry.
   * 
   * @param level
   * @param message
   * @param stackTrace
   */
  public synchronized void addLogEntry(long timestamp, String threadUser, String agentName, int level, String message,
      Throwable stackTrace, int errorType) {

    // limit the over flow.
    int size = mm_events.size();
    // Above 300 pending entries, new ones are dropped until the store job empties the queue
    // through takeEvents().
    if (size > 300) {
      // log a warning.
      if (SMDLogger.canLog(400)) {
        SMDLogger
            .warning("[SMDconnectionHistory] the log entry was skipped because the buffer is currently full until the next store sequence.");
      }
      return;
    }

    // check the size of an exception, and discard otherwise.
    try {
      // The stack trace is serialized into a counting stream that keeps no bytes and throws
      // MaximunSizeExceeded once more than 64000 bytes have been written. That exception is
      // unchecked, so it comes out of writeObject directly and the whole entry is dropped. A plain
      // IOException is only logged and the entry is still kept. A null trace writes only a null
      // marker.
      mm_objSizer.writeObject(stackTrace);

    } catch (SizerOutputStream.MaximunSizeExceeded e) {
      if (SMDLogger.canLog(100)) {
        SMDLogger.debug("[SMDconnectionHistory] the log entry was skipped because the stacktrace is too big ", e);
      }
      return;
    } catch (IOException e) {
      if (SMDLogger.canLog(400)) {
        SMDLogger.exception("[SMDconnectionHistory] the log entry was skipped because the stacktrace is too big ", e);
      }
    } finally {
      try {
        // Both resets are needed before the next call. Resetting the object stream clears its
        // table of already written objects, so a repeated Throwable is measured in full rather
        // than as a short back-reference. Resetting the sizer sets the byte count to zero so sizes
        // do not add up across entries.
        mm_objSizer.reset();
      } catch (IOException e) {
        SMDLogger.debug("[SMDconnectionHistory] cannot reset the object output stream ", e);
      }
      mm_bufferSizeOf.reset();
    }

    // check if the agent is part of the exclude list.
    if ( (agentName != null) && (agentName.length() > 0)) {

      for (int i = 0; i < mm_agentExcludedOfLogs.size(); i++) {
        Object o = mm_agentExcludedOfLogs.get(i);
        // Entries that compiled are matched case-insensitively against the whole agent name.
        // Tokens that failed to compile are kept as plain strings and match, case-sensitively,
        // anywhere in the name.
        if (o instanceof Pattern) {
          Pattern pattern = (Pattern) o;
          Matcher m = pattern.matcher(agentName);
          boolean b = m.matches();
          if (b) {
            if (SMDLogger.canLog(100)) {
              SMDLogger.debug("[SMDconnectionHistory] the log entry was skipped because the agent name : " + agentName
                  + " is exclude.");
            }
            return;
          }

        } else {
          String key = (String) o;
          if (agentName.indexOf(key) != -1) {
            if (SMDLogger.canLog(100)) {
              SMDLogger.debug("[SMDconnectionHistory] the log entry was skipped because the agent name : " + agentName
                  + " is exclude.");
            }
            return;
          }
        }
      }

    }

    // take account of the log level restriction.
    if (level == 0 && mm_logLevelInfoEnable == false) {
      return;
    } else if (level == 1 && mm_logLevelWarnEnable == false) {
      return;
    } else if (level == 2 && mm_logLevelErrEnable == false) {
      return;
    }

    SMDConnectionHistory logEntry = new SMDConnectionHistory(timestamp, threadUser, agentName, SMDManager.getInstance()
        .getJ2eeCurrentServerNodeID(), level, message, stackTrace, errorType);

    mm_events.add(logEntry);
  }

  /**
   * Used to get the storage size of the DB entry.
   * 
   * @return
   */
  public long getDatabaseSize() {
    return mm_databasesize;
  }

  /**
   * Get the stored history.
   * 
   * @return list of entries.
   * @throws SMDException
   */
  public SMDConnectionHistory[] getHistory() throws SMDException {

    InputStream inp = SMDRepository.getInstance().getConfigFileAsStreamFromAbsolutePath(RELATIVE_ROOT_PATH, CONTENT);

    // no history yet.
    if (inp == null) {
      // With no stored content an empty array is returned and the cached database size is left
      // unchanged.
      return new SMDConnectionHistory[] {};
    }

    SMDConnectionHistory[] list = new SMDConnectionHistory[] {};
    ObjectInputStream oinp = null;
    ArrayList arraylist = null;

    try {
      oinp = new ObjectInputStream(inp);

      // get the database size.
      mm_databasesize = inp.available();

      arraylist = (ArrayList) oinp.readObject();
      list = (SMDConnectionHistory[]) arraylist.toArray(list);
    } catch (Exception e) {
      if (SMDLogger.canLog(100)) {
        SMDLogger.debug("Cannot deserialize the object SMDConnectionHistory since repository", e);
      }
      // Any read or cast failure, including a stored object that is not an ArrayList, is reported
      // as SMDException.
      throw new SMDException("Cannot desrialize the object SMDConnectionHistory since repository", e);
    } finally {

      if (arraylist != null) {
        arraylist.clear();
      }
      arraylist = null;

      try {
        if (oinp != null) {
          oinp.close();
        }
        if (inp != null) {
          inp.close();
        }
        inp = null;
        oinp = null;
      } catch (IOException e1) {
        if (SMDLogger.canLog(100)) {
          SMDLogger.debug("Cannot  close the configuration connection of SMD connection logs", e1);
        }
      }

    }

    return list;
  }

  /**
   * Clear the history.
   * 
   * @return
   * @throws SMDException
   */
  public boolean clearHistory() throws SMDException {

    boolean res = SMDRepository.getInstance().deleteConfigFile(RELATIVE_ROOT_PATH, CONTENT);

    // The cached size is reset even when the delete reports false.
    mm_databasesize = 0;

    return res;
  }

  private void destroy() {
    if (mm_events != null) {
      mm_events.clear();
    }
    mm_events = null;

    // After destroy the instance is unusable, because addLogEntry and takeEvents would read the
    // null queue. shutdown() also drops the singleton so getInstance() builds a new one.
    mm_storage = null;

    // object stream sizer.
    mm_bufferSizeOf = null;
    mm_objSizer = null;

    // destroy the current scheduled job.
    StopWatchExecutor executor = ExecutionManager.get("SMDServer-History-jobs").getExecutor(JOB_KEY);
    if (executor != null) {
      executor.destroy();
      ExecutionManager.get("SMDServer-History-jobs").removeExecutor(executor);
      executor.destroy();
      executor = null;
    }

  }

  public void registerPending(ISMDAgentHandle agent) {

    try {
      addLogEntry(agent.getCanonicalHostName(), 0, "The Diagnostics agent '"
          + agent.getCanonicalHostName() + "' is pending the registration.");
    } catch (RemoteException e) {
      SMDLogger.exception("Cannot write connection log for a diagnostics agent.", e);
    }
  }

  public void register(ISMDAgentHandle agent) {

    try {
      addLogEntry(agent.getCanonicalHostName(), 0, "The Diagnostics agent '"
          + agent.getCanonicalHostName() + "' is connected and ready.");
    } catch (RemoteException e) {
      SMDLogger.exception("Cannot write connection log for a diagnostics agent.", e);
    }
  }

  public void unregister(AgentConnectionErrorContext infos) {
    int level = 2;
    String message = "";
    switch (infos.getCause()) {
      // Each cause code maps to a fixed message and level. Unknown codes fall to the default at
      // level 2.
      case 100:
        message = "Server ping agent '" + infos.getAgentIdentifiant() + "' failed ( timeout error).";
        level = 2;
        break;
      case 101:
        message = "Agent '" + infos.getAgentIdentifiant() + "' has been restarted by an action on server.";
        level = 0;
        break;
      case 102:
        message = "Agent '" + infos.getAgentIdentifiant()
            + "' has been restarted to use the certificate authentication method.";
        level = 0;
        break;
      case 103:
        message = "Agent stubs '" + infos.getAgentIdentifiant() + "' are not connected ( connection lost).";
        level = 2;
        break;
      case 104:

        // retrieve info messages.
        String key = null;
        // The first debug info, when present, is the JNDI key named in the message.
        if (infos.getDebugInfos().size() > 0) {
          key = (String) infos.getDebugInfos().get(0);
        }

        if (key != null) {
          message = "Registered agent '" + infos.getAgentIdentifiant()
              + "'  has not been found in JNDI context with the key '" + key + "' .";

        } else {
          message = "Agent '" + infos.getAgentIdentifiant() + "' has not been found in JNDI context.";
        }
        level = 1;
        break;

      case 105:

        String key2 = "n.a";
        if (infos.getDebugInfos().size() > 0) {
          key2 = (String) infos.getDebugInfos().get(0);
        }

        message = "JNDI key '" + key2 + "' of agent '" + infos.getAgentIdentifiant()
            + "' has been removed (orphan entry).";
        level = 1;
        break;

      case 106:
        message = "Re-register agent '" + infos.getAgentIdentifiant() + "' due to server name assignment.";
        level = 0;
        break;

      case 107:
        message = "Server ping agent '" + infos.getAgentIdentifiant() + "' failed ( call error).";
        level = 2;
        break;

      case 108:
        message = "Agent handle '" + infos.getAgentIdentifiant() + "' is invalid and removed of agent list.";
        level = 0;
        break;

      case 109:

        String jndikey = "n.a";
        if (infos.getDebugInfos().size() > 0) {
          jndikey = (String) infos.getDebugInfos().get(0);
        }

        // Cause 109 expects at least two debug infos, the second being the agent ID. Only a null
        // ID is replaced by "n.a".
        String id = (String) infos.getDebugInfos().get(1);
        if (id == null) {
          id = "n.a";
        }

        message = "Managed Agent " + infos.getAgentIdentifiant() + " found with ID '" + id
            + "' but not existing in JNDI with key '" + jndikey + "'.";
        level = 1;
        break;

      case 200:
        message = "Agent '" + infos.getAgentIdentifiant()
            + "' has been disconnected because it cannot ping the server ( timeout error) .";
        level = 2;
        break;

      case 201:
        message = "Agent '" + infos.getAgentIdentifiant() + "' has been restarted .";
        level = 1;
        break;

      default:
        // default, it is exception.
        message = "Agent '" + infos.getAgentIdentifiant() + "' has been disconnected for unknown reason.";
        level = 2;
    }

    // create entry.
    addLogEntry(infos.getTimestamp(), infos.getThreadUser(), infos.getAgentIdentifiant(), level, message, infos
        .getException(), infos.getCause());

  }

  public String getID() {
    // The class reference is looked up once and cached. The ID combines the class name with this
    // instance's hash code.
    return ((classRef == null) ? (classRef = classForName("com.sap.smd.server.manager.SMDConnectionHistoryManager"))
        : classRef).getName()
        + " " + hashCode();
  }

  /**
   * Enable or disable a log level.
   * 
   * @param level
   * @param enable
   * @throws SMDException
   */
  public void setEnableLogLevel(int level, boolean enable) throws SMDException {

    Properties p = SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
    if (p == null) {
      p = new Properties();
    }

    // Levels other than 0, 1 and 2 are stored but have no cached flag, so they do not affect
    // filtering.
    p.setProperty("enable_loglevel_" + level, String.valueOf(enable));

    SMDRepository.getInstance().storeConfigAsProperties(ROOT_PATH, HISTORY_FOLDER, CONFIG, p);

    // cache.
    if (level == 0) {
      mm_logLevelInfoEnable = enable;
    } else if (level == 1) {
      mm_logLevelWarnEnable = enable;
    } else if (level == 2) {
      mm_logLevelErrEnable = enable;
    }
  }

  /**
   * Test if a log level is activated/deactivated for history.
   * 
   * @param level
   * @throws SMDException
   */
  public boolean isEnableLogLevel(int level) throws SMDException {

    Properties p = SMDRepository.getInstance().getConfigAsProperties(FULL_HISTORY_PATH, CONFIG);
    if (p == null) {
      p = new Properties();
    }

    // A missing key reads as false, so every level is disabled until it is enabled explicitly.
    // Only "true", in any case, enables a level.
    String enable = p.getProperty("enable_loglevel_" + level, "false");

    return Boolean.valueOf(enable).booleanValue();

  }

  /**
   * This is synchronized with addLogEntry, so no entry can be added between the copy and the clear
   * and then lost.
   */
  public synchronized SMDConnectionHistory[] takeEvents() {

    SMDConnectionHistory[] events = (SMDConnectionHistory[]) mm_events.toArray(new SMDConnectionHistory[] {});
    mm_events.clear();
    return events;
  }

  // control of nodes join
  public void elementJoin(ClusterElement element) {

    // write an entry.
    addLogEntry(System.currentTimeMillis(), "n.a.", "n.a.", 0, "Cluster node "
        + element.getClusterId() + " ("
        + (element.getType() == 1 ? "Dispatcher" : "Server") + ") joined the cluster group.",
        null, -1);

  }

  public void elementLoss(ClusterElement element) {
    // write an entry.
    addLogEntry(System.currentTimeMillis(), "n.a.", "n.a.", 2, "Cluster node "
        + element.getClusterId() + " ("
        + (element.getType() == 1 ? "Dispatcher" : "Server") + ") was lost.", null,
        -1);
  }

  public void elementStateChanged(ClusterElement element, byte oldState) {
  }

  /**
   * Appends the pending events to the history stored in the repository.
   */
  class DBStore implements IRunner {

    private static final int MAX_HISTORY_BYTES = 15000000;

    public void run() throws Throwable {

      // Events leave the in-memory queue here, before the lock is taken. If locking fails, they
      // are put back for the next run; if storing fails, they are not.
      SMDConnectionHistory[] events = takeEvents();

      // no operations.
      if (events.length == 0) {
        return;
      }

      // get the current buffer from the DB and prepare the list.
      ArrayList arraylist = null;
      try {

        // get global lock
        LockingManager.lock(LOCK_NAME, LockingMode.EXCLUSIVE_NON_CUMULATIVE, 10000);

        InputStream inp = SMDRepository.getInstance().getConfigFileAsStreamFromAbsolutePath(RELATIVE_ROOT_PATH, CONTENT);
        ObjectInputStream oinp = null;

        try {
          if (inp == null) {
            arraylist = new ArrayList();
          } else {

            // check size of DB before reading, reset it if too big.
            try {
              oinp = new ObjectInputStream(inp);

              // if size of file is larger that the max buffer size, we make a reset of the DB.
              if (inp.available() > MAX_HISTORY_BYTES) {
                SMDLogger.warning("SMD Connection logs storage is full (current size : " + inp.available()
                    + ", automatic cleanup done.");
                arraylist = new ArrayList();
                SMDRepository.getInstance().deleteConfigFile(RELATIVE_ROOT_PATH, CONTENT);

              } else {
                arraylist = (ArrayList) oinp.readObject();
              }

            } catch (Exception e) {
              if (SMDLogger.canLog(100)) {
                SMDLogger.debug("Cannot deserialize the object SMDConnectionHistory since repository", e);
              }
              arraylist = new ArrayList();
            }
          }
        } finally {
          try {
            if (inp != null) {
              inp.close();
              inp = null;
            }
          } catch (IOException e) {
            if (SMDLogger.canLog(100)) {
              SMDLogger.debug("Cannot deserialize the object SMDConnectionHistory since repository", e);
            }
          }

          try {
            if (oinp != null) {
              oinp.reset();
              oinp.close();
              oinp = null;
            }
          } catch (IOException e1) {
            if (SMDLogger.canLog(100)) {
              SMDLogger.debug("Cannot deserialize the object SMDConnectionHistory since repository", e1);
            }
          }

        }

        // if more than size, then reduced the list.
        if (arraylist.size() + events.length > mm_maxLogSize) {
          // The stored list is ordered newest first, so the sublist keeps the newest old entries
          // and drops the oldest. For example, with a limit of 250, 245 stored entries and 10 new
          // events, the first 240 old entries are kept and the total becomes 250.
          arraylist = new ArrayList(arraylist.subList(0, Math.max(0, mm_maxLogSize - events.length)));
        }

        // sort the events, newest first.
        Arrays.sort(events, new Comparator() {
          public int compare(Object o1, Object o2) {
            SMDConnectionHistory ev1 = (SMDConnectionHistory) o1;
            SMDConnectionHistory ev2 = (SMDConnectionHistory) o2;
            if (ev1.getTimestamp() > ev2.getTimestamp()) {
              return -1;
            } else if (ev1.getTimestamp() < ev2.getTimestamp()) {
              return 1;
            } else {
              return 0;
            }
          }
        });

        for (int i = 0; i < events.length; i++) {
          arraylist.add(i, events[i]);
        }

        // store.
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        ObjectOutputStream oout = null;

        try {

          oout = new ObjectOutputStream(bstream);
          oout.writeObject(arraylist);

          // if size of file is larger that the max buffer size, we make a reset of the DB.
          if (bstream.size() > MAX_HISTORY_BYTES) {
            SMDLogger.warning("SMD Connection logs storage is full, automatic cleanup done.");
            SMDRepository.getInstance().deleteConfigFile(RELATIVE_ROOT_PATH, CONTENT);
          } else {
            SMDRepository.getInstance().storeConfigurationWithAbsolutePath(RELATIVE_ROOT_PATH, CONTENT,
                new ByteArrayInputStream(bstream.toByteArray()));
          }

        } catch (Exception e) {
          if (SMDLogger.canLog(100)) {
            SMDLogger.debug("Cannot serialize the object SMDConnectionHistory into repository", e);
          }
        } finally {
          try {
            if (oout != null) {
              oout.reset();
              oout.close();
            }
            oout = null;
          } catch (IOException e1) {
            if (SMDLogger.canLog(100)) {
              SMDLogger.debug("Cannot serialize the object SMDConnectionHistory into repository", e1);
            }
          }
          bstream.close();
          bstream = null;
        }

      } catch (LockingException e) {
        // keep the events for the next run
        if (mm_events != null) {
          mm_events.addAll(Arrays.asList(events));
        }
        if (SMDLogger.canLog(400)) {
          SMDLogger
              .warning("Cannot get the lock "
                  + LOCK_NAME
                  + ", so update of agent connection logs is postponed");
        } else {
          if (SMDLogger.canLog(100)) {
            SMDLogger
                .debug(
                    "Cannot get the lock "
                        + LOCK_NAME
                        + ", so update of agent connection logs is postponed",
                    e);
          }
        }
      } finally {

        if (arraylist != null) {
          arraylist.clear();
        }
        arraylist = null;

        try {
          // This runs even when lock() threw, so unlock is attempted whether or not the lock was
          // obtained.
          LockingManager.unlock(LOCK_NAME, LockingMode.EXCLUSIVE_NON_CUMULATIVE);
        } catch (UnlockingException e) {
          SMDLogger.exception("Cannot remove the lock SMDServer-connections-logs.", e);
        }
      }

    }
  }

  /**
   * Output stream that only counts the written bytes and fails once a maximum is exceeded.
   */
  public class SizerOutputStream extends OutputStream {
    /**
     * The number of bytes written since the last reset.
     */
    protected int count;

    class MaximunSizeExceeded extends RuntimeException {
      private static final long serialVersionUID = 5562713625603251870L;

      public MaximunSizeExceeded(String p_message) {
        super(p_message);
      }
    }

    private int mm_max = 32000;

    /**
     * Constructor.
     * 
     * @param max maximum number of bytes allowed
     */
    public SizerOutputStream(int max) {
      super();
      mm_max = max;
    }

    /**
     * Counts one written byte.
     * 
     * @param b the byte to be written.
     */
    public synchronized void write(int b) {
      count++;
      if (count > mm_max) {
        throw new MaximunSizeExceeded("Object size exeeced the maximun limit authorized");
      }
    }

    /**
     * Counts <code>len</code> bytes from the specified byte array starting at offset <code>off</code>.
     * 
     * @param b the data.
     * @param off the start offset in the data.
     * @param len the number of bytes to write.
     */
    public synchronized void write(byte b[], int off, int len) {
      // These checks match the usual OutputStream contract. The last test catches int overflow of
      // off + len.
      if ( (off < 0) || (off > b.length) || (len < 0) || ( (off + len) > b.length) || ( (off + len) < 0)) {
        throw new IndexOutOfBoundsException();
      } else if (len == 0) {
        return;
      }
      // The bytes are counted before the limit test, so after an exception the count stays above
      // the maximum until reset(). For example, with max 64000, a count of 63990 plus a 20-byte
      // block gives 64010 and throws.
      int newcount = count + len;
      count = newcount;
      if (count > mm_max) {
        throw new MaximunSizeExceeded("Object size exeeced the maximun limit authorized");
      }
    }

    /**
     * Does nothing, no content is kept.
     * 
     * @param out the output stream.
     * @exception IOException if an I/O error occurs.
     */
    public synchronized void writeTo(OutputStream out) throws IOException {
    }

    /**
     * Resets the <code>count</code> field to zero.
     */
    public synchronized void reset() {
      count = 0;
    }

    /**
     * Returns the number of bytes counted.
     */
    public int size() {
      return count;
    }

    /**
     * Resets the <code>count</code> field to zero; the stream can still be used afterwards.
     */
    public void close() throws IOException {
      // Closing only zeroes the count. The stream holds no resource and can be written again.
      count = 0;
    }

  }

  static Class classRef;

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      // A missing class is rethrown as an error, with the lookup failure kept as its cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
