/*
 * Starts and stops the agent's applications by loading a bootstrap class from the jar files of a
 * plugin folder and running it once. startApplications finds the plugin folder through the
 * deployment manager, runStarterPlugin loads and runs the bootstrap under a class-wide lock, and
 * stopApplications stops it. Stopping also shuts down each execution namespace except the default
 * one and drops P4 remote objects exported by application class loaders. The bootstrap instance is
 * static, so all contexts share it, and mm_status tracks the phases. statusChanged reacts to
 * connection changes by starting the applications offline through the remote agent context when
 * that context reports them stopped or failed.
 */
package com.sap.smd.agent;

import com.sap.bc.proj.jstartup.JStartupFramework;
import com.sap.engine.lib.lang.MultiFileLoader;
import com.sap.engine.services.rmi_p4.ObjectEntry;
import com.sap.engine.services.rmi_p4.ObjectManager;
import com.sap.engine.services.rmi_p4.P4ObjectBroker;
import com.sap.engine.services.rmi_p4.P4RemoteObject;
import com.sap.engine.services.rmi_p4.classload.ClassLoaderContext;
import com.sap.smd.PatchRequiredRemoteException;
import com.sap.smd.agent.bootstrap.BootstrapException;
import com.sap.smd.agent.bootstrap.IBootstrap;
import com.sap.smd.agent.connection.ConnectionStatus;
import com.sap.smd.agent.deploy.DeploymentManager;
import com.sap.smd.agent.sp.IPluginServiceProvider;
import com.sap.smd.api.AgentStatus;
import com.sap.smd.api.IAgentContext;
import com.sap.smd.api.IAgentStatus;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.log.SMDSystemLogger;
import com.sap.smd.server.exec.ExecutionManager;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;

public class SMDAgeletsRuntimeContext
{
   /**
    * Suffix that JarFilter checks, ignoring case, to pick class path entries.
    */
   private static final String JAR   = "jar";

   /**
    * Cleared to null by stopApplications; nothing in this class assigns it otherwise.
    */
   public static IPluginServiceProvider SERVICE_PROVIDER = null;

   private static final long serialVersionUID = 3574646171899554834L;

   /**
    * Static, so all contexts share one bootstrap. While it is non-null, runStarterPlugin does not
    * run again, and stopApplications has something to call stop() on.
    */
   private static IBootstrap mm_bootstrapInstance = null;

   /**
    * On start it moves STOPPED, STARTING, then STARTED, START_FAILED or PATCH_REQUIRED; on stop it
    * moves STOPPING, then STOPPED.
    */
   protected AgentStatus     mm_status            = null;

   private SMDAgent          mm_smdAgent;
   /**
    * Set by shutdown even when stopping fails, so shutdown does its work at most once per
    * instance.
    */
   private boolean           mm_shutdown         = false;

   /**
    * Static lock, taken before the agent monitor in runStarterPlugin, so bootstrap loading is
    * serialized across all contexts.
    */
   private static Object      m_bootstrapLock   = new Object();

   SMDAgeletsRuntimeContext(SMDAgent p_smdAgent)
   {
      mm_status = AgentStatus.STOPPED;
      mm_smdAgent = p_smdAgent;
   }

