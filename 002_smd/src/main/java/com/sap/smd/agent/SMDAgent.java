package com.sap.smd.agent;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.smd.agent.connection.ConnectionStatus;
import com.sap.smd.agent.connection.IConnectionStatusListener;
import com.sap.smd.agent.connection.SMDConnector;
import com.sap.smd.agent.connection.sld.SLDQueryBuilder;
import com.sap.smd.agent.connection.sld.SLDUtils;
import com.sap.smd.agent.connection.sld.process.SLDManagingConnectionMonitor;
import com.sap.smd.agent.connection.sld.process.SLDReg;
import com.sap.smd.agent.deploy.DeploymentManager;
import com.sap.smd.agent.launcher.Constants;
import com.sap.smd.agent.security.SecureStorage;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.util.FileUtils;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.log.SMDLoggerConfigurator;
import com.sap.smd.log.SMDPlugginLogger;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.exec.ExecutionManager;
import EDU.oswego.cs.dl.util.concurrent.Mutex;
import EDU.oswego.cs.dl.util.concurrent.Sync;
import com.sap.util.monitor.jarm.ConfMonitor;
import com.sap.util.monitor.jarm.MonitorException;

import iaik.security.provider.IAIK;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * Agent's main class. Manages agent's lifecycle.
 */
public class SMDAgent implements Runnable
{
  public static final String INITIAL_RUNTIME_STATES = "runtime.states.initial";
  public static final String CONNECTION_SCHEDULER_TIME_OUT = "smdserver.connection.interval";

  private Object mm_smdAgentShutdownLock = new Object();
  private boolean mm_shutdown;

  private ShutdownHook mm_shutdownHook;

  private RuntimeFileMonitor mm_runtimeFileMonitor = null;
  private static SMDAgeletsRuntimeContext mm_ageletsRuntimeContext = null;
  private static Properties mm_runtimeProperties = null;
  private static SMDConnector mm_connector;

  private static SMDAgent mm_instance = null;
  
  /* memory reservation for the case of OOME */
  private static byte[] memoryReservation;
  public static Runtime runtime = Runtime.getRuntime();
  private static final int OOM_EXIT_CODE = 666;
  
  private static final String oomMessage = "######## Caught OutOfMemoryError! Agent will exit with exit code "+OOM_EXIT_CODE;
  private static final char[] oomArray = oomMessage.toCharArray();
  
  private static final String CONNECTOR_LOG_LOCATION = "com.sap.smd.connector";
  
  static {
      if (memoryReservation == null)
      {
        // This block is reserved at class load only so that handleOOM can free it. Nothing else
        // may read or resize it.
        memoryReservation = new byte[100*1024];
      }
  }
  
  /**
   * Constructor.
   */
  public SMDAgent ()
  {
    mm_shutdown = false;
    SMDSystemLogger.info("_______ Starting SMDAgent ..._______");
    // Only one agent per JVM is allowed. mm_instance is never cleared, so a second construction
    // always throws.
    if(mm_instance == null)
      mm_instance = this;
    else
      throw new RuntimeException("SMDAgent already created");
    // The startup states are set in order: 0 here, 1 at the start of run, 2 before the connector
    // init, 3 after locateServer.
    JStartupFramework.setState((byte) 0);
  }

  /**
   * Connects to the server and starts the SLD registration.
   */
  public void locateServer()
  {
    String connectionURL = getRuntimeProperties().getProperty("smd.agent.connection.url",null);
    if(connectionURL != null)
      SMDSystemLogger.info("[SMDAgent.locateSolManServer]===> Establishing P4 connection to server '"+connectionURL);
    else
    {
      SMDSystemLogger.info("[SMDAgent.locateSolManServer]===> No p4 connection URL found in runtime properties.");
      SMDSystemLogger.debug("'"+getRuntimeProperties().getProperty("smdserver.host","[SOLMAN host is empty]") + "' on port " + getRuntimeProperties().getProperty("smdserver.port", "[SOLMAN port is empty]"));
    }
    // The connection is attempted even without a URL. SLD registration starts only after connect
    // returns.
    mm_connector.connect();

    SLDReg.getInstance().start();
    SLDManagingConnectionMonitor.getInstance().start();
    SLDUtils.updateAgentStatusInSLD();

    if (!SLDQueryBuilder.getInstance().isSLDConfigurationInitOk())
      SMDSystemLogger.debug(" [SMDAgent.locateSLDServer] No SLD configuration found in agent runtime properties");
    else
      SMDSystemLogger.info(" [SMDAgent.locateSLDServer] SLD configuration used: " + SLDQueryBuilder.getInstance().getSldprotocol() + "://" + SLDQueryBuilder.getInstance().getSldhost() + ":" + SLDQueryBuilder.getInstance().getSldport() + " user: " + SLDQueryBuilder.getInstance().getUser());

    JStartupFramework.setState((byte) 3);
  }

