/*
 * Collects agent error events reported through the public add methods into an in-memory buffer,
 * and a scheduled job periodically writes them to a size-capped, newest-first history in the
 * configuration repository. Events whose agent ID or log-record location matches a configured
 * exclusion entry are dropped before buffering. The job drains the buffer, reads the serialized
 * history under a cluster lock, puts the new events in front, trims to the configured size and
 * writes the result back; events are put back into the buffer when locking or writing fails.
 * Settings (history size, exclusion lists, content version) live in a properties entry beside the
 * history.
 */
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
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class SMDAgentMonitoringErrorsManager {
  
  /**
   * Byte count reported by the history stream when getHistory last read it, or 0 after
   * clearHistory; the storage job does not update it.
   */
  private long mm_databasesize;

  /**
   * Cluster-wide lock name held in exclusive mode while the history is read, merged and rewritten,
   * so two nodes never interleave their read-modify-write of the same history.
   */
  public static final String LOCK_NAME = "SMDServer-monerrors-agents";
  
  private static final String JOB_KEY = "DBAgentErrorsStorageJob";

  private DBStore mm_storage = null;
  
  private static final String HISTORY_SIZE_KEY = "history.size";

  private static final String AGENTS_EXCLUDE_LIST = "agent.excluded.list";

  private static final String LOCATION_EXCLUDE_LIST = "location.excluded.list";
  
  private static final int DEFAULT_HISTORY_SIZE = 500;
  
  private static final String CONFIG = "configuration";

  private static final String CONTENT = "errors";

  private static final String HISTORY_FOLDER = "agentErrorsHistory";

  private static final String ROOT_PATH = SMDRepository.CONFIG_ROOT_PATH + "/" + "com.sap.smd.server";

  /**
   * Absolute path used for properties reads; the relative form below is used for the history
   * content and for creating the folder tree under the root configuration.
   */
  static final String FULL_HISTORY_PATH = ROOT_PATH + "/" + HISTORY_FOLDER;

  private static final String RELATIVE_ROOT_PATH = "com.sap.smd.server" + "/" + HISTORY_FOLDER;

  private static SMDAgentMonitoringErrorsManager mm_instance = null;

  /**
   * Pending events not yet persisted; created as a synchronized list because add methods, the
   * storage job and readers run on different threads, and set to null by destroy.
   */
  private List mm_events = null;
  
  /**
   * Upper bound on stored history entries, enforced only when the storage job merges a new batch.
   */
  int mm_maxLogSize = DEFAULT_HISTORY_SIZE;
  
  /**
   * List of agent names that are excluded of the logging.
   */
  private volatile ArrayList mm_agentExcludedOfLogs = null;

  /**
   * List of regex to exclude the application that generate errors from the log
   */
  private volatile ArrayList mm_locationExcludedOfLogs = null;
  
  /**
   * Running average of the number of errors per storage cycle
   */
  private int mm_averageErrorByCyle = -1;
  
  /**
   * Time in milliseconds of the last successful history write, -1 until the first one.
   */
  private long mm_lastUpdate = -1;
  
  public long getLastUpdateTS() {
    return mm_lastUpdate;
  }
  
  public int getAverageErrorByCyle() {
    return mm_averageErrorByCyle;
  }

  public int getMaxLogSize() {
  	return mm_maxLogSize;
  }
  
  // private constructor
  private SMDAgentMonitoringErrorsManager() throws SMDException {

    // The structure and content version are checked first, so an incompatible stored history is
    // deleted before any job can read it.
    createDBStructure();
    
    mm_maxLogSize = getKeepHistorySize();
    
    // The initial capacity of 200 only sizes the backing array; the buffer grows without limit
    // between storage cycles.
    mm_events = Collections.synchronizedList(new ArrayList(200));

    String list = getExcludingAgentNames();
    
    String listlocation = getExcludingLocationNames();
    
    loadAgentExcludeList(list);
    
    loadLocationToExcludeList(listlocation);
    
    // One DBStore runner is registered under JOB_KEY so destroy can later find and remove the same
    // executor.
    mm_storage = new DBStore() ;
    
    StopWatchExecutor worker = new StopWatchExecutor(JOB_KEY);
    worker.setMethodRunner(mm_storage) ;
    
    IExecutionManager executor = ExecutionManager.get("SMDServer-History-jobs") ;
    
  	executor.getPool().setMinimumPoolSize(2);
  	
  	executor.getPool().setMinimumPoolSize(3);
  	
    // Scheduling is the last step, after the buffer and exclusion lists exist, because the job
    // reads both.
    executor.scheduleExecution(worker, 180000L, 30000L, true);
    
  }

  /**
   * Builds a new exclusion list from a comma-separated string: each trimmed token becomes a
   * case-insensitive Pattern that must match the whole location, and a token that fails to compile
   * is kept as its raw, untrimmed String and later used as a case-sensitive substring test. For
   * example "com\.x\..*" excludes "COM.X.Foo", while the invalid "[abc" excludes any location
   * containing "[abc". A null string yields an empty list that excludes nothing.
   */
  private void loadLocationToExcludeList(String list) {
    ArrayList excluded = new ArrayList();
    if(list != null) {
      String[] tokens = StringUtils.tokenize(list, ','); 
      for(int i = 0 ; i < tokens.length ; i++) {
        try {
          Pattern  pattern = Pattern.compile(tokens[i].trim(), Pattern.CASE_INSENSITIVE); 
          excluded.add(pattern);         
        } catch (PatternSyntaxException e) {
          SMDLogger.debug("[SMDAgentMonitoringError] cannot compile the regex '" + tokens[i].trim() +"'.",e);
          // Error trying to compile the regex, just add a simple string
          excluded.add(tokens[i]);
        }
      }
    }
    // The list is fully built before this single volatile assignment, so a concurrent filter sees
    // either the old list or the complete new one.
    mm_locationExcludedOfLogs = excluded;
  }

  /**
   * Same parsing and fallback rules as the location list, applied to agent IDs.
   */
  private void loadAgentExcludeList(String list) {
    ArrayList excluded = new ArrayList();
    if(list != null) {
      String[] tokens = StringUtils.tokenize(list, ','); 
      for(int i = 0 ; i < tokens.length ; i++) {
        try {
          Pattern  pattern = Pattern.compile(tokens[i].trim(), Pattern.CASE_INSENSITIVE); 
          excluded.add(pattern);         
        } catch (PatternSyntaxException e) {
          SMDLogger.debug("[SMDAgentMonitoringError] cannot compile the regex '" + tokens[i].trim() +"'.",e);
          // Error trying to compile the regex, just add a simple string
          excluded.add(tokens[i]);
        }
      }
    }
    mm_agentExcludedOfLogs = excluded;
  }

  /**
   * Makes sure each segment of the relative history path exists below the repository root, then
   * checks the stored content version and wipes the history when it differs from 1.
   */
  private void createDBStructure() throws SMDException {

    Configuration configuration=null;
    try {

      ConfigurationHandler cfgHandler = SMDRepository.getConfigurationHandler(); 
      configuration = SMDRepository.getRootConfiguration( SMDRepository.CONFIG_ROOT_PATH, cfgHandler, true);
      
      Configuration currentConfiguration = configuration;
      StringTokenizer st = new StringTokenizer(RELATIVE_ROOT_PATH, "/");
      while (st.hasMoreTokens()) {
        String element = st.nextToken().trim();
        // Empty segments, such as those produced by doubled slashes, are skipped rather than
        // created.
        if (element.length() > 0) {
          if (currentConfiguration.existsSubConfiguration(element)) {
            currentConfiguration = (Configuration) currentConfiguration.getSubConfiguration(element);
          } else {
            currentConfiguration = (Configuration) currentConfiguration.createSubConfiguration(element);
            // Committing right after each creation makes the new sub-configuration durable before
            // the next level is created beneath it.
            cfgHandler.commit();
          }
        }
      }

    } catch (ConfigurationException e) {
      throw new SMDException("Failed to create path: " + RELATIVE_ROOT_PATH, e);      
    } finally {
      try {
        if (configuration != null) {
          // The root configuration is closed on success and failure alike; a close error is only
          // logged so it cannot hide the original exception.
          configuration.close();
        }
      } catch (ConfigurationException e1) {
        SMDLogger.exception("Error occured.", e1);
      }
    }
    
    Properties p = SMDRepository.getInstance().getConfigAsProperties( FULL_HISTORY_PATH, CONFIG);
    if( p==null){
      p = new Properties();
    }     
    int format_version = -1;
    // With no stored properties the default "-1" applies, so a first start clears any content and
    // records version 1; a non-numeric stored value makes parseInt throw NumberFormatException.
    format_version = Integer.parseInt( p.getProperty( "DBContentVersion", "-1"));
    if( format_version != 1) {
      clearHistory();
      p.setProperty( "DBContentVersion", "1");
      SMDRepository.getInstance().storeConfigAsProperties( ROOT_PATH, HISTORY_FOLDER, CONFIG, p);
    }
            
  } // createDBStructure

  /**
   * SMDAgentMonitoringError instance method.
   * 
   * @return the single instance
   */
  public static synchronized SMDAgentMonitoringErrorsManager getInstance() {
    // A failed construction leaves mm_instance null, so the next call tries to build the manager
    // again.
    if ( mm_instance == null) {
       // Create SMDAgentMonitoringError object
       try {
         mm_instance = new SMDAgentMonitoringErrorsManager();       
       } catch (SMDException e) {
         SMDLogger.exception("Cannot create the instance of SMDAgentMonitoringErrorManager", e);
         throw new IllegalStateException("Cannot instantiate the class SMDAgentMonitoringErrorManager, check the log.");
       }
    } // if
    return mm_instance;
  } // getInstance

  public static synchronized void shutdown() {
    if ( mm_instance != null) {
      // Taking the instance lock as well waits for any running synchronized instance method, such
      // as takeEvents or a setter, to finish before destroy tears the buffer down.
      synchronized(mm_instance) {
        mm_instance.destroy();
        mm_instance = null;        
      }
    }
  }

  /**
   * Persists the new limit, then updates the field; already stored entries above the limit are
   * trimmed only by the next storage cycle that has events to write.
   */
  public synchronized void setKeepHistorySize( int numberOfLines) throws SMDException {
  	Properties p = SMDRepository.getInstance().getConfigAsProperties( FULL_HISTORY_PATH, CONFIG);
    if( p==null){
      p = new Properties();
    }     
    p.setProperty(HISTORY_SIZE_KEY, String.valueOf(numberOfLines));
    SMDRepository.getInstance().storeConfigAsProperties( ROOT_PATH, HISTORY_FOLDER, CONFIG, p);
    mm_maxLogSize = numberOfLines;
  }

  public int getKeepHistorySize() throws SMDException {
  	Properties p = SMDRepository.getInstance().getConfigAsProperties( FULL_HISTORY_PATH, CONFIG);
    if( p==null){
      return DEFAULT_HISTORY_SIZE;
    }
    String size = p.getProperty(HISTORY_SIZE_KEY);
    if ( size == null) {
      return DEFAULT_HISTORY_SIZE;
    }
    // A non-numeric stored value makes parseInt throw NumberFormatException to the caller.
    return Integer.parseInt(size);
  }

  public String getExcludingAgentNames() throws SMDException {
  	Properties p = SMDRepository.getInstance().getConfigAsProperties( FULL_HISTORY_PATH, CONFIG);
    if( p==null){
      return null;
    }
    String list = p.getProperty(AGENTS_EXCLUDE_LIST);
    if ( list != null) {
      return list;
    }
    return null;
  }

  public synchronized void setExcludingAgentNames(String value) throws SMDException {
  	Properties p = SMDRepository.getInstance().getConfigAsProperties( FULL_HISTORY_PATH, CONFIG);
    if( p==null){
      p = new Properties();
    }     
    // Properties rejects null values with a NullPointerException, so a null argument fails before
    // anything is stored or reloaded.
    p.setProperty(AGENTS_EXCLUDE_LIST, value);
    SMDRepository.getInstance().storeConfigAsProperties( ROOT_PATH, HISTORY_FOLDER, CONFIG, p);
    loadAgentExcludeList(value);
  }

  public String getExcludingLocationNames() throws SMDException {
  	Properties p = SMDRepository.getInstance().getConfigAsProperties( FULL_HISTORY_PATH, CONFIG);
    if( p==null){
      return null;
    }
    String list = p.getProperty(LOCATION_EXCLUDE_LIST);
    if ( list != null) {
      return list;
    }
    return null;
  }

  public synchronized void setExcludingLocationNames(String value) throws SMDException {
  	Properties p = SMDRepository.getInstance().getConfigAsProperties( FULL_HISTORY_PATH, CONFIG);
    if( p==null){
      p = new Properties();
    }     
    p.setProperty(LOCATION_EXCLUDE_LIST, value);
    SMDRepository.getInstance().storeConfigAsProperties( ROOT_PATH, HISTORY_FOLDER, CONFIG, p);
    loadLocationToExcludeList(value);
  }

  public void addAgentError(SelfDiagInternalEvent error) {
    internAddAgentErrors(new SelfDiagInternalEvent[]{error});
  }

  public void addAgentErrors(SelfDiagInternalEvent[] errors) {
    internAddAgentErrors(errors);
  }

  /**
   * Filters each event and buffers the ones that survive; an event is dropped when its agent ID is
   * null or empty, or when any agent or location exclusion entry matches.
   */
  private void internAddAgentErrors(SelfDiagInternalEvent[] errors) {

    for( int index = 0 ; index < errors.length; index++) {
      SelfDiagInternalEvent event = errors[index];
      if(event.agentID != null && event.agentID.length() > 0) {
        
        // First check if this agent doesn't need to be excluded of logs
        boolean add = true;
        
        // The volatile list is read once into a local so a concurrent setter cannot swap lists
        // partway through the loop.
        ArrayList agentExcluded = mm_agentExcludedOfLogs;
        if ( agentExcluded.size() > 0 ) {
          for ( int i = 0 ; i < agentExcluded.size(); i++ ) {
            Object pattern = agentExcluded.get(i);
            if( pattern instanceof Pattern) {
              Matcher m = ((Pattern)pattern).matcher(event.agentID);
              boolean b = m.matches();
              if (b) {
                if(SMDLogger.canLog(100)) {
                  SMDLogger.debug("[SMDAgentMonitoringError] the log entry was skipped because the agent name : " + event.agentID + " is excluded.");
                }
                add = false;
                break;
              }          
            } else {
              String key = (String) pattern;
              // Fallback entries are plain, case-sensitive substring checks, unlike the
              // case-insensitive full-match patterns.
              if (event.agentID != null && event.agentID.indexOf(key)!=-1) {
                if(SMDLogger.canLog(100)) {
                  SMDLogger.debug("[SMDAgentMonitoringError] the log entry was skipped because the agent name : " + event.agentID + " is excluded.");
                }
                add = false;
                break;
              }          
            }
          } // for
        }
          
          // Location rules are checked even when the agent rule already excluded the event; the
          // outcome is the same, only extra debug lines may be logged.
          ArrayList locationExcluded = mm_locationExcludedOfLogs;
          for ( int i = 0 ; i < locationExcluded.size(); i++ ) {
            Object pattern = locationExcluded.get(i);
            if ( pattern instanceof Pattern ) {
              // An event without a location is never excluded by a location rule.
              boolean b = event.logRecordLocation != null && ((Pattern)pattern).matcher(event.logRecordLocation).matches();
              if (b) {
                if(SMDLogger.canLog(100)) {
                  SMDLogger.debug("[SMDAgentMonitoringError] the log entry was skipped because the location name : " + event.logRecordLocation + " is excluded.");
                }
                add = false;
                break;
              }          
            } else {
              String key = (String) pattern;
              if (event.logRecordLocation != null && event.logRecordLocation.indexOf(key)!=-1) {
                if(SMDLogger.canLog(100)) {
                  SMDLogger.debug("[SMDAgentMonitoringError] the log entry was skipped because the location name : " + event.logRecordLocation + " is excluded.");
                }
                add = false;
                break;
              }          
            }
          } // for          
        
        if( add ) {
          mm_events.add(event);
        }
      }
    }
  }

  public long getDatabaseSize() {
    return mm_databasesize;
  }

  /** 
   * History of the stored agent errors.
   * 
   * @throws SMDException
   */
  public SelfDiagInternalEvent[] getHistory() throws SMDException {
    
    // Reads the serialized history in stored order, newest batch first; a missing file gives an
    // empty array, and a read or deserialization failure is thrown as SMDException.
    InputStream inp = SMDRepository.getInstance().getConfigFileAsStreamFromAbsolutePath(RELATIVE_ROOT_PATH, CONTENT);
    if( inp == null) {    
      return new SelfDiagInternalEvent[0];
    }
    SelfDiagInternalEvent[] list = new SelfDiagInternalEvent[0];
    
    ObjectInputStream oinp = null;
    ArrayList arraylist = null;
    try {
      oinp = new ObjectInputStream( inp);
      // Read after the object stream has consumed its header, so the value is what the underlying
      // stream reports as still available at that point.
      mm_databasesize = inp.available(); 
      arraylist = (ArrayList) oinp.readObject();
      list = (SelfDiagInternalEvent[]) arraylist.toArray(list);
    } catch (Exception e) {
      if(SMDLogger.canLog(100)) {
        SMDLogger.debug("Cannot deserialize the object SMDAgentMonitoringError since repository", e);
      }
      throw new SMDException("Cannot desrialize the object SMDAgentMonitoringError since repository", e);
    } finally {
      // Clearing the deserialized list is harmless because toArray has already copied its elements
      // into the returned array.
      if( arraylist != null) arraylist.clear();
      arraylist = null;
      try {
        if( oinp != null) {
          oinp.close();
        }
        inp.close();
        inp = null;
        oinp = null; 
      } catch (IOException e1) {
        if(SMDLogger.canLog(100)) {
          SMDLogger.debug("Cannot  close the configuration connection of SMD connection logs", e1);         
        }        
      }
    }

    return list;
  }
  
  /**
   * Deletes only the stored history; buffered events stay and are written again by the next cycle.
   */
  public boolean clearHistory() throws SMDException{
    boolean res = SMDRepository.getInstance().deleteConfigFile(RELATIVE_ROOT_PATH, CONTENT);
    mm_databasesize = 0;
    return res;
  }



  // disposer
  private void destroy() {

    // After this the buffer is null, so restoreEvents silently drops events and later add calls
    // fail on the null buffer.
    if( mm_events != null) { mm_events.clear(); } mm_events = null;

    mm_storage = null;
    
    // The storage job is found through the same pool name and JOB_KEY used at scheduling, then
    // destroyed and removed from the pool.
    StopWatchExecutor executor = 
      ExecutionManager.get("SMDServer-History-jobs").getExecutor(JOB_KEY);
    if (executor!= null){
      executor.destroy();
      ExecutionManager.get("SMDServer-History-jobs").removeExecutor(executor);
      executor.destroy();
      executor = null;
    }

  }   
  
  public String getID() {
    return getClass().getName()+" "+hashCode();
  }

  /*
   * Take the pending events and clear the buffer.
   */
  public synchronized SelfDiagInternalEvent[] takeEvents() {
    // Reading the buffer and clearing it happen under the instance lock and the buffer's own lock,
    // so a synchronized caller never sees a half-emptied buffer and no event added in between is lost.
    SelfDiagInternalEvent[] events;
    synchronized (mm_events) {
      events = getEvents();    
      mm_events.clear();
    }
    return events ;
  }

  /**
   * Returns a copy of the buffer; the synchronized list locks itself during toArray, so the copy
   * is consistent even without the instance lock.
   */
  public synchronized SelfDiagInternalEvent[] getEvents() {
 
    return (SelfDiagInternalEvent[]) mm_events.toArray(new SelfDiagInternalEvent[0]);

  }

  /**
   * Appends events that could not be persisted back to the buffer for the next cycle, after any
   * events added meanwhile; the storage sort puts them back in time order.
   */
  private void restoreEvents(SelfDiagInternalEvent[] events) {
    List buffer = mm_events;
    if (buffer != null) {
      buffer.addAll(Arrays.asList(events));
    }
  }

  /**
   * Scheduled runner that persists the buffered events; each run drains the buffer first, so
   * events arriving during the write wait for the next run.
   */
  class DBStore implements IRunner {

    public void run() throws Throwable {
      
      SelfDiagInternalEvent[] events = takeEvents();
      
      // Update the current average available
      if(mm_averageErrorByCyle == -1) {
        // The average is updated before the empty check, so empty cycles count too: from 10 a
        // cycle with 3 events gives (10+3)/2 = 6 with integer division, and an empty one then
        // gives 3.
        mm_averageErrorByCyle = events.length;        
      } else {
        mm_averageErrorByCyle = (mm_averageErrorByCyle + events.length)/2;
      }
      
      // Nothing to write, so the repository and the lock are not touched.
      if(events.length == 0) {
        return;
      }

      ArrayList arraylist = null;
      try {
        // The lock call's exception is handled below by keeping the events for a later cycle
        // instead of losing them.
        LockingManager.lock( LOCK_NAME, LockingMode.EXCLUSIVE_NON_CUMULATIVE, 10000);
        
        InputStream inp = SMDRepository.getInstance().getConfigFileAsStreamFromAbsolutePath(RELATIVE_ROOT_PATH, CONTENT);
        ObjectInputStream oinp = null;
        try {
          // Read the old history, extract all data and drop them in the new structure
          if(inp == null) {
            arraylist = new ArrayList();
          } else {
            try {
              oinp = new ObjectInputStream( inp);
              
              // A stream reporting more than 10000000 available bytes is not deserialized; the
              // stored history is deleted and the merge starts from an empty list.
              if(inp.available() > 10000000) {
                SMDLogger.error("SMD Errors monitoring storage is full (current size : " + inp.available() + ", automatic cleanup done.");
                arraylist = new ArrayList();
                SMDRepository.getInstance().deleteConfigFile(RELATIVE_ROOT_PATH, CONTENT);      
              } else {
                arraylist = (ArrayList) oinp.readObject();              
              }

            } catch (Exception e) {
              if(SMDLogger.canLog(100)) {
                SMDLogger.debug("Cannot deserialize the object SMDAgentMonitoringError since repository", e);
              }
              // An unreadable history is replaced by an empty list, so the following write
              // overwrites it with only the new events.
              arraylist = new ArrayList();
            }
          }
          
        } finally {

          try {
            if( oinp != null) {
              // Reset is attempted only when the stream reports mark support, before closing both
              // streams whatever the read outcome was.
              if( oinp.markSupported()) oinp.reset();
              oinp.close();
              oinp = null;
            }
            if( inp != null) {
              inp.close();
              inp = null;
            }
          } catch (IOException e1) {
            if(SMDLogger.canLog(100)) {
              SMDLogger.debug("Cannot deserialize the object SMDAgentMonitoringError since repository" ,e1);
            }
          }          
        }
        
        
        // remove useless entries
        if( (arraylist.size() + events.length ) > mm_maxLogSize) {
          // The stored list is newest-first, so keeping its head drops the oldest entries: with a
          // limit of 500, 495 stored and 10 new, 490 are kept and the total is 500; with 600 new,
          // none are kept and all 600 are still inserted.
          arraylist = new ArrayList (arraylist.subList(0, Math.max(0, mm_maxLogSize-events.length) ));
        }
        
        // Before inserting in the datastore, sort logs in desc order of date
        Arrays.sort(events, new Comparator () {
          public int compare(Object o1, Object o2) {
            SelfDiagInternalEvent ev1 = (SelfDiagInternalEvent) o1;
            SelfDiagInternalEvent ev2 = (SelfDiagInternalEvent) o2;
            if(ev1.logRecordTS > ev2.logRecordTS) return -1;
            else if (ev1.logRecordTS < ev2.logRecordTS) return 1;
            else return 0;
          }
        });
        
        for (int i = 0; i < events.length; i++) {
          // Inserting at positions 0..n-1 puts the whole sorted batch ahead of every older entry.
          arraylist.add( i, events[i] );
        }
        
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        ObjectOutputStream oout = null;
        try {
          oout = new ObjectOutputStream( bstream);
          oout.writeObject(arraylist);
          SMDRepository.getInstance().storeConfigurationWithAbsolutePath(
              RELATIVE_ROOT_PATH, CONTENT, new ByteArrayInputStream(bstream.toByteArray()));
          // Set only after the repository write returns, so the timestamp never reflects a failed
          // write.
          mm_lastUpdate = System.currentTimeMillis();
        } catch(Exception e) {
          SMDLogger.exception("Cannot serialize the object SMDAgentMonitoringError into repository", e);
          // Write failure: events go back into the buffer and are merged again, with a fresh read
          // of the history, on the next cycle.
          restoreEvents(events);
        }
        finally {
          try {
            if( oout != null) {
              oout.reset();
              oout.close();
            }
            oout = null;

          } catch (IOException e1) {
            if(SMDLogger.canLog(100)) {
              SMDLogger.debug("Cannot serialize the object SMDAgentMonitoringError into repository", e1);
            }            
          }
          bstream.close(); 
          bstream = null;          
        }
        
      } catch (LockingException e) {
        // Cannot get the lock so keep the events for the next cycle
        restoreEvents(events);
        // A lock timeout is logged as a warning when that level is enabled, otherwise as debug
        // with the exception.
        if(SMDLogger.canLog(400)) {
          SMDLogger.warning("Cannot get the lock "+ LOCK_NAME +", so update of agent connection logs is postponed");
        } else if(SMDLogger.canLog(100)) {
        	SMDLogger.debug("Cannot get the lock "+ LOCK_NAME +", so update of agent connection logs is postponed", e);
        }
      } finally {
        if (arraylist != null) {
          arraylist.clear();
        }
        arraylist = null;
        try {
          // Unlock runs on every path out of the try, including when the lock was never obtained;
          // any UnlockingException is only logged.
          LockingManager.unlock( LOCK_NAME, LockingMode.EXCLUSIVE_NON_CUMULATIVE);
        } catch (UnlockingException e) {
          SMDLogger.exception("Cannot remove the lock " + LOCK_NAME + ".", e);
        }        
      }
    }    
  } // class DBStore

}