   /**
    * Loads the class named by smd.agent.bootstrap.class from the jar files of starterPath, using
    * this class's loader as parent. It creates the class as an IBootstrap and runs it while
    * holding the agent monitor, which stopApplications also holds around stop(). Checked
    * exceptions other than BootstrapException, such as ClassNotFoundException, propagate to
    * startApplications, which turns them into START_FAILED.
    */
   private void runStarterPlugin(String starterPath) throws MalformedURLException,
         NoSuchMethodException, SecurityException, IllegalAccessException,
         IllegalArgumentException, Error, Exception, InvocationTargetException
   {
      synchronized (m_bootstrapLock)
      {
         // Once an instance is stored, the bootstrap is not run again until stopApplications or a
         // failed run clears it.
         if (null != mm_bootstrapInstance)
            return;

         URL rooturl = new File(starterPath).toURL();
         //Disable caching for all URL connections
         rooturl.openConnection().setDefaultUseCaches(false);

         //Find the starter class
         String startClass = SMDAgent.getRuntimeProperties().getProperty(
               "smd.agent.bootstrap.class");

         ClassLoader parent = null;
         parent = this.getClass().getClassLoader();

         // Only jar files directly inside the plugin folder are used; a starterPath that is not a
         // directory yields an empty array.
         File[]   classpath = this.getClassPathFiles(rooturl);

         //Loads the starter class from the jar files of the plugin folder
         MultiFileLoader fileloader = new MultiFileLoader(classpath, parent);
         Class clazz = null;

         try
         {
            clazz = fileloader.loadClass(startClass);
         }
         catch (ClassNotFoundException e1)
         {
            // Logged here and rethrown, so startApplications logs it again and reports it as a
            // RemoteException.
            SMDSystemLogger.exception(e1.getClass().getName(), e1,
                  SMDSystemLogger.LOCATION_CONSOLELOG | SMDSystemLogger.LOCATION_FILELOG);
            throw e1;
         }

         //Create bootstrap instance and execute the code in sync mode
         synchronized (mm_smdAgent)
         {
            // newInstance needs an accessible no-argument constructor; if it throws, the static
            // field has not been set yet.
            IBootstrap instance = (IBootstrap) clazz.newInstance();
            // Set before run(), so after any call that does not fail with a BootstrapException or
            // runtime exception, the next call returns at the null check without running the
            // bootstrap again.
            mm_bootstrapInstance = instance;

            try
            {
               instance.run();
            }
            catch (BootstrapException e)
            {
               //Remove instance if boot fails -> subsequent requests detect this re-execution
               mm_bootstrapInstance = null;
               throw e;
            }
            catch (RuntimeException e)
            {
               mm_bootstrapInstance = null;
               throw e;
            }
         }
      }

   }

   /**
    * Runs the bootstrap application found in the plugin path to start the agent applications.
    */
   public void startApplications() throws RemoteException
   {
       // STARTING is set before the plugin lookup, so a missing starter goes straight to
       // START_FAILED.
       mm_status = AgentStatus.STARTING;
       
      SMDSystemLogger.info("[AgentContext.startApplications] Starting Agent Applications...");
      JStartupFramework.setState((byte) 10);
      // Asks the deployment manager for a path to the configured bootstrap application within the
      // plugin path. Null means none was found, and the method then returns without throwing.
      String starterPath = DeploymentManager.getInstance()
            .searchForHigherVersion(
                  SMDAgent.getRuntimeProperties().getProperty(
                        "smd.agent.bootstrap.application"),
                  DeploymentManager.getInstance().getPluginPath());
      if (null == starterPath)
      {
         this.mm_status = AgentStatus.START_FAILED;
         SMDSystemLogger.error("[AgentContext.startApplications] Cannot find starter application '"
               + SMDAgent.getRuntimeProperties().getProperty(
                     "smd.agent.bootstrap.application") + "'.",
               SMDSystemLogger.LOCATION_CONSOLELOG | SMDSystemLogger.LOCATION_FILELOG);
         return;
      }

      try
      {
         // If the bootstrap already ran, this returns at once and the method still ends with
         // STARTED.
         runStarterPlugin(starterPath);
      }
      catch (OutOfMemoryError e)
      {
         SMDAgent.handleOOM(e);
      }
      catch (Throwable e)
      {
         // Every other failure lands here, including checked exceptions and errors from loading or
         // running the bootstrap.
         this.mm_status = AgentStatus.START_FAILED;
         
          // Walks to the innermost cause so that a wrapped patch exception is still found. For
          // example, a RuntimeException caused by an InvocationTargetException caused by the patch
          // exception yields the patch exception.
          Throwable cause = e;
          while (cause.getCause() != null)  {
              cause = cause.getCause();            
          }
        
          // Matched by class name, so this class needs no compile-time reference to the patch
          // exception. The result is PATCH_REQUIRED plus a PatchRequiredRemoteException, which
          // offlineStart treats as a restart signal.
          if(cause.getClass().getName().equals("com.sap.smd.plugin.service.PatchServiceException")) {
              this.mm_status = AgentStatus.PATCH_REQUIRED;
              throw new PatchRequiredRemoteException();
          } else {
              SMDSystemLogger.exception(e.getClass().getName(), e,
                    SMDSystemLogger.LOCATION_CONSOLELOG | SMDSystemLogger.LOCATION_FILELOG);
              // Only the outer throwable's message is carried; the full trace is in the log
              // written just above.
              throw new RemoteException("[AgentContext.startApplications] Running bootstrap application failed: " 
                      + e.getMessage());
          }         


      }

      JStartupFramework.setState((byte) 3);
      mm_status = AgentStatus.STARTED;

      SMDSystemLogger.info("[AgentContext.startApplications] Agent Applications started.");
   }