  public static void main (String[] args)
  {
    try
    {
      loadRuntimeProperties();
      new SMDAgent().run();
    }
    catch (Throwable e)
    {
      SMDSystemLogger.exception("[SMDAgent.main] The agent stopped on an error.", e);
      System.exit(1);
    }
    System.exit(0);
  }

  /**
   * Main method, starting the JAgent components.
   * <ol>
   * <li> Set state </li>
   * <li> Set daemon flag of the execution manager </li>
   * <li> Set default Locale </li>
   * <li> Initialize uncaught Exception Handler </li>
   * <li> Initialize Logging </li>
   * <li> Disable the JARM </li>
   * <li> Set SecurityProvider for connection encryption </li>
   * <li> Initialize file monitor and perform Bootstrap-Deployment (if exits) </li>
   * <li> Initialize the specific Runtime, register Listener, ... </li>
   * <li> Initialize Connector, register Listener, ... </li>
   * <li> Locate Server </li>
   * <li> Wait for shutdown event </li>
   * </ol>
   */
  public void run()
  {
    //1. Set State
    JStartupFramework.setState((byte) 1);

    //2. Set daemon flag of the execution manager
    ExecutionManager.DEAMON_FLAG = true;

    //3. Set default Locale
    Locale.setDefault(Locale.ENGLISH);

    //4. Initialize uncaught Exception Handler 
    setUncaughtExceptionHandler();

    //5. Initialize Logging
    SMDLogger.LOGGER_NAME = "/SMDlogger/AgentApp";

    //6. Disable Monitoring
    disableJarm();
    //7. Set SecurityProvider for connection encryption
    try {
      // This probes for the IAIK SSL classes. If they are absent it throws, the provider is not
      // added, and startup continues.
      Class.forName("iaik.security.ssl.SSLSocket");
      IAIK.addAsJDK14Provider();
    } catch(Exception e) {
      SMDSystemLogger.debug("IAIKI provider not set as Security provider", e);
      //Eat exception
    }

    //8. Initialize file monitor and perform Bootstrap-Deployment (if exits)
    initFileMonitor();
    checkBootstrapDeployment();

    //9. Initialize the specific Runtime, register Listener, ...
    initRuntime();

    //10. Initialize the Connector, register Listener, ...
    initConnector();

    //11. Locate Server
    locateServer();

    //Waiting until agent will be set to down
    try {
      awaitTermination();
    } catch (Exception e) {
      SMDSystemLogger.exception("Exception occured when in smd agent waiting thread.", e);
    }
  }

  private void disableJarm()
  {
    Properties jarmConf = new Properties();
    jarmConf.setProperty("jarm/condense/daemon", "off");
    jarmConf.setProperty("jarm/switch", "off");
    jarmConf.setProperty("jarm/tracemode/switch", "off");
    jarmConf.setProperty("jarm/rmi/switch", "off");
    jarmConf.setProperty("jarm/rmi/startregistry", "off");
    jarmConf.setProperty("jarm/comp/properties/set/switch", "off");
    jarmConf.setProperty("jarm/instrumentation/check", "off");
    jarmConf.setProperty("/switch", "off");
    try
    {
      ConfMonitor.setProperties(jarmConf);
    }
    catch (MonitorException e1)
    {
      SMDSystemLogger.exception("Cannot configure Jarm monitoring.", e1);
    }
    // Monitoring is switched off even if setting the properties failed.
    ConfMonitor.setMonitorOff();

  }
  
  private void initRuntime ()
  {
    //Init ageletsRuntimeContext
    mm_ageletsRuntimeContext = new SMDAgeletsRuntimeContext(mm_instance);
  }

