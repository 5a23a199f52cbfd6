package com.sap.smd;

import com.sap.engine.services.deploy.DeployCallback;
import com.sap.engine.services.deploy.DeployEvent;
import com.sap.engine.services.deploy.container.ProgressEvent;
import com.sap.smd.api.ISMDAgentHandle;
import com.sap.smd.api.event.AgentConnectionErrorContext;
import com.sap.smd.api.event.ISMDAgentListener;
import com.sap.smd.api.j2ee.events.ISMDEventMonitor;
import com.sap.smd.api.j2ee.events.ISMDMaintenanceModeMonitor;
import com.sap.smd.log.SMDLogger;
import com.sap.smd.server.exec.ExecutionManager;
import com.sap.smd.server.exec.IRunner;
import com.sap.smd.server.exec.StopWatchExecutor;
import com.sap.smd.server.manager.ISMDMessageListener;
import com.sap.smd.server.manager.SMDRepository;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * This class defines the
 * observer where registered client could received all SMD events,
 * coming internally from SMD engine processing.
 * The listeners can register for all SMD agents activities like regsitration and unregistration
 * or for all issued SMD Y events.
 *
 */
public class SMDEventsManager implements DeployCallback,
                                          ISMDMessageListener {

  /**
   * Limit handed to ExecutionManager.execute for each agent notification run
   * (registerPendingAgent, registerManagedAgent, unregisterManagedAgent).
   */
  private final static int TIMEOUT_AGENT_NOTIFICATIION = 30000;

  /** identifier for SMD maintenance mode key notification */
  public static final String KEY_SMD_NOTIFICATION = "#SMDEventsManager.MaintenanceMode#";

  /** singleton pattern */
  private static SMDEventsManager mm_instance = null;

  /** the listeners related to the SMD events */
  Hashtable mm_listeners = null;
  
  /** the listeners related to the maintenance mode changes event */
  private Hashtable mm_listenersMaintenanceMode = null;

  /** the listeners related to the SMD agent events */
  Hashtable mm_listenersAgents = null;

  /**
   * Set by the server-start deploy event, by the tc~smd~server library event or after any
   * maintenance mode change. Until it is set, application up/down events are not forwarded and new
   * event monitors get no processServerStarted call.
   */
  private boolean mm_serverStarted = false;
  
  /**
   * Internal codes that choose which ISMDEventMonitor callback pushAppEvent calls; any other value
   * notifies nobody.
   */
  private static final byte APP_UP = 1;
  private static final byte APP_DOWN = 2;
  private static final byte SERVER_STARTED = 3;

  /**
   * Registering with the notificator is what routes maintenance mode messages to receive().
   * clean() removes it by KEY_SMD_NOTIFICATION, the same value getKey() returns. SMDManager and
   * its server frame must already exist when this runs.
   */
  public SMDEventsManager() {
    this.mm_listeners = new Hashtable();
    this.mm_listenersMaintenanceMode = new Hashtable();
    this.mm_listenersAgents = new Hashtable();
    this.mm_serverStarted = false;
    SMDManager.getInstance().getServerFrame().getSmdNotificator().addListener(this);
  }

  /**
   * Get Instance returns the instance of SMDEventsManager
   * @return SMDEventsManager
   */
  public static synchronized SMDEventsManager getInstance() {

    // After clean() has dropped the instance, the next call builds a fresh one with empty tables
    // and mm_serverStarted false, and registers it with the notificator again.
    if (SMDEventsManager.mm_instance == null)
      SMDEventsManager.mm_instance = new SMDEventsManager();

    return SMDEventsManager.mm_instance;
  }

  /**
   * @return the entire list of registered listerner.
   */
  public Hashtable getListeners() {
    // Shallow copy, so callers can iterate or edit the map without changing the registrations; the
    // listener objects themselves are shared.
    return (Hashtable)this.mm_listeners.clone();
  }
  
  /**
   * @return the entire list of registered listerner for maintenance mode changes events
   */
  public Hashtable getMaintenanceModeListeners() {
    return (Hashtable)this.mm_listenersMaintenanceMode.clone();
  }

  /**
   * @return the entire list of registered listerner for agent events
   */
  public Hashtable getAgentsListeners() {
    return (Hashtable)this.mm_listenersAgents.clone();
  }

  /**
   * The listener put himself as observer on the SMD Y managed
   * agent registration and unregistration.
   * Where is called the registerPending(), register() and
   * unregister() methods.
   * @param agentmonitor the listener to register.
   */
  public void registerListener(ISMDAgentListener agentmonitor){
    if(SMDLogger.canLog(100))
      SMDLogger.debug("[SMDEventsManager.registerListener] register event listener "+agentmonitor.getID());
    // Keyed by getID(): a second listener with the same ID replaces the first. Hashtable throws
    // NullPointerException on a null ID.
    this.mm_listenersAgents.put(agentmonitor.getID(),
                                agentmonitor);
  }

  /**
   * The listener put himself as observer on the SMD Y managed
   * events detector like application stop/start and server started.
   * Where is called the processServerStarted(),
   * processApplicationDeploymentEvent() and processApplicationRemovingEvent() methods.
   * @param monitor the listener to register.
   */
  public void registerListener(ISMDEventMonitor monitor){

    if(SMDLogger.canLog(100))
      SMDLogger.debug("[SMDEventsManager.registerListener] register event listener "+monitor.getID());
    this.mm_listeners.put(monitor.getID(),
                          monitor);
    // A monitor that registers after start-up would otherwise never learn of it, so it is told at
    // once, on the caller's thread.
    if (this.mm_serverStarted) {
      monitor.processServerStarted();
      if(SMDLogger.canLog(100))
        SMDLogger.debug("[SMDEventsManager.registerListener]  event listener " +
                        monitor.getID()+
                        " received server started notification.");
    }
  }

  /**
   * The listener put himself as observer on the SMD Y managed
   * events detector like maintenance mode update.
   * Where is called the processMaintenanceModeEnabledEvent() and
   * the processMaintenanceModeDisabledEvent() methods.
   * @param monitor the listener to register.
   */
  public void registerListener(ISMDMaintenanceModeMonitor monitor){
    if(SMDLogger.canLog(100))
      SMDLogger.debug("[SMDEventsManager.registerListener] register maintenance mode listener "+monitor.getID());

    if(mm_listeners != null)
      this.mm_listenersMaintenanceMode.put(monitor.getID(),
                                           monitor);
  }

  /**
   * Unregister the given listener from the observed SMD Y events.
   * @param agentmonitor the listener to unregister.
   */
  public void unregisterListener(ISMDAgentListener agentmonitor){
    if(SMDLogger.canLog(100))
      SMDLogger.debug("[SMDEventsManager.unregisterListener] unregister event listener "+agentmonitor.getID());
    if(this.mm_listenersAgents != null)
      this.mm_listenersAgents.remove(agentmonitor.getID());
  }

  public void unregisterListener(ISMDEventMonitor monitor){

    if(SMDLogger.canLog(100))
      SMDLogger.debug("[SMDEventsManager.unregisterListener] unregister event listener "+monitor.getID());
    // A null monitor is ignored here, unlike in the other unregister variants.
    if(this.mm_listeners != null && monitor != null)
      this.mm_listeners.remove(monitor.getID());
  }

  /**
   * Unregister the given listener from the observed SMD Y events.
   * @param monitor the listener to unregister.
   */
  public void unregisterListener(ISMDMaintenanceModeMonitor monitor){
    if(SMDLogger.canLog(100))
      SMDLogger.debug("[SMDEventsManager.unregisterListener] unregister maintenance mode listener "+monitor.getID());
    if(this.mm_listeners != null)
      this.mm_listenersMaintenanceMode.remove(monitor.getID());
  }

  /**
   * Inform all the SMDManageListerner of the
   * coming registered pending agent node.
   * Prior to that, a pending message has to come from some agent to a
   * SMD Y server node which is not listed as a valid agent destination node.
   * @param agent
   */
  void registerPendingAgent(final ISMDAgentHandle agent) {
    StopWatchExecutor executor = new StopWatchExecutor("registerPendingAgent.notify");
    executor.setMethodRunner(new IRunner(){
      public void run() throws Throwable {
        try {
          // getId() may throw RemoteException; that only loses the log line, and the listeners are
          // still notified.
          if(SMDLogger.canLog(100))
            SMDLogger.debug("[SMDEventsManager.registerPendingAgent] new agent registered "+agent.getId());
        }
        catch (RemoteException e1) {
          SMDLogger.exception("[SMDEventsManager.registerPendingAgent] error to retrieve the smd agent handle.",
                              e1);
        }
        Iterator iter = getAgentsListeners().values().iterator();
        while (iter.hasNext()) {
          ISMDAgentListener element = (ISMDAgentListener)iter.next();
          // Each listener's failure is caught on its own, so one failing listener does not stop
          // the others from being notified.
          try {
            if(SMDLogger.canLog(100))
              SMDLogger.debug("[SMDEventsManager.registerPendingAgent] notify the listener "+element.getID());
            element.registerPending(agent);
          }
          catch (Exception e) {
            SMDLogger.exception("[SMDEventsManager.registerPendingAgent] Error to notify the agent listener " +
                                element.getID(),
                                e);
          }
        }
      }
    });
    // An interrupt while waiting is only logged; the caller never sees a failure.
    try {
      ExecutionManager.get("SMDEventsManager").execute(executor, TIMEOUT_AGENT_NOTIFICATIION);
    } catch (InterruptedException e) {
      SMDLogger.exception("Cannot notify the listeners about a registered agent event.",e);
    }
  }

  /**
   * Inform all the SMDManageListerner of the
   * coming registered agent node.
   * Prior to that, some agent has to send a register message to a
   * SMD Y server node.
   * @param agent
   */
  void registerManagedAgent(final ISMDAgentHandle agent) {
    StopWatchExecutor executor = new StopWatchExecutor("registerManagedAgent.notify");
    executor.setMethodRunner(new IRunner(){
    public void run() throws Throwable {
      try {
        if(SMDLogger.canLog(100))
          SMDLogger.debug("[SMDEventsManager.registerSMDAgent] new agent registered "+agent.getId());
      }
      catch (RemoteException e1) {
        SMDLogger.exception("[SMDEventsManager.registerSMDAgent] error to retrieve the smd agent handle.",
                            e1);
      }
      Iterator iter = getAgentsListeners().values().iterator();
      while (iter.hasNext()) {
        ISMDAgentListener element = (ISMDAgentListener)iter.next();
        try {
          if(SMDLogger.canLog(100))
            SMDLogger.debug("[SMDEventsManager.registerSMDAgent] notify the listener "+element.getID());
          element.register(agent);
        }
        catch (Exception e) {
          SMDLogger.exception("[SMDEventsManager.registerSMDAgent] Error to notify the agent listener " +
                              element.getID(),
                              e);
        }
      }
    }
             });
    try {
      ExecutionManager.get("SMDEventsManager").execute(executor, TIMEOUT_AGENT_NOTIFICATIION);
    } catch (InterruptedException e) {
      SMDLogger.exception("Cannot notify the listeners about a registered agent event.",e);
    }
    }
    
    /**
     * Inform all the SMDManageListerner of the
     * coming unregistered agent node.
     * The unregister information relative to a given agent node id can
     * be retrieved by disconnectInfoContext.getAgentID() method.
     * @param disconnectInfoContext
     */
    void unregisterManagedAgent(final AgentConnectionErrorContext disconnectInfoContext){
    StopWatchExecutor executor = new StopWatchExecutor("unregisterManagedAgent.notify");
    executor.setMethodRunner(new IRunner(){
    public void run() throws Throwable {
      if (SMDLogger.canLog(100))
        SMDLogger.debug("[SMDEventsManager.unregisterManagedAgent] new agent registered " +
                        disconnectInfoContext.getAgentID());
      if (mm_listeners == null)
        return;
      if (mm_listenersAgents.values() == null)
        return;
      Iterator iter = getAgentsListeners().values().iterator();
      while (iter.hasNext()) {
        ISMDAgentListener element = (ISMDAgentListener)iter.next();
        try {
          if (SMDLogger.canLog(100))
            SMDLogger.debug("[SMDEventsManager.unregisterManagedAgent] notify the listener " +
                            element.getID());
          element.unregister(disconnectInfoContext);
        } catch (Exception e) {
          SMDLogger.exception("[SMDEventsManager.unregisterManagedAgent] Error to notify the agent listener " +
                              element.getID(),
                              e);
        }
      }
    }
             });
    try {
      ExecutionManager.get("SMDEventsManager").execute(executor, TIMEOUT_AGENT_NOTIFICATIION);
    } catch (InterruptedException e) {
      SMDLogger.exception("Cannot notify the listeners about a registered agent event.",e);
    }
    }
    
    /**
     * This method is called when the maintenance mode flag is updated
     * based on the maintenance mode key.
     * 
     * It updates the flag in SMDManager that is used in the whole SMD and notifies
     * all the listeners for the event.
     */
  void fireMaintenanceModeChangeStatusEvent() {
      // The order matters. The flag is re-read first, so every check below sees the new state. The
      // repository is switched off only when the mode is now off. Each listener then gets the
      // enabled or the disabled callback to match that flag.
      SMDManager.getInstance().resetMaintenanceMode();
      
      if (!(SMDManager.getInstance().isMaintenanceMode()))
      {
        SMDRepository.getInstance().disableMaintenanceMode();
      }

      if (SMDLogger.canLog(100))
          SMDLogger.debug("[SMDEventsManager.fireMaintenanceModeChangeStatusEvent] Update the maintenance mode flag " +
                          "(" + SMDManager.getInstance().isMaintenanceMode() + ") and notify the listeners.");
      Iterator iter = this.mm_listenersMaintenanceMode.values().iterator();
      while(iter.hasNext()) {
        ISMDMaintenanceModeMonitor element = (ISMDMaintenanceModeMonitor)iter.next();
        
        if (SMDLogger.canLog(100))
            SMDLogger.debug("[SMDEventsManager.fireMaintenanceModeChangeStatusEvent] notify the listener " +
                            element.getID());
        
        try{
          if (SMDManager.getInstance().isMaintenanceMode())
            element.processMaintenanceModeEnabledEvent();
          else
            element.processMaintenanceModeDisabledEvent();
        }catch(Exception e){
          SMDLogger.exception("Exception occured when notifying maintenance mode listener: "+
                              element.getID(),
                              e);
        }catch(LinkageError e){
          SMDLogger.exception("Exception occured when notifying maintenance mode listener: "+
                              element.getID(),
                              e);
        }
      }
      
      if (SMDLogger.canLog(100))
        SMDLogger.debug("[SMDEventsManager.fireMaintenanceModeChangeStatusEvent] flag server started set to true");
      // Any maintenance mode change counts as server started. From then on, application events are
      // forwarded and newly registered event monitors get processServerStarted immediately.
      this.mm_serverStarted = true;
  }
  
  private void pushAppEvent(DeployEvent evt, byte evt_id) {
    // A listener's exception is caught and logged here, so the remaining listeners are still
    // called.
    if (this.mm_listeners != null && this.mm_listeners.size() > 0) {
      Iterator iter = this.mm_listeners.values().iterator();
      while (iter.hasNext()) {
        ISMDEventMonitor element = (ISMDEventMonitor)iter.next();
        try {
        if (evt_id == APP_UP) {
          if(SMDLogger.canLog(100))
            SMDLogger.debug("[SMDEventsManager.processApplicationEvent]  event listener " +
                            element.getID()+
                            " received application deployment notification.");
          element.processApplicationDeploymentEvent(evt.getComponentName());
        } else if (evt_id == APP_DOWN) {
          if(SMDLogger.canLog(100))
            SMDLogger.debug("[SMDEventsManager.processApplicationEvent]  event listener " +
                            element.getID() +
                            " received application removing notification.");
          element.processApplicationRemovingEvent(evt.getComponentName());
        } else if (evt_id == SERVER_STARTED) {
          if(SMDLogger.canLog(100))
            SMDLogger.debug("[SMDEventsManager.processApplicationEvent]  event listener " +
                            element.getID()+
                            " received server started notification.");
          element.processServerStarted();
        }
        } catch (Exception e) {
          SMDLogger.exception("[SMDEventsManager.processApplicationEvent] Error to notify the event listener " +
                              element.getID(),
                              e);
        }
      }
    }
  }
  
  public void processApplicationEvent(DeployEvent event) {
    // In maintenance mode an application event only invalidates the repository's plugin list. No
    // listener is notified, and even the server-start event does not set mm_serverStarted.
    if(SMDManager.getInstance().isMaintenanceMode()){
      if(SMDLogger.canLog(100))
        SMDLogger.debug("[SMDEventsManager] detect an application Event in maintenance Mode, so invalidate the SMD plugin name list.");
      SMDRepository.getInstance().processApplicationDeploymentEvent(event.getComponentName());
      return;
    }
    verbose("processApplicationEvent",event);
    // numeric deploy action / action type codes reported by the deploy service
    if (this.mm_serverStarted && 
        event.getComponentName() != null && 
        event.getAction() == 3 && 
        event.getActionType() == 9) {
      pushAppEvent(event,APP_UP);
    }
    if (this.mm_serverStarted && 
        event.getComponentName() != null && 
        event.getAction() == 3 && 
        event.getActionType() == 8) {
      pushAppEvent(event,APP_DOWN);
    }
    // Server start arrives with no component name. The flag is set before the push, so monitors
    // registering from then on get processServerStarted themselves.
    if (event.getComponentName() == null && 
        event.getAction() == 3 && 
        event.getActionType() == 13) {
      this.mm_serverStarted = true;
      pushAppEvent(event,SERVER_STARTED);
    }
    else if (this.mm_serverStarted && 
               event.getAction() == 1 && 
               (event.getActionType() == 0 ||
                event.getActionType() == 6 ||
                event.getActionType() == 11)) { // application uploaded
      pushAppEvent(event,APP_UP);
    }

    else if (this.mm_serverStarted &&
        event.getAction() == 3 && 
        event.getActionType() == 7) { // application downed
      pushAppEvent(event,APP_DOWN);
    }
  }

  @SuppressWarnings("unused")
  private void verbose(String method, DeployEvent e){
  }

  @SuppressWarnings("unused")
  private void verbose(String method, ProgressEvent e){
  }

  public void processServiceEvent(DeployEvent event) {
    verbose("processServiceEvent",event);
  }

  public void processLibraryEvent(DeployEvent event) {
    verbose("processLibraryEvent",event);

    // Only a library whose name contains "tc~smd~server", with action 3 and type 1, counts as a
    // start signal. Only the monitor registered under "SMDManager:ServerBinder" is told. The flag
    // is set only if that monitor is present.
    if (event.getComponentName() != null && 
        event.getComponentName().indexOf("tc~smd~server") != -1) {
      if (event.getAction() == 3 && 
          event.getActionType() == 1) {
        ISMDEventMonitor element = (ISMDEventMonitor)this.mm_listeners.get("SMDManager:ServerBinder");
        if (element != null) {
          element.processServerStarted();
          this.mm_serverStarted = true;
        }
      }
    }
  }

  public void processInterfaceEvent(DeployEvent event) {
    verbose("processInterfaceEvent",event);
  }


  public void processContainerEvent(ProgressEvent event) {
    verbose("processContainerEvent",event);
  }

  public void processReferenceEvent(DeployEvent event) {
    verbose("processReferenceEvent",event);
  }

  public void processStandaloneModuleEvent(DeployEvent event) {
    verbose("processStandaloneModuleEvent",event);
  }

  public void callbackLost(String callbackId) {
  }

  public void serverAdded(String s) {
  }

  /**
   * Unregisters from the notificator, then empties and drops all three tables and the singleton.
   * An instance obtained before this call has null tables afterwards and must not be used.
   */
  public synchronized static void clean() {
    if(SMDEventsManager.mm_instance != null){
      if(SMDManager.getInstance() != null &&
         SMDManager.getInstance().getServerFrame() != null &&
         SMDManager.getInstance().getServerFrame().getSmdNotificator() != null)
        SMDManager.getInstance().getServerFrame().getSmdNotificator().removeListener(KEY_SMD_NOTIFICATION);
      if(SMDEventsManager.mm_instance.mm_listeners != null){
        SMDEventsManager.mm_instance.mm_listeners.clear();
        SMDEventsManager.mm_instance.mm_listeners = null;
      }
      if(SMDEventsManager.mm_instance.mm_listenersAgents != null){
        SMDEventsManager.mm_instance.mm_listenersAgents.clear();
        SMDEventsManager.mm_instance.mm_listenersAgents = null;
      }
      if(SMDEventsManager.mm_instance.mm_listenersMaintenanceMode != null){
        SMDEventsManager.mm_instance.mm_listenersMaintenanceMode.clear();
        SMDEventsManager.mm_instance.mm_listenersMaintenanceMode = null;
      }
      SMDEventsManager.mm_instance = null;
    }
  }

  /**
   * The notificator routes messages with this key to receive(); it must stay equal to the key
   * clean() removes.
   */
  public String getKey() {
    return SMDEventsManager.KEY_SMD_NOTIFICATION;
  }

  /**
   * The payload is ignored. Any message under this key makes the maintenance mode flag be re-read
   * and all maintenance mode listeners notified.
   */
  public void receive(Serializable serializable) {
    if(SMDLogger.canLog(100))
      SMDLogger.debug("[SMDServer] Receive Change Event for Maintenance Mode");
      
    if(SMDLogger.canLog(100))
      SMDLogger.debug("[SMDServer] fireMaintenanceModeChangeStatusEvent method executed");
    this.fireMaintenanceModeChangeStatusEvent();
  }

}