   /**
    * Stops the bootstrap instance and shuts down all execution namespaces except the default one.
    */
   public void stopApplications() throws RemoteException
   {
      try
      {
         // Returning here still runs the finally block. So namespaces are shut down, the status
         // becomes STOPPED and P4 cleanup runs even when no bootstrap was started.
         if (null == mm_bootstrapInstance)
         {
            return;
         }
         SMDSystemLogger.info("[AgentContext.stopApplications] Stopping Agent applications ...");
         mm_status = AgentStatus.STOPPING;
         // Same monitor that runStarterPlugin holds around run(), so stop() cannot overlap a
         // bootstrap run.
         synchronized (mm_smdAgent)
         {
            try
            {
               mm_bootstrapInstance.stop();               
            }
            catch (BootstrapException e)
            {
               SMDSystemLogger.exception(e.getClass().getName(), e,
                     SMDSystemLogger.LOCATION_CONSOLELOG | SMDSystemLogger.LOCATION_FILELOG);
               throw new RemoteException("[AgentContext.stopApplications] Stopping bootstrap failed");
            }
         }
      }
      finally
      {
         // Runs even when stop() failed, so the bootstrap reference is always cleared and a later
         // start can run the bootstrap again.
         String namespaces[] = ExecutionManager.getNameSpaces();
         for (int l_i = 0; l_i < namespaces.length; l_i++)
         {
            String namespace = namespaces[l_i];
            // Compared ignoring case, so a namespace named DEFAULT is kept as well.
            if (!("default".equalsIgnoreCase(namespace)))
            {
               ExecutionManager.shutdown(namespace);
            }
         }
         
         mm_bootstrapInstance = null;
         SERVICE_PROVIDER = null;
         mm_status = AgentStatus.STOPPED;
         
         cleanupP4Resources();
         SMDSystemLogger.info("[AgentContext.stopApplications] Agent Applications stopped.");
      }

   }

   /**
    * Removes P4 remote objects held through weak references whose delegate was loaded by the named
    * application loader class, then frees the class loader context. Entries held another way, and
    * objects from other loaders, stay in the table.
    */
   private void cleanupP4Resources()
   {
      if (P4ObjectBroker.getBroker() != null
            && P4ObjectBroker.getBroker().objManager != null)
      {
         ObjectManager objMgr = P4ObjectBroker.getBroker().objManager;
         ObjectEntry l_objectEntries[] = objMgr.getEntries();
         
         
         for (int l_i = 0; l_i < l_objectEntries.length; l_i++)
         {
            ObjectEntry l_objectEntry = l_objectEntries[l_i];
            if (l_objectEntry.reference instanceof WeakReference)
            {
               P4RemoteObject p4obj = (P4RemoteObject) ((WeakReference) l_objectEntry.reference)
                     .get();
               //Skip entries whose referent has already been collected
               if (p4obj == null)
                  continue;
               SMDSystemLogger.debug("[AgentContext.stopApplications] P4 Remote Object Found with classloader " + p4obj.getDelegate().getClass().getClassLoader().getClass().getName());
               // Compared by class name, ignoring case, so no reference to the loader class is
               // needed here.
               if (p4obj.getDelegate().getClass().getClassLoader().getClass().getName().equalsIgnoreCase("com.sap.smd.core.runtime.broker.application.core.application.ApplicationLoader"))
               {
                  objMgr.deleteObject(p4obj);
                  SMDSystemLogger.debug("[AgentContext.stopApplications] Delete P4 Remote Object " + p4obj.getObjectInfo().toString());
               }
            }
         }
      }
      // Called even when the broker or its object manager is absent.
      ClassLoaderContext.freeClassLoaderContext();

   }