  private void setUncaughtExceptionHandler()
  {
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
      public void uncaughtException(Thread t, Throwable e)
      {
        if (!(e instanceof ThreadDeath))
          SMDSystemLogger.exception("[SMDAgent.uncaughtException] Uncaught exception detected. Thread name: " + t.getName(), e);
        if (e instanceof OutOfMemoryError)
          handleOOM((OutOfMemoryError) e);
      }
    });
  }

  private void initConnector ()
  {
    mm_connector = new SMDConnector(this);

    JStartupFramework.setState((byte) 2);
    mm_connector.init();

    try
    {
      // A failure here is only logged. The listener below is still registered and logs only if the
      // location can log.
      SMDLoggerConfigurator
          .getInstance()
          .addLocation(CONNECTOR_LOG_LOCATION, "smd.connector.listener.log",
              3, 3000000,
              "%d [%t] %10s %m", 300);
    }
    catch (FileNotFoundException e)
    {
      SMDSystemLogger.exception("[SMDAgent.initConnector] cannot create connection listener log location.", e);
    }
    mm_connector.addConnectionStatusListener(new IConnectionStatusListener()
    {
      public void statusChanged(ConnectionStatus oldStatus, ConnectionStatus newStatus)
      {
        // Checking the level first avoids building the message string when nothing would be
        // logged.
        if( SMDPlugginLogger.canLog(CONNECTOR_LOG_LOCATION, 300))
          SMDPlugginLogger.info(CONNECTOR_LOG_LOCATION,
              "[SMDAgent.IConnectionStatusListener.statusChanged] SMD Agent connection status changed from "+oldStatus+" to "+newStatus);
      }
    });
  }

  private void initFileMonitor ()
  {
    mm_runtimeFileMonitor = new RuntimeFileMonitor();
    // As a daemon thread, the monitor does not keep the JVM alive.
    Thread th_runtimeFileMonitor = new Thread(mm_runtimeFileMonitor,"Agent Configuration Monitor");
    th_runtimeFileMonitor.setDaemon(true);
    th_runtimeFileMonitor.setPriority(Thread.MIN_PRIORITY);
    th_runtimeFileMonitor.start();
  }

  private void checkBootstrapDeployment ()
  {
    //Only do this if bootstrap directory exists
    File bootstrap = new File(DeploymentManager.getInstance().getWorkingPath(), "bootstrap");
    if (!bootstrap.exists())
    {
      return;
    }
    /* find all backup files in the bootstrap folder */
    File[] plugins_bak = bootstrap.listFiles(new FileFilter()
    {
      public boolean accept(File pathname)
      {
        if (!pathname.isDirectory() && pathname.getName().toLowerCase().endsWith(".bak"))
        {
          return true;
        }
        return false;
      }
    });
    /* calculate the overall size of the backup files */
    long totalBakSize = 0;
    for (int i = 0; i < plugins_bak.length; i++)
    {
      totalBakSize += plugins_bak[i].length();
    }
    /* if the overall size is bigger than 150 mb, remove them */
    if (totalBakSize >= 150000000)
    {
      for (int i = 0; i < plugins_bak.length; i++)
      {
        FileUtils.delete(plugins_bak[i]);
      }

    }
    File[] plugins = bootstrap.listFiles(new FileFilter()
    {
      public boolean accept(File pathname)
      {
        // The suffix test has no leading dot. Backups named *.bak never match, so archives handled
        // at an earlier start are not expanded again.
        if (!pathname.isDirectory() && pathname.getName().toLowerCase().endsWith("ear"))
        {
          return true;
        }
        else if (!pathname.isDirectory() && pathname.getName().toLowerCase().endsWith("war"))
        {
          return true;
        }
        return false;
      }
    });
    for (int i = 0; i < plugins.length; i++)
    {
      File file = plugins[i];
      try
      {
        // The archive is expanded before it is renamed. If expansion throws, the archive stays in
        // bootstrap and is retried at the next start.
        DeploymentManager.getInstance().expandArchive(file, DeploymentManager.getInstance().getPluginDir());
        /* rename the archive to .bak */
        File renamed = new File(file.getCanonicalPath() + ".bak");
        /* on updates -> we need to delete the old file first and then create a new one */
        if (renamed.exists())
        {
          if (!renamed.delete())
          {
            // If the old backup cannot be deleted, "_" plus the current millis is inserted before
            // ".bak", so the rename target is new.
            SMDSystemLogger.warning("[checkBootstrapDeployment] Cannot delete the file " + renamed.getAbsolutePath());
            renamed = new File(file.getCanonicalPath() + "_" + System.currentTimeMillis() + ".bak");
          }
        }
        // A failed rename is logged by the catch below and the loop moves on. The archive stays in
        // place and is expanded again at the next start.
        if (!file.renameTo(renamed))
        {
          throw new IOException("Could not rename file " + file.getName() + " to " + renamed.getName());
        }
        SMDSystemLogger.debug("Deployment manager : application backup in " + renamed.getAbsolutePath());
      }
      catch (Exception e)
      {
        SMDSystemLogger.exception("Failed to deploy bootstrap plugin.", e);
      }
    }
  }

  private void awaitTermination () throws Exception
  {
    //Add shutdownhook
    mm_shutdownHook = new ShutdownHook(this);
    Thread shutdown = new Thread(mm_shutdownHook,"SMDAgentShutdownHook");
    // The hook is only registered once startup has reached this point. A JVM exit before this does
    // not call shutdown.
    Runtime.getRuntime().addShutdownHook(shutdown);

    //Wait
    synchronized (mm_smdAgentShutdownLock)
    {
      while (!mm_shutdown)
        mm_smdAgentShutdownLock.wait();
    }
  }

  /**
   * read and set the runtime properties
   * This method skip the lock.
   * Use only in the case of the initial reading.
   */
  static void loadRuntimeProperties()
  {
    // The load only happens if nothing is cached yet, so callers must null the field first to
    // force a reread.
    if (mm_runtimeProperties == null){
      InputStream is = null;
      try {
        is = new FileInputStream(Constants.FILE_RUNTIME_PROPERTIES);
        // The Properties object is created only after the file opens. A missing file leaves
        // mm_runtimeProperties null. A failure during load leaves a partly filled object cached.
        mm_runtimeProperties = new Properties();
        mm_runtimeProperties.load(is);
      } catch (FileNotFoundException e) {
        SMDSystemLogger.exception("Loading runtime properties failed.", e);
      } catch (IOException e) {
        SMDSystemLogger.exception("Loading runtime properties failed.", e);
      } finally {
        if (is != null)
          try
          {
            is.close();
          }
          catch (IOException e)
          {
            SMDSystemLogger.exception("[SMDAgent.loadRuntimeProperties] Exception occured when closing runtime.properties file.", e);
          }
      }
    }
  }

  /**
   * read the runtime properties from disk.
   * Use this method in all situation except the first read.
   */
  static Properties readAgentConfigurationRuntime()
    throws IOException, InterruptedException
  {
    final File conf = Constants.FILE_RUNTIME_PROPERTIES;
    FileInputStream inp_stream = null;
    Properties p = new Properties();

    try
    {
      inp_stream = new FileInputStream(conf);
      p.load(inp_stream);
      if(SMDSystemLogger.canLog(100))
        SMDSystemLogger.debug("Agent Configuration read.");
      return p;
    }
    catch (IOException e)
    {
      if(SMDSystemLogger.canLog(100))
        SMDSystemLogger.debug("Cannot read Agent Configuration ",e);
      // IOExceptions are rethrown unchanged. Any other failure is wrapped in an IOException
      // carrying only its message.
      throw e;
    }
    catch (Exception e)
    {
      if(SMDSystemLogger.canLog(100))
        SMDSystemLogger.debug("Cannot read Agent Configuration ",e);
      throw new IOException("Cannot read Agent Configuration Reason : " + e.getMessage());
    }
    finally
    {
      if (inp_stream != null)
      {
        try
        {
          inp_stream.close();
        }
        catch (IOException e)
        {
          //Eat IO exception
        }
      }
    }
  }

  /**
   * Saves a new runtime.props file on the disk.
   */
  public static void updateAgentConfigurationRuntime(Properties newContent, String updateDescription, boolean reloadConf)
    throws IOException, InterruptedException
  {
    final File conf = Constants.FILE_RUNTIME_PROPERTIES;
    FileOutputStream out_stream = null;
    boolean acquired = false;

    try
    {
      //Get file lock
      acquired = get().getRuntimeFileMonitor().getMonitorLock().attempt(10000);
      // This waits up to 10000 ms for the Mutex that the monitor thread holds while reloading, so
      // a write and a reload never overlap. A timeout is reported as InterruptedException.
      if (!acquired)
      {
        throw new InterruptedException("Cannot acquired the lock to update agent Configuration Reason.");
      }
      out_stream = new FileOutputStream(conf);
      String header = null;
      if (updateDescription != null)
        header = new Date() +" > "+updateDescription;
      // With no description, the header is null and only the store date line is written.
      newContent.store(out_stream, header);
      if(SMDSystemLogger.canLog(300))
        SMDSystemLogger.info("Agent Configuration updated ("+updateDescription+") , reload conf : " + reloadConf + ".");
      // At debug level the caller's stack goes to stderr, showing who changed the configuration.
      if(SMDSystemLogger.canLog(100))
        Thread.dumpStack();
    }
    catch (InterruptedException e)
    {
      if(SMDSystemLogger.canLog(100))
        SMDSystemLogger.debug("Cannot update Agent Configuration ",e);
      throw e;
    }
    catch (IOException e)
    {
      if(SMDSystemLogger.canLog(100))
        SMDSystemLogger.debug("Cannot update Agent Configuration ",e);
      throw e;
    }
    catch (Exception e)
    {
      if(SMDSystemLogger.canLog(100))
        SMDSystemLogger.debug("Cannot update Agent Configuration ",e);
      throw new IOException("Cannot update Agent Configuration Reason : " + e.getMessage());
    }
    finally
    {
      if (out_stream != null)
      {
        try
        {
          out_stream.close();
        }
        catch (IOException e)
        {
          //Eat IO exception
        }
      }
      /* reload properties and set the last timestamp of the configuration files*/
      if (reloadConf)
      {
        // useLock=false loads through loadRuntimeProperties. Resetting the timestamps afterwards
        // keeps the monitor thread from treating this write as an external change. With reloadConf
        // false, the monitor sees the newer timestamp within about a minute and reloads everything
        // itself.
        getRuntimeProperties(true,false);
        get().getRuntimeFileMonitor().reloadRuntimePropsTimestamp();

      }
      /* release the lock for new threads */
      if (acquired)
        get().getRuntimeFileMonitor().getMonitorLock().release();
    }
  }

  /**
   * MonitorThread.
   * Needed for monitoring the runtime.properties file.
   */
  public static class RuntimeFileMonitor implements Runnable
  {
    private boolean mm_monitor_enabled;
    private long mm_timestamp_runtime_prop = -1;
    private long mm_timestamp_secstore_prop = -1;
    private long mm_timestamp_certifcate_ks = -1;
    private Sync mm_monitorSync = new Mutex();


    /**
     * Constructor
     */
    public RuntimeFileMonitor()
    {

      // These are baselines. Changes made before the monitor is constructed are never reported as
      // changes.
      mm_timestamp_runtime_prop = Constants.FILE_RUNTIME_PROPERTIES.lastModified();
      mm_timestamp_secstore_prop = Constants.FILE_SECSTORE_PROPERTIES.lastModified();
      mm_timestamp_certifcate_ks = Constants.FILE_KEYSTORE.lastModified();
      mm_monitor_enabled = true;
    }

    /**
     * Reload the timestamp.
     */
    public void reloadRuntimePropsTimestamp()
    {
      mm_timestamp_runtime_prop = Constants.FILE_RUNTIME_PROPERTIES.lastModified();
      mm_timestamp_secstore_prop = Constants.FILE_SECSTORE_PROPERTIES.lastModified();
      mm_timestamp_certifcate_ks = Constants.FILE_KEYSTORE.lastModified();
    }

    public void run()
    {
      while (mm_monitor_enabled)
      {
        try
        {
          // Files are polled every 60000 ms. An interrupt during the sleep clears the flag, but
          // the rest of this pass still runs once before the loop exits.
          Thread.sleep(60000L);
        }
        catch (InterruptedException e)
        {
          mm_monitor_enabled = false;
        }
        long newtimestamp = Constants.FILE_RUNTIME_PROPERTIES.lastModified();
        long newtimestamp2 = Constants.FILE_SECSTORE_PROPERTIES.lastModified();
        long newtimestamp3 = Constants.FILE_KEYSTORE.lastModified();
        try
        {
          mm_monitorSync.acquire();
          
          // Any single newer timestamp triggers one reload, and that reload records all three new
          // values. Several files changed in the same cycle therefore cause only one reload. Only
          // a strictly newer time counts. A deleted file has lastModified 0 and never triggers a
          // reload.
          if ( newtimestamp > mm_timestamp_runtime_prop )
          {
            SMDSystemLogger.info("Detect possible changes in runtime.properties, reload data and restart the agent connection.");
            reloadAllConfiguration(newtimestamp, newtimestamp2, newtimestamp3);
          }
          else if ( newtimestamp2 > mm_timestamp_secstore_prop )
          {
            SMDSystemLogger.info("Detect possible changes in secstore.properties, reload data and restart the agent connection.");
            reloadAllConfiguration(newtimestamp, newtimestamp2, newtimestamp3);
          }
          else if ( newtimestamp3 > mm_timestamp_certifcate_ks )
          {
            SMDSystemLogger.info("Detect possible changes in agent certificate keystore, reload data and restart the agent connection.");
            reloadAllConfiguration(newtimestamp, newtimestamp2, newtimestamp3);
          }
        }
        catch (InterruptedException e)
        {
          SMDLogger.exception("[SMDAgent.RuntimeFilemonitor.run] Monitor thread interrupted.", e);
          // An interrupt while waiting for the lock ends the loop after this pass.
          stopMonitor();
        }
        finally
        {
          mm_monitorSync.release();
        }
      }
    }

    private void reloadAllConfiguration(long newtimestamp_runtime, long newtimestamp_sectore, long newtimestamp_ks) {
      mm_timestamp_runtime_prop = newtimestamp_runtime;
      mm_timestamp_secstore_prop = newtimestamp_sectore;
      mm_timestamp_certifcate_ks = newtimestamp_ks;
      //Reload configuration data in memory.
      getRuntimeProperties(true);
      // All three sources are reloaded whichever file changed.
      SecureStorage.invalidSectoreCache();
      SLDQueryBuilder.getInstance().reloadSLDConf();
    }

    /**
     * Stop the run loop of the monitor thread.
     */
    public void stopMonitor()
    {
      mm_monitor_enabled = false;
    }

    public Sync getMonitorLock()
    {
      return mm_monitorSync;
    }

  }

  /**
   * Shutdown hook thread
   * Closes open resources of all agent components.
   */
  private static class ShutdownHook implements Runnable
  {
    private SMDAgent mm_main;

    public ShutdownHook (SMDAgent main)
    {
      mm_main = main;
    }

    public void run ()
    {
      SMDSystemLogger.info("[ShutdownHook.run] hook received ...");
      // If shutdown already ran, the hook only logs.
      if (!mm_main.mm_shutdown)
      {
        SMDSystemLogger.info("[ShutdownHook.run] Shutting down SMDAgent ...");
        mm_main.shutdown();
      }
    }
  }

  /**
   * Called when the JStartup component forces the agent to shut down.
   * Shuts down the agent context through the agent handle; if that fails,
   * the agent is shut down directly.
   */
  public void shutdownFromJstartupExitHook()
  {
    SMDSystemLogger.info("[SMDAgent.shutdownFromJstartupExitHook] JStartup hook received. Agent is shutting down ...");
    // The connector is null before initConnector and after shutdown. In both cases this hook does
    // nothing.
    if(mm_connector != null)
    {
      try
      {
        mm_connector.getAgentHandle().getAgentContext().shutdown();
      }
      catch (RemoteException e)
      {
        // Only a RemoteException leads to the direct local shutdown. Other exceptions propagate to
        // the caller.
        shutdown();
      }
    }
  }

  /**
   * Shuts down the agent components.
   */
  public void shutdown ()
  {
    if (mm_shutdown)
    {
      // this method can be either called by the plug-in exit listener
      // or by the shutdown hook, so no exception here
      SMDSystemLogger.info("[SMDAgent.shutdown] SMDAgent is already shut down.");
      return;
    }
    // The flag is set before any teardown, so the shutdown hook and later calls return at the
    // check above instead of tearing down twice.
    mm_shutdown = true; // this needs to be set ASAP when a shutdown is initiated

    ExecutionManager.shutdown();

    mm_runtimeFileMonitor.stopMonitor();
    SLDUtils.updateAgentStatusInSLD();
    // From here on getConnector returns null. getRuntimeProperties then skips the agent handle
    // update, and shutdownFromJstartupExitHook does nothing.
    mm_connector = null;
    if (mm_ageletsRuntimeContext != null)
    {
      mm_ageletsRuntimeContext.shutdown();
    }
    mm_ageletsRuntimeContext = null;

    SLDReg.getInstance().stop();
    SLDManagingConnectionMonitor.getInstance().stop();
    SLDQueryBuilder.getInstance().cleanup();

    synchronized (mm_smdAgentShutdownLock)
    {
      // This wakes the thread blocked in awaitTermination so that run can return.
      mm_smdAgentShutdownLock.notify();
    }
    SMDSystemLogger.info("[SMDAgent.shutdown] SMDAgent is shut down.");
  }

  /**
   * @return Returns the runtimeProperties.
   */
  public static Properties getRuntimeProperties ()
  {
    return getRuntimeProperties(false);
  }

  /**
   * @param reload  Reload properties from file
   * @return Returns the runtimeProperties.
   */
  public static Properties getRuntimeProperties (boolean reload)
  {
    return getRuntimeProperties(reload,true);
  }

  /**
   * Returns the runtime properties, reading them if needed.
   * @param reload reload the data
   * @param useLock if this is false, the properties are loaded with loadRuntimeProperties().
   * @return the properies
   */
  static synchronized Properties getRuntimeProperties(boolean reload, boolean useLock){
    if (reload)
    {
      // Setting the cache to null forces the read below; every caller then shares the new object.
      mm_runtimeProperties = null; //Old Properties become invalid
    }
    if (mm_runtimeProperties == null)
    {
      if (useLock)
      {
        try
        {
          // On a read failure the caller gets a new empty Properties that is not cached, so the
          // next call tries the file again.
          mm_runtimeProperties = readAgentConfigurationRuntime();
        }
        catch (IOException e)
        {
          SMDLogger.exception("Cannot read the agent configuration", e);
          return new Properties();
        }
        catch (InterruptedException e)
        {
          SMDLogger.exception("Cannot read the agent configuration", e);
          return new Properties();
        }
      }
      else
      {
        // When loading fails here, mm_runtimeProperties can stay null, and this method then
        // returns null.
        SMDAgent.loadRuntimeProperties();
      }
    }
    
    /* update AgentHandle information */
    if (mm_instance != null && getConnector() != null && mm_runtimeProperties != null)
    {
      ISMDAgentHandle agentHandle = getConnector().getAgentHandle();
      if (agentHandle != null)
      {
        ((AgentHandle) agentHandle).resetServerName(mm_runtimeProperties.getProperty("sap.solution.manager.server.name"));
      }
    }
    return mm_runtimeProperties;
  }

  /**
   * @return Returns the smdAgentShutdownLock.
   */
  public Object getSmdAgentShutdownLock ()
  {
    return mm_smdAgentShutdownLock;
  }

  /**
   * @return SMDConnector
   */
  public static SMDConnector getConnector ()
  {
    return mm_connector;
  }

  /**
   * @return SMDAgeletsRuntimeContext
   */
  public static SMDAgeletsRuntimeContext getRuntimeContext ()
  {
    return mm_ageletsRuntimeContext;
  }

  /**
   * @return itself
   */
  public static SMDAgent get ()
  {
    return mm_instance;
  }

  public boolean isShutdown ()
  {
    return mm_shutdown;
  }

  /**
   *
   * Handle OOM
   *
   * @param oom
   */
  public final static void handleOOM( OutOfMemoryError oom )
  {
    // release the reserved memory now
    try
    {
      // Dropping the only reference to the 100 KB reserve (100 * 1024 = 102400 bytes) gives the
      // following logging calls some heap to work with. The finally block then calls halt, which
      // skips shutdown hooks, so ShutdownHook never runs after an OutOfMemoryError.
      memoryReservation = null;

      try {
        // The message is printed from a char array built at class load, so no new String has to be
        // allocated while memory is exhausted.
        System.err.println(oomArray);

      } catch (OutOfMemoryError ok) {
        // nothing can be written to System.err
      }
      oom.printStackTrace(System.err);


      SMDSystemLogger.fatal( oomMessage, oom );

    }
    finally
    {
      // halt as fast as possible with our predefined OOM exit code
      runtime.halt(OOM_EXIT_CODE);
    }
  }

  public void resetRuntimeFileMonitorTimeStamps()
  {
    mm_runtimeFileMonitor.reloadRuntimePropsTimestamp();
  }

  /**
   * @return Returns the mm_runtimeFileMonitor.
   */
  public RuntimeFileMonitor getRuntimeFileMonitor ()
  {
    return mm_runtimeFileMonitor;
  }


}