   /**
    * Starts the applications offline in two cases: the link goes from CONNECTED or CONNECTING to a
    * failure status, or the new status is DISABLED. For example, CONNECTED to DISCONNECTED
    * triggers a start. DISCONNECTED to ACCESS_DENIED does not, because the old status was not
    * established.
    */
   public void statusChanged(ConnectionStatus p_oldStatus, ConnectionStatus p_newStatus)
   {
       SMDSystemLogger.debug("[AgentAppStartupManager] Agent connection status has changed : "
            + p_oldStatus + "->" + p_newStatus);

      try
      {
         if (checkConnectionEstablished(p_oldStatus) && checkConnectionFailure(p_newStatus))
         {
            SMDSystemLogger.debug("[AgentAppStartupManager] Agent connection failure mode.");
            offlineStartAppsIfNeeded();
         }
         else
         if (p_newStatus.equals(ConnectionStatus.DISABLED))
         {
            SMDSystemLogger.debug("[AgentAppStartupManager] Agent connection disabled mode.");
            offlineStartAppsIfNeeded();
         }
      }
      catch (Exception e)
      {
         // Any exception, including a NullPointerException from a null status, is logged here and
         // not passed to the caller.
         SMDSystemLogger.exception("[AgentAppStartupManager] cannot start the agent applications.", e);
      }

   }

   /**
    * Stops the applications once. mm_shutdown is set in finally, so a failed stop also counts and
    * later calls return at once.
    */
   public void shutdown()
   {
      // avoid double execution
      if (mm_shutdown)
         return;

      JStartupFramework.setState((byte) 5);

      try
      {
         this.stopApplications();
      }
      catch (Exception e)
      { 
         SMDSystemLogger.exception(e.getClass().getName(), e,
               SMDSystemLogger.LOCATION_CONSOLELOG | SMDSystemLogger.LOCATION_FILELOG);
         return;
      }
      finally
      {

         mm_shutdown = true;

      }
   }

   /**
    * Starts only when the remote context reports STOPPED, START_FAILED or STOP_FAILED; all three
    * branches do the same thing. When the connector chain is missing or throws, the status is
    * UNDEFINED and nothing starts.
    */
   private void offlineStartAppsIfNeeded()
   {
      // check agent status to verify if the agelets need to be started
      IAgentStatus currentAgtStatus = getAgentStatus();

      SMDSystemLogger.debug("[AgentAppStartupManager.offlineStartAppsIfNeeded] check agent status to verify if the agelets need to be started, current apps status: "
            + currentAgtStatus.getStatus() + ".");
      if (currentAgtStatus.equals(AgentStatus.STOPPED))
      {
         IAgentContext context = getAgentContext();
         if (context != null)
         {
            SMDSystemLogger.info("[AgentAppStartupManager.offlineStartAppsIfNeeded] start agent applications.");
            offlineStart();
         }
      }
      else if (currentAgtStatus.equals(AgentStatus.START_FAILED))
      {
         IAgentContext context = getAgentContext();
         if (context != null)
         {
            SMDSystemLogger.info("[AgentAppStartupManager.offlineStartAppsIfNeeded] start agent applications.");
            offlineStart();
         }
      }
      else if (currentAgtStatus.equals(AgentStatus.STOP_FAILED))
      {
         IAgentContext context = getAgentContext();
         if (context != null)
         {
            SMDSystemLogger.info("[AgentAppStartupManager.offlineStartAppsIfNeeded] start agent applications.");
            offlineStart();
         }
      }
   }

   private boolean checkConnectionEstablished(ConnectionStatus p_oldStatus)
   {
      return p_oldStatus.equals(ConnectionStatus.CONNECTED)
            || p_oldStatus.equals(ConnectionStatus.CONNECTING);
   }

   /**
    * Five statuses count as failure; DISABLED is not among them and statusChanged handles it
    * separately.
    */
   private boolean checkConnectionFailure(ConnectionStatus p_newStatus)
   {
      return p_newStatus.equals(ConnectionStatus.DISCONNECTED)
            || p_newStatus.equals(ConnectionStatus.ACCESS_DENIED)
            || p_newStatus.equals(ConnectionStatus.LAST_CONNECT_ON_ERROR)
            || p_newStatus.equals(ConnectionStatus.LAST_REGISTRATION_ON_ERROR)
            || p_newStatus.equals(ConnectionStatus.FATAL_ERROR);
   }

   /**
    * Returns UNDEFINED unless the connector, its agent handle and the agent context all exist and
    * the status call succeeds. Each link is fetched again for every check.
    */
   private IAgentStatus getAgentStatus()
   {
      IAgentStatus currentAgtStatus = AgentStatus.UNDEFINED;
      try
      {
         if (SMDAgent.getConnector() != null
               && SMDAgent.getConnector().getAgentHandle() != null
               && SMDAgent.getConnector().getAgentHandle().getAgentContext() != null)
         {
            currentAgtStatus = SMDAgent.getConnector().getAgentHandle().getAgentContext().getRuntimeStatus();
         }
      }
      catch (RemoteException e)
      {
         SMDSystemLogger.exception(
               "[AgentAppStartupManager.getAgentStatus] cannot determine the agent connection status.",
               e);
      }

      return currentAgtStatus;
   }

   /**
    * Uses the same null checks as getAgentStatus and returns null when any link is missing or a
    * RemoteException occurs.
    */
   private IAgentContext getAgentContext()
   {
      try
      {
         if (SMDAgent.getConnector() != null
               && SMDAgent.getConnector().getAgentHandle() != null
               && SMDAgent.getConnector().getAgentHandle().getAgentContext() != null)
         {
            return SMDAgent.getConnector().getAgentHandle().getAgentContext();
         }
         else
         {
            return null;
         }
      }
      catch (RemoteException e)
      {
         SMDSystemLogger.exception(
               "[AgentAppStartupManager.getAgentContext] cannot retrieve the agent context.", e);
      }
      return null;
   }

   private class JarFilter implements FilenameFilter
   {

      public boolean accept(File dir, String name)
      {
         // Accepts names longer than three characters whose last three are jar in any case. For
         // example, lib.JAR passes and the bare name jar does not.
         if (null != name
               && name.length() > JAR.length()
               && name.substring(name.length() - JAR.length()).equalsIgnoreCase(JAR))
         {
            return true;
         }
         return false;
      }
   }

   /**
    * Returns File objects, which MultiFileLoader takes. The array is empty when rooturl is not a
    * directory or the listing returns null.
    */
   private File[] getClassPathFiles(URL rooturl)
   {      
      ArrayList urls = new ArrayList();
      File libFolder = new File(rooturl.getFile());
      if (libFolder.isDirectory())
      {
         File[] libs = libFolder.listFiles(new SMDAgeletsRuntimeContext.JarFilter());
         if (null != libs)
            for (int i = 0; i < libs.length; i++)
            {
               urls.add(libs[i]);
            }
      }

      File[] all = new File[urls.size()];
      return (File[]) urls.toArray(all);

   }

   /**
    * Same selection as getClassPathFiles, returned as URLs.
    */
   private URL[] getClassPath(URL rooturl) throws MalformedURLException
   {
      ArrayList urls = new ArrayList();
      File libFolder = new File(rooturl.getFile());
      if (libFolder.isDirectory())
      {
         File[] libs = libFolder.listFiles(new JarFilter());
         if (null != libs)
            for (int i = 0; i < libs.length; i++)
            {
               urls.add(libs[i].toURL());
            }
      }

      URL[] all = new URL[urls.size()];
      return (URL[]) urls.toArray(all);

   }
   
   

   /**
    * Configures the remote agent context with runtime properties before starting, and returns true
    * only when startApplications signals a required patch. A missing handle, or any other
    * exception, returns false after logging. A null connector also ends in the generic catch,
    * through the NullPointerException it raises.
    */
   public boolean offlineStart()
   {
      
      try
      {
         ISMDAgentHandle agentHandle = SMDAgent.getConnector().getAgentHandle();
         if (agentHandle == null)
         {
            SMDSystemLogger.error("[SMDAgent.offlineStart] SMD Agent handle is null. Application will not be started");
            return false;
         }

         agentHandle.getAgentContext().configure(SMDAgent.getRuntimeProperties(true));
         agentHandle.getAgentContext().startApplications();
         
      }
      catch (PatchRequiredRemoteException e)
      {                  
         SMDSystemLogger.info("[SMDAgent.offlineStart] A Core patch has been dectected,"
               + "the agent will restart a few seconds.");
         // signal the calling routine that a restart is required
         return true;
      }
      catch (Exception e)
      {
         SMDSystemLogger.exception(
               "[SMDAgent.offlineStart] Exception occured when attempting to start applications.", e);
      }
      // no restart required to apply a patch
      return false;
   }
}
